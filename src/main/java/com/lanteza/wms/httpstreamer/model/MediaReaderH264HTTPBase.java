/*
 * Adds chunk reading to the H264 reader: fillChunk walks the cursor from a chunk's start, wraps
 * each frame as a packet in the chunk, then calls insertCaptions, a hook that does nothing here
 * and can be overridden.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;

import java.util.List;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 65536;
	protected int nalUnitLen = 4;

	// reads the samples of one chunk: from the chunk start (a video key frame) up to the stop sample or stop time
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			// With no open cursor the chunk is left empty.
			if (cursor == null)
				return;

			try
			{
				setStreamPosition(seek(chunk.timecodeStart, 1).getVideoStreamPos());

				long stopTimecode = chunk.timecodeStart + chunk.timecodeDuration;
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long sample = cursor.getSample();

					// Only video samples are checked against sampleVideoStop, and the stop sample
					// itself is left out; audio past it can still enter until a later video sample
					// or the stop time ends the loop.
					if (type == 9 && chunk.sampleVideoStop >= 0 && sample >= chunk.sampleVideoStop)
						break;
					if (timecode >= stopTimecode)
						break;

					// Audio-only chunks skip video samples but still move the cursor past them.
					if (!(type == 9 && chunk.audioOnly))
					{
						chunkHeaderValues[0] = type;
						chunkHeaderValues[2] = (int)timecode;
						chunkHeaderValues[3] = getFirstByte(cursor);
						AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(timecode);
							int cts = type == 9 ? cursor.getCTTSMillis() : 0;
							// Timecode 1000 ms with cts 40 gives 1040 * 90 = 93600; audio gets cts
							// 0 and is never marked as a key frame.
							chunk.packets.add(new MediaReaderH264Packet(packet, (timecode + cts) * 90L, sample, cts, type == 9 && cursor.isKeyFrame()));
						}
					}
					cursor.moveNextSample();
				}
				insertCaptions(chunk.packets, chunk);
			}
			catch (Exception e)
			{
				// On failure the packets read so far stay in the chunk, and insertCaptions is
				// skipped.
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(mediaName + ": " + e.toString());
			}
		}
	}

	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}
}
