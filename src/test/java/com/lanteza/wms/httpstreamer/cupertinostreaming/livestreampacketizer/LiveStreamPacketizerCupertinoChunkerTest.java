/*
 * Runs the chunker over a 25 s VOD timeline split into three index items (0–10 s, 10–20 s, 20–25
 * s) and parses each resulting chunk as MPEG-TS. Each item gets interleaved video and audio
 * packets and a fresh chunk, and fillChunk writes into that chunk. The chunk's bytes are checked
 * for 188-byte packet alignment, for audio PES payloads that open with an ADTS sync word, and for
 * video PTS values at the item's bounds. expectedStart90 carries over between iterations, so the
 * chunks together must cover the whole duration with no gap or overlap.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The MP4 reader stops at box lookup (its box names are hidden), so the test starts behind it: index items and packets
// are made as MediaReaderH264Cupertino.indexFile and MediaReaderH264HTTPBase.fillChunk make them for a 25 s H.264/AAC file.
public class LiveStreamPacketizerCupertinoChunkerTest
{
	static final byte[] AVCC = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	@Test
	public void vodFileIsChunkedIntoTSChunksCoveringItsDuration() throws Exception
	{
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.getCodecInfoVideo().setCodecId(7);
		index.getCodecInfoVideo().setCodecConfig(AVCC);
		index.getCodecInfoAudio().setCodecId(10);
		index.getCodecInfoAudio().setCodecConfig(new byte[]{0x12, 0x10});

		long duration = 25000;
		// Each neighbouring pair is one item's start and stop, so the last item is only 5000 ms
		// long, from 20000 to 25000.
		long[] itemStarts = {0, 10000, 20000, duration};
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		long expectedStart90 = 0;
		for (int i = 0; i + 1 < itemStarts.length; i++)
		{
			HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
			item.setStartTimecode(itemStarts[i]);
			item.setStopTimecode(itemStarts[i + 1]);
			List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
			// One video frame every 40 ms (25 fps) with its audio 20 ms later; since every item
			// starts on a multiple of 2000, each item opens on a key frame.
			for (long tc = itemStarts[i]; tc < itemStarts[i + 1]; tc += 40)
			{
				boolean key = tc % 2000 == 0;
				AMFPacket video = LiveStreamPacketizerCupertinoTest.packet(9, new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), 1}, tc);
				// The second argument is the timecode in 90 kHz ticks, e.g. 1000 ms becomes 90000.
				packets.add(new CupertinoPacketHolder(video, tc * 90));
				AMFPacket audio = LiveStreamPacketizerCupertinoTest.packet(8, new byte[]{(byte)0xAF, 1, 0x21, 1}, tc + 20);
				packets.add(new CupertinoPacketHolder(audio, (tc + 20) * 90));
			}
			// Chunks are numbered from 1 in item order.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(i + 1);
			chunk.setStartTimecode(item.getStartTimecode());
			chunk.setDuration(item.getStopTimecode() - item.getStartTimecode());
			// 7 and 10 match the video and audio codec ids set on the index above.
			chunker.fillChunk(new HTTPStreamerApplicationContextCupertinoStreamer(), index, item, false, chunk, packets, 7, 10, null, null, null);

			byte[] ts = LiveStreamPacketizerCupertinoTest.chunkBytes(chunk);
			assertEquals(0, ts.length % 188);
			assertEquals(0x47, ts[0]);
			long lastVideo90 = -1;
			int audio = 0;
			for (long[] start : LiveStreamPacketizerCupertinoTest.pesStarts(ts))
			{
				if (start[0] == CupertinoTSPacketizer.VIDEO_PID)
				{
					// Only the first video PES of a chunk is compared with the previous item's
					// stop.
					if (lastVideo90 < 0)
					{
						assertEquals(expectedStart90, start[1]);
						// start[3] is the payload offset that pesStarts found, so this reads the
						// tenth byte after the start of the first video payload.
						assertEquals(0x67, ts[(int)start[3] + 10] & 0xff);
					}
					lastVideo90 = start[1];
				}
				else if (start[0] == CupertinoTSPacketizer.AUDIO_PID)
				{
					assertEquals(0xff, ts[(int)start[3]] & 0xff);
					// The mask 0xf6 keeps the four sync bits and the two layer bits and ignores
					// the ID and protection bits.
					assertEquals(0xf0, ts[(int)start[3] + 1] & 0xf6);
					audio++;
				}
			}
			// The last frame of an item sits 40 ms before its stop, e.g. (10000 − 40) × 90 =
			// 896400.
			assertEquals((item.getStopTimecode() - 40) * 90, lastVideo90);
			assertTrue(audio > 0);
			// The next item's first video PTS must start exactly where this item stopped.
			expectedStart90 = item.getStopTimecode() * 90;
		}
		// After three items the running start reaches 25000 × 90 = 2250000.
		assertEquals(duration * 90, expectedStart90);
	}
}
