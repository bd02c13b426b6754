/*
 * Records a live stream by polling its buffered play packets, choosing a start packet, rebasing
 * packet timecodes and handing them in batches to an IMediaWriter picked by type. A worker thread
 * calls work() repeatedly; work, publish events and shutdown all share writeLock, so state changes
 * never overlap a batch being written. A start packet is a video key frame, or the newest
 * audio/video packet when isStartOnKeyFrame() is false, or an audio packet once more than 20
 * audio/video packets have been seen without video. onUnPublish followed by onPublish appends to
 * the same file and continues the timeline from the last written timecode.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;
	/**
	 * Added to every rebased timecode. resetState sets it to the last written timecode, so after a
	 * republish the new stream continues the timeline: last written 5000, new start packet then
	 * lands at 5000.
	 */
	private long timeOffset = 0;
	/**
	 * -1 means no start packet has been chosen yet; otherwise the absolute timecode that becomes 0
	 * before timeOffset is added.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, used to resume from the next unseen packet on
	 * the following work() call.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;

	private int videoFrameCount = 0;
	private int packetCount = 0;
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Passed to writePackets and cleared after the first flush that reaches the writer; resetState
	 * sets it again.
	 */
	boolean firstWrite = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * The forced flush hands queued packets to the current writer before it is dropped; after the
	 * null assignment, flush would discard them.
	 */
	private final void releaseWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * Append mode is set on the stream before the factory runs, and the writer receives the
	 * current waitForVideoKeyFrame value.
	 */
	private final void createMediaWriter(boolean appendMode)
	{
		stream.setAppend(appendMode);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType,
				stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * Always requests the quit; only when off is true does it poll running() every millisecond
	 * until the worker has left its loop and called workStop.
	 */
	private final void stopWorker(boolean off)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && off)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+Base64.toString(539 / 163,"")+e.toString());
				}
			}
		}
	}


	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, null, appendFile, null);
	}

	public void startRecording(IMediaStream stream, String baseFolder, boolean appendFile)
	{
		startRecording(stream, baseFolder, appendFile, null);
	}


	@Override
	public void startRecordingSegmentBySize(IMediaStream stream,String baseFolder,Map<String, Object> params,long segmentSize)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.toString(0x3a8 / 0xf5, ""));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream,String baseFolder,Map<String, Object> params,long secondsPerSegment)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.regionMatches("",23 * 7));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream,String baseFolder,Map<String, Object> params,String segmentSchedule)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.regionMatches("",1 - -59));
	}

	public void startRecording(IMediaStream stream, String baseFolder, boolean appendFile, Map<String, Object> recordParams, int partNumber)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.toString(13 - -38,""));
	}

	/**
	 * Signals any previous worker to quit without waiting, flushes the old writer, then targets
	 * either the stream's own write file or baseFolder. After that it registers the publish
	 * listener, clears counters and starts a daemon worker. Failures are logged and printed, not
	 * thrown.
	 */
	public void startRecording(IMediaStream stream, String baseFolder, boolean appendFile, Map<String, Object> recordParams)
	{
		try
		{
			stopWorker(false);
			worker = null;

			releaseWriter();

			this.stream = stream;
			this.appendFile = appendFile;
			if (baseFolder == null)
				filePath = stream.getStreamFileForWrite().getAbsolutePath();
			else
				filePath = baseFolder;
			currentOutputFile = filePath;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			timeOffset = 0;
			videoFrameCount = 0;
			packetCount = 0;

			createMediaWriter(appendFile);
			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.toString(-56 - 29,"") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
			{
				segmentScheduler.stop();
			}

			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.toString(0x35 + 0xe, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.regionMatches("",54 - -6));
	}

	private final void resetState()
	{
		synchronized (writeLock)
		{
			// If nothing was written since the last reset, lastTimecode is -1 and the earlier
			// offset is kept.
			if (lastTimecode != -1)
				timeOffset = lastTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoFrameCount = 0;
			packetCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			firstWrite = true;
		}
	}

	public void onPublish()
	{
		synchronized (writeLock)
		{
			resetState();
			// Append mode makes a republished stream continue the existing file.
			createMediaWriter(true);
		}
	}

	public void onUnPublish()
	{
		synchronized (writeLock)
		{
			// Flushing before the reset writes pending packets with the current firstWrite value
			// before it is set back to true.
			releaseWriter();
			resetState();
		}
	}

	/**
	 * Run by the worker thread as it exits; the listener is removed outside the lock.
	 */
	public void workStop()
	{
		synchronized (writeLock)
		{
			releaseWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}


	public void work()
	{
		synchronized (writeLock)
		{
			if (stream == null)
				return;

			if (mediaWriter == null)
				return;

			int startKey = 0;
			List<AMFPacket> playPackets = getPlayPackets();

			if (playPackets == null)
				return;

			int playPacketCnt = playPackets.size();
			if (playPacketCnt == 0)
				return;

			AMFPacket amfPacket = null;
			long lastSeq1 = playPackets.get(0).getSeq();
			// Index of the first unseen packet. Example: lastSeq 105 with the buffer starting at
			// seq 100 gives index 6, seq 106. If the buffer has moved past lastSeq the value is
			// negative and becomes 0.
			startKey = (lastSeq == -1L) ? 0 : (int) (lastSeq - lastSeq1 + 1);
			if (startKey < 0)
				startKey = 0;

			if (startKey >= playPacketCnt)
				return;

			// packet types: 8 = audio, 9 = video, 15/18 = data
			if (startTimecode == -1)
			{
				// Scans from newest to oldest, so the most recent eligible packet becomes the
				// start. packetCount and videoFrameCount keep growing across calls until a start
				// is found, which is what lets the audio-only rule fire after 20 packets.
				for (int i = playPacketCnt - 1; i >= 0; i--)
				{
					amfPacket = playPackets.get(i);
					int amfType = amfPacket.getType();
					if (amfType == 9 || amfType == 8)
					{
						packetCount++;

						boolean startOnKeyFrame = isStartOnKeyFrame();
						if (!startOnKeyFrame)
						{
							startKey = i;
							startTimecode = amfPacket.getAbsTimecode();
							break;
						}

						if (amfType == 9)
						{
							videoFrameCount++;
							if (FLVUtils.isVideoKeyFrame(amfPacket))
							{
								startKey = i;
								startTimecode = amfPacket.getAbsTimecode();
								break;
							}
						}
						else
						{
							if (videoFrameCount == 0 && packetCount > 20)
							{
								startKey = i;
								startTimecode = amfPacket.getAbsTimecode();
								break;
							}
						}
					}

				}
			}

			// No start found yet: lastSeq stays -1, so the whole buffer is rescanned on the next
			// call.
			if (startTimecode < 0)
				return;

			for (int i = startKey; i < playPacketCnt; i++)
			{
				amfPacket = playPackets.get(i);
				int amfType = amfPacket.getType();

				// Set before any filtering, so skipped packets are not examined again next call.
				lastSeq = amfPacket.getSeq();

				int amfSize = amfPacket.getSize();
				if (!(isRecordData() || amfType == 9 || amfType == 8))
					continue;

				boolean writeData = true;
				// A video packet of exactly two bytes whose first byte has bits 0x50 set and whose
				// second byte is 0 or 1 is not written.
				if (amfType == 9 && amfSize >= 2)
				{
					int videoTag0 = amfPacket.getFirstByte();
					int videoTag1 = amfPacket.getSecondByte();
					if (amfSize == 2 && (videoTag0 & 0x50) == 0x50 && (videoTag1 == 0x00 || videoTag1 == 0x01))
						writeData = false;
				}

				if (!writeData)
					continue;

				// Example: absolute 12000, start 10000, offset 5000 gives 7000. Packets older than
				// the start come out negative and are dropped.
				long timecode = amfPacket.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					continue;

				timecode += timeOffset;

				lastTimecode = timecode;

				if (amfType == 8)
				{
					// Before the first written audio packet, an AAC stream's config packet is
					// queued ahead of it with the same timecode. The flag clears whatever the
					// codec or lookup result, so this is tried once per reset.
					if (audioConfigPending)
					{
						// 10 = AAC
						if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 10)
						{
							try
							{
								AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
								if (aacConfigPacket != null)
								{
									writerContext.addAudio(aacConfigPacket.getDataBuffer(), timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.regionMatches("", 0x287 / 0x66) + e.toString());
							}
						}

						audioConfigPending = false;
					}
				}
				else if (amfType == 9)
				{
					// Same one-time step for H.264 video, queuing the codec config packet before
					// the first written video frame.
					if (videoConfigPending)
					{
						// 7 = H.264
						if (FLVUtils.getVideoCodec(amfPacket.getFirstByte()) == 7)
						{
							try
							{
								AMFPacket avcConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
								if (avcConfigPacket != null)
								{
									writerContext.addVideo(avcConfigPacket.getDataBuffer(), timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.toString(0x78 + 0x3f, "") + e.toString());
							}
						}
						videoConfigPending = false;
					}

				}

				if (amfType == 18 || amfType == 15)
				{
					// Data packets get their cue-point timecode rewritten to the rebased value; a
					// null result keeps the packet unchanged.
					AMFPacket updateOnCuePointTCAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode);
					if (updateOnCuePointTCAMFPacket != null)
						amfPacket = updateOnCuePointTCAMFPacket;
				}

				switch (amfType)
				{
					case 9:
					{
						writerContext.addVideo(amfPacket.getDataBuffer(), timecode);
						break;
					}
					case 8:
					{
						writerContext.addAudio(amfPacket.getDataBuffer(), timecode);
						break;
					}
					default:
					{
						writerContext.addData(amfPacket.getDataBuffer(), timecode);
						break;
					}
				}

			}

			// Non-forced, so the writer is called only when this pass queued something.
			writerContext.flush(false);
		}

	}

	/**
	 * Per-type parallel lists: entry i of each buffer list belongs with entry i of the matching
	 * timecode list. pendingCount totals the three types.
	 */
	class WriterContext
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();

		int pendingCount;

		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;

		public void addAudio(ByteBuffer audioBuffer, long timecode)
		{
			audioBuffers.add(audioBuffer);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer videoBuffer, long timecode)
		{
			videoBuffers.add(videoBuffer);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer dataBuffer, long timecode)
		{
			dataBuffers.add(dataBuffer);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * The lists are cleared even when no writer exists, so packets queued then are discarded.
		 * force makes a call even with nothing queued.
		 */
		final void flush(boolean force)
		{
			if (owner.mediaWriter != null)
			{
				if (pendingCount > 0 || force == true)
				{
					owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite, force);
					owner.firstWrite = false;
				}
			}

			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}
	
}
