/*
 * Records a live stream into an MP4 file and can split the recording into segments by size,
 * duration, cron schedule or timecode discontinuity. A background worker calls work(), which holds
 * writeLock while it reads the stream's play packet list, resumes after the last sequence number
 * handled, and picks a start packet on the first pass. It then filters audio, video and data
 * packets and writes them into the tracks of a QTWriterContext. Samples go to mediaRaf, and a
 * companion temp file is handed to the writer context; finishFile flushes both, writes the moov
 * atom, closes them and deletes the temp file. startRecording finishes any previous file before it
 * opens a new one, and it starts a worker only when both files opened.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4.class;

	/**
	 * Output media file. Packets are appended here, and finishFile writes the moov atom before
	 * closing it.
	 */
	private RandomAccessFile mediaRaf = null;
	/**
	 * Temp file passed to writerContext through setTmpOut. It is flushed together with mediaRaf in
	 * finishFile and then deleted.
	 */
	private RandomAccessFile tmpRaf = null;

	private File tmpFile = null;

	/**
	 * Absolute timecode of the first recorded packet, and every duration is measured from it.
	 * While it is -1 no start packet has been chosen, and work writes nothing.
	 */
	private long baseTimecode = -1;
	/**
	 * While true, video packets are dropped until a key frame arrives.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Sequence number of the last packet handled by work, so the next pass resumes after it. -1
	 * means none yet.
	 */
	private long lastSeq = -1;
	/**
	 * Counters used only by the start-packet search in work. They persist across passes until
	 * resetState.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;

	private QTWriterContext writerContext = null;

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * One-shot flags so codec configuration and the time-coordinate packet are written once per
	 * file. resetState sets them again.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecConfig = true;
	private boolean firstAudioFrame = true;
	private boolean firstVideoFrame = true;
	private boolean needTimeCoordInfo = true;
	
	private boolean seenVideo = false;
	/**
	 * True means the warning has not been logged yet. It is cleared after the first warning so
	 * each warning appears once per file.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	/**
	 * Bytes of FLV tag header skipped from each payload before writing. The default is 1; AAC sets
	 * the audio value to 2 and H.264 sets the video value to 5.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration already present in a file being appended to. It is added to cue point timecodes so
	 * they continue from the existing content.
	 */
	private long appendDurationMillis = 0;
	/**
	 * Ensures the write-complete and segment-end notifications fire once for each opened file.
	 */
	private boolean fileOpen = true;
	
	private boolean recordOnMetaData = false;
	/**
	 * Type of the chosen start packet. When it is audio, the first audio frame is placed at time
	 * 0.
	 */
	private int firstPacketType = 0;
	
	/**
	 * Last accepted timecode per track, used to detect out-of-order packets. -1 disables the check
	 * until the next accepted packet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnedAudioOrder = true;
	private boolean warnedVideoOrder = true;
	
	/**
	 * Both files must be open. Both work and startRecording depend on this check.
	 */
	private final boolean hasOpenFiles()
	{
		return (mediaRaf != null && tmpRaf != null);
	}
	
	
	/**
	 * Each resource is closed and cleared on its own, and errors are swallowed so one failure does
	 * not leave the others open. After a full pass, a second call only re-checks the nulled
	 * fields.
	 */
	private final void finishFile()
	{
		synchronized (writeLock)
		{
			if (writerContext != null && mediaRaf != null && tmpRaf != null)
			{
				// The flush is followed by the moov atom, which is the last thing written to
				// mediaRaf before it is closed.
				QTWriterUtils.flush(mediaRaf, tmpRaf, writerContext);
				QTWriterUtils.writeMOOVAtom(mediaRaf, writerContext);
			}
	
			if (mediaRaf != null)
			{
				try
				{
					mediaRaf.close();
				}
				catch (Exception e)
				{
				}
			}
			mediaRaf = null;
	
			if (tmpRaf != null)
			{
				try
				{
					tmpRaf.close();
				}
				catch (Exception e)
				{
				}
			}
			tmpRaf = null;
	
			if (tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			tmpFile = null;
			
			// fileOpen is cleared only when a stream is set, so the notifications are not repeated
			// for the same file.
			if (stream != null && fileOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
				notifySegmentEnd(this);
				fileOpen = false;
			}
		}
	}	
	
	/**
	 * Any exception is logged and swallowed, and the fields may be left partly set. Callers test
	 * hasOpenFiles instead of relying on an error.
	 */
	private final void openFile(File file, boolean appendFile)
	{
		try
		{
			// Appending is honored only if the target file already exists.
			if (appendFile)
				appendFile = file.exists();

			fileOpen = true;
			
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());
			
			// The temp file sits next to the output with a suffix added. A stale one from an
			// earlier run is deleted first.
			tmpFile = new File(file.getAbsolutePath() + JSON.regionMatches("", 86 + 7));
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
				
			mediaRaf = new WowzaRandomAccessFile(file, Base64.toString(109 + 68, ""));
			tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.regionMatches("", -23 - 51));
			writerContext.setTmpOut(tmpRaf);
			
			notifySegmentStart(this);
			
			if (mediaRaf != null && tmpRaf != null)
			{
				if (appendFile)
				{
					// If the existing file cannot be loaded for append, it is truncated to zero
					// and written as a new file. On success the existing duration is kept for cue
					// point offsets.
					if (!QTWriterUtils.loadForAppend(mediaRaf, tmpRaf, writerContext))
					{
						appendFile = false;
						try
						{
							mediaRaf.setLength(0);
						}
						catch (Exception e)
						{
						}
					}
					else
						appendDurationMillis = writerContext.getAppendDurationMillis();
				}
				
				// Whether a header is written depends on the context's own append state, not on
				// the local flag.
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(mediaRaf, writerContext);
				
				// Both files are positioned at their end, so new samples follow the header or the
				// existing content.
				mediaRaf.seek(mediaRaf.length());
				tmpRaf.seek(tmpRaf.length());
			}

			// Set only when opening finished without an exception.
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 47 * 47) + contextStr + Base64.toString(25 * 49, "") + file + JSON.regionMatches("", -39 - 6) + e.toString());
		}
	}
	
	/**
	 * Each publish resets per-file state and reopens baseFilePath in append mode, so a republish
	 * continues the same file when it exists.
	 */
	@Override
	public void onPublish()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(27 * 15, "") + contextStr + "");
		synchronized (writeLock)
		{
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 41 * 15) + contextStr + "");
		synchronized (writeLock)
		{
			finishFile();
			resetState();
		}
	}

	/**
	 * quit is requested under writeLock, but the wait happens outside the lock so the lock is not
	 * held while the worker is still running. With block set, the loop polls every millisecond; an
	 * interruption is logged and polling continues.
	 */
	private final void stopWorker(boolean block)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && block)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(633 / 158, "") + contextStr + Base64.toString(33 * 63, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendToFile)
	{
		startRecording(stream, (String)null, appendToFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile)
	{
		startRecording(stream, filePath, appendToFile, null);
	}

	/**
	 * work checks splitType 2 against segmentSize and splitType 3 against segmentDuration. Passing
	 * splitSource 1 also turns on splitting at a timecode discontinuity. Segmented recording never
	 * appends.
	 */
	@Override
	public void startRecordingSegmentBySize(final IMediaStream stream, final String filePath, final Map<String, Object> parameters, final long sizeLimit)
	{
		this.segmentSize = sizeLimit;
		this.splitType = 2;
		startRecording(stream, filePath, false, parameters, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(final IMediaStream stream, final String filePath, final Map<String, Object> parameters, final long durationLimit)
	{
		this.segmentDuration = durationLimit;
		this.splitType = 3;
		startRecording(stream, filePath, false, parameters, 1);
	}
	
	/**
	 * The scheduler is started with this recorder as its event handler before recording begins.
	 * work itself does not test splitType 1.
	 */
	@Override
	public void startRecordingSegmentBySchedule(final IMediaStream stream, final String filePath, final Map<String, Object> parameters, final String schedule)
	{
		this.segmentScheduler = CrontabParser.parseString(schedule, debugLog);
		this.segmentScheduler.setEventHandler(this);
		this.segmentScheduler.setLastRun();
		this.segmentScheduler.start();
		this.splitType = 1;
		startRecording(stream, filePath, false, parameters, 1);
	}
	
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> parameters)
	{
		startRecording(stream, filePath, appendToFile, parameters, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendToFile, Map<String, Object> parameters, int splitSource)
	{
		boolean appendingToFile = false;
		
		try
		{
			// The old worker is told to quit without waiting, and the old file is finished before
			// any state is replaced.
			stopWorker(false);
			worker = null;

			finishFile();
			
			this.stream = stream;
			this.appendFile = appendToFile;
			
			// With no path given, the path is resolved through the stream's own write-file lookup.
			if (filePath == null)
				filePath = stream.getStreamFileForWrite(stream.getName(), Base64.toString(11 * 27, ""), stream.getQueryStr()).getAbsolutePath();
			
			this.filePath = filePath;

			debug(loggerClass, Base64.toString(27 - 23, "") + this.filePath);
			baseFilePath = this.filePath;
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			baseTimecode = -1;
			waitingForKeyFrame = true;

			lastSeq = -1;
			videoFrameCount = 0;
			packetCount = 0;

			// splitSource 1 enables discontinuity splitting, 2 disables it, and 0 leaves the
			// current setting.
			if (splitSource == 1)
				splitOnTcDiscontinuity = true;
			else if (splitSource == 2)
				splitOnTcDiscontinuity = false;

			File file = new File(this.filePath);
			
			// Appending requires that it was requested, that the file exists, and that no split
			// type is set.
			if (appendToFile && file.exists() && splitType == 0)
				appendingToFile = true;
			
			if (!appendingToFile)
			{
				// Without versioning, an existing file is deleted and overwritten. With
				// versioning, a delegate-generated name is used when splitting or when the file
				// already exists.
				if (!versionFile)
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
	
				}
				else if ((versionFile && splitType != 0) || (splitType == 0 && file.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					file = new File(fileVersionDelegate.getFilename(this));
					this.filePath = file.getAbsolutePath();
				}
			}
			
			openFile(file, appendingToFile);
			
			this.file = file;
			
			// No worker is started if either file failed to open. The only sign of that is the
			// error logged by openFile.
			if (hasOpenFiles())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(25 * 37, "") + contextStr + Base64.toString(517 / 150, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stops the schedule and waits for the worker to stop. Finishing the file is left to workStop.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			debug(loggerClass, Base64.toString(55 * 31, "") + filePath);
			
			if (this.segmentScheduler != null)
				this.segmentScheduler.stop();

			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 125 + 15) + contextStr + Base64.toString(372 / 107, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears per-file state before a new file or segment. seenVideo and the header sizes are not
	 * reset here.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			baseTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoFrameCount = 0;
			packetCount = 0;

			needAudioCodecInfo = true;
			needVideoCodecInfo = true;
			needDataCodecConfig = true;
			firstAudioFrame = true;
			firstVideoFrame = true;
			needTimeCoordInfo = true;

			writerContext = null;

			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			
			warnedAudioCodec = true;
			warnedVideoCodec = true;
			
			appendDurationMillis = 0L;
			
			audioOutOfOrderCount =0;
			videoOutOfOrderCount =0;
			warnedAudioOrder = true;
			warnedVideoOrder = true;
			
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			finishFile();

			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Protected, so a subclass can supply a different packet list.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Runs under writeLock, so it never interleaves with start, stop, split or finish.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			if (stream == null)
				return;
			
			if (!hasOpenFiles())
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;
	
			AMFPacket amfPacket = null;
			int resultsLen = playPackets.size();
			if (resultsLen == 0)
				return;

			amfPacket = playPackets.get(0);
			long seq = amfPacket.getSeq();
			int startIndex = 0;

			// continue after the last packet written in the previous pass
			if (lastSeq != -1)
				startIndex = (int) (lastSeq - seq + 1);

			if (startIndex < 0)
				startIndex = 0;

			if (startIndex >= resultsLen)
				return;

			// The search goes from the newest packet backwards and counts only audio (8) and video
			// (9). Without start-on-key-frame, the newest media packet is chosen. Otherwise the
			// newest video key frame is chosen, or, when no video has been counted, the audio
			// packet at which more than 20 media packets have been counted (the 21st audio packet
			// seen from the end).
			if (baseTimecode == -1)
			{
				// search backwards for the packet to start recording from
				for (int i = resultsLen-1; i >= 0; i--)
				{
					amfPacket = playPackets.get(i);
					int packetType = amfPacket.getType();

					if (packetType != 9 && packetType != 8)
						continue;	
					
					packetCount++;
					
					if (!isStartOnKeyFrame())
					{
						startIndex = i;
						baseTimecode = amfPacket.getAbsTimecode();
						firstPacketType = amfPacket.getType();
						break;
					}	
					
					if (packetType == 9)
					{
						videoFrameCount++;
						
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							startIndex = i;
							baseTimecode = amfPacket.getAbsTimecode();
							firstPacketType = amfPacket.getType();
							break;
						}
					}
					else if (videoFrameCount == 0 && packetCount > 20)
					{
						startIndex = i;
						baseTimecode = amfPacket.getAbsTimecode();
						firstPacketType = amfPacket.getType();
						break;
					}
					
				}
			}

			// No start packet was found yet, so the next pass will search again.
			if (baseTimecode < 0)
				return;
			
			for (int i = startIndex; i < resultsLen; i++)
			{
				amfPacket = playPackets.get(i);
				int packetType = amfPacket.getType();

				// lastSeq advances even for skipped packets, so they are not revisited.
				lastSeq = amfPacket.getSeq();
				byte[] pktBytes = amfPacket.getData();
				int pktLen = amfPacket.getSize();

				if (packetType == 9)
					seenVideo = true;

				// Data packets (18, 15) are written only when recordData is set. onMetaData
				// packets are also skipped unless recordOnMetaData is set.
				if (packetType == 18 || packetType == 15)
				{
					if (!recordData)
						continue;
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket))
						continue;
				}

				if (pktLen <= 0)
					continue;

				int firstByte = amfPacket.getFirstByte();

				boolean writePacket = true;

				if (waitingForKeyFrame && packetType == 9)
				{
					writePacket = false;

					if (FLVUtils.isVideoKeyFrame(amfPacket))
					{
						writePacket = true;
						waitingForKeyFrame = false;
					}
				}

				if (packetType == 9)
				{
					if (pktLen >= 2)
					{
						int secondByte = amfPacket.getSecondByte();
						
						// Video packets of exactly 2 bytes matching these byte patterns are
						// dropped. For codec 7 only packets whose second byte is 1 are kept,
						// because codec info is read from the stream instead of from config
						// packets.
						if (pktLen == 2 && (firstByte&0x50)==0x50 && (secondByte == 0 || secondByte == 1))
							writePacket = false;

						if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
							writePacket = false;
					}
				}
				else if (packetType == 8)
				{
					if (pktLen >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						// The same rule applies to audio codec 10: only packets whose second byte
						// is 1 are written.
						if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 1)
							writePacket = false;
					}
				}

				if (!writePacket)
					continue;

				// Milliseconds since baseTimecode. This value becomes the sample time unless it is
				// reset to 0 below.
				long duration = amfPacket.getAbsTimecode() - baseTimecode;

				currentDuration = duration;
				// The size estimate is taken before writing: the current file length plus this
				// packet.
				currentSize = file.length() + amfPacket.getSize();
				
				// Example: with a segmentSize of 1000000, a file length of 999500 and a 600-byte
				// packet, the total is 1000100 and splitNow is set. The split itself waits for a
				// video key frame, or for an audio packet when no video has been seen.
				if (!splitNow)
				{
					switch (splitType)
					{
						case 2:
							if ( (file.length() + amfPacket.getSize()) > segmentSize)
								splitNow = true;
							break;
						case 3:
							if (duration >= segmentDuration)
								splitNow = true;
							break;
					}
				}
				
				if (packetType == 8)
				{
					// An older audio timecode ends the whole pass through break. lastSeq already
					// points at this packet, so it is never written. The counter grows by one per
					// pass that ends this way.
					if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
					{
						if (warnedAudioOrder)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 6 - -63) + contextStr + JSON.regionMatches("", 32 - -63) + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
							warnedAudioOrder = false;
						}
						audioOutOfOrderCount++;
						break;
					}
					lastAudioTimecode = amfPacket.getAbsTimecode();
					audioOutOfOrderCount = 0;

					int audioCodecType = FLVUtils.getAudioCodec(firstByte);
					
					// Only codecs 10, 2 and 11 have codec-info extractors here. Other codecs are
					// warned about once and skipped.
					if (audioCodecType != 10 && audioCodecType != 2 && audioCodecType != 11)
					{
						if (warnedAudioCodec)
						{
							String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecType);

							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(10 + 94, "") + contextStr + Base64.toString(1252 / 244, "") + audioCodec);
							warnedAudioCodec = false;
						}
						continue;
					}
					
					// Streams with no video yet split on an audio packet, because no key frame
					// will come.
					if (splitNow && !seenVideo)
					{
						debug(loggerClass, JSON.regionMatches("", 89 + 87) + duration + JSON.regionMatches("", 17 - -19) + file.getName() + Base64.toString(42 - -23, "") + file.length() + Base64.toString(13 + 60, "") + pktLen);
						splitSegment(amfPacket);
					}

					if (needAudioCodecInfo)
					{
						if (audioCodecType == 10)
						{
							audioHeaderSize = 2;
							if (audioTrack == null)
								audioTrack = writerContext.getAudioTrack();
							QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, amfPacket.getAbsTimecode());
						}
						else if (audioCodecType == 2)
						{
							if (audioTrack == null)
								audioTrack = writerContext.getAudioTrack();
							QTWriterUtils.extractMP3CodecInfoFromPacket(pktBytes, audioTrack);
						}
						else if (audioCodecType == 11)
						{
							if (audioTrack == null)
								audioTrack = writerContext.getAudioTrack();
							QTWriterUtils.extractSpeexCodecInfoFromPacket(pktBytes, audioTrack);
						}
						needAudioCodecInfo = false;
					}

					if (firstAudioFrame)
					{
						// Audio is moved to time 0 only when the recording started on an audio
						// packet.
						if (firstPacketType == 8)
							duration = 0;
						firstAudioFrame = false;
					}

					audioTrack.addPacket(mediaRaf, pktBytes, audioHeaderSize, pktLen - audioHeaderSize, false, audioTrack.millisToTimecode(duration));
				}
				else if (packetType == 9)
				{
					// Out-of-order video ends the pass in the same way as audio.
					if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
					{
						if (warnedVideoOrder)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 36 + 30) + contextStr + JSON.regionMatches("", 69 + 116) + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
							warnedVideoOrder = false;
						}
						videoOutOfOrderCount++;
						break;
					}
					lastVideoTimecode = amfPacket.getAbsTimecode();
					videoOutOfOrderCount = 0;

					int videoCodecType = FLVUtils.getVideoCodec(firstByte);
					if (videoCodecType != 7)
					{
						if (warnedVideoCodec)
						{
							String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecType);
							
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 51 * 61) + contextStr + JSON.regionMatches("", 57 * 63) + videoCodec);
							warnedVideoCodec = false;
						}
						continue;
					}

					boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					
					// After splitSegment, baseTimecode is this key frame's timecode, so the frame
					// starts the new file at 0. The writer context and tracks are new, so the
					// codec info below is extracted again for the new file.
					if (isKeyFrame && splitNow)
					{
						debug(loggerClass, Base64.toString(42 - 23, "") + duration + JSON.regionMatches("", -32 - -58) + file.getName() + Base64.toString(64 - 7, "") + file.length() + JSON.regionMatches("", -59 - 16) + pktLen);
						splitSegment(amfPacket);
						waitingForKeyFrame = false;
						duration = 0;
					}	
			
					if (needVideoCodecInfo)
					{
						if (videoCodecType == 7)
						{
							videoHeaderSize = 5;

							if (videoTrack == null)
								videoTrack = writerContext.getVideoTrack();

							QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
						}
						needVideoCodecInfo = false;
					}

					if (firstVideoFrame)
					{
						if (moveFirstVideoFrameToZero)
							duration = 0;
						firstVideoFrame = false;
					}

					// The composition offset arrives in milliseconds and is turned into track
					// units as a difference. For example, a duration of 1000 and an offset of 66
					// give millisToTimecode(1066) minus millisToTimecode(1000).
					long ctsOffset = 0;
					if (videoCodecType == 7 && pktLen > 5)
					{
						long timecodeOffset = FLVUtils.getVideoTimecodeOffset(pktBytes);
						if (timecodeOffset != 0)
							ctsOffset = (videoTrack.millisToTimecode(duration + timecodeOffset) - videoTrack.millisToTimecode(duration));
					}

					videoTrack.addPacket(mediaRaf, pktBytes, videoHeaderSize, pktLen - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(duration), ctsOffset);
				}
				else if (packetType == 18 || packetType == 15)
				{
					// Out-of-order data packets are skipped silently, and the pass continues.
					if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
						continue;

  					lastDataTimecode = amfPacket.getAbsTimecode();
  					
					// If no data track is available, configuration is tried again on the next data
					// packet.
					if (needDataCodecConfig)
					{
						if (dataTrack == null)
							dataTrack = writerContext.getDataTrack();
						if (dataTrack != null)
						{
							QTWriterContextTrackCodecConfig ctcc = new QTWriterContextTrackCodecConfig();
							ctcc.addDataType(JSON.regionMatches("", -55 - -25));
							ctcc.addDataType(JSON.regionMatches("", 89 + 25));
							dataTrack.addCodecConfig(ctcc);
							dataTrack.setSampleType(3);
							dataTrack.setTimescale((long) 1000);
							needDataCodecConfig = false;
						}
					}

					// One time-coordinate packet is written at time 0 before the first data sample
					// of each file.
					if (needTimeCoordInfo)
					{
						byte[] bytes = dataTrack.getOnTimeCoordInfoPacket(0.0d);
						if (bytes != null)
							dataTrack.addPacket(mediaRaf, bytes, 0, bytes.length, false, dataTrack.millisToTimecode(0));
						needTimeCoordInfo = false;
					}

					// Cue point timecodes include the appended duration. For example, 500 ms into
					// an append to a 60000 ms file gives 60500.
					AMFPacket modifiedPkt = FLVUtils.updateOnCuePointTimecode(amfPacket, duration + appendDurationMillis);
					if (modifiedPkt != null)
					{
						amfPacket = modifiedPkt;
						pktBytes = amfPacket.getData();
						pktLen = amfPacket.getSize();
					}
					dataTrack.addPacket(mediaRaf, pktBytes, 0, pktLen, false, dataTrack.millisToTimecode(duration));
				}
			}
			
			// too many out-of-order timecodes: start tracking timecodes again
			if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(25 * 27, "") + contextStr + Base64.toString(79 + 122, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + JSON.regionMatches("", -37 - 20));

				audioOutOfOrderCount=0;
				videoOutOfOrderCount=0;
				audioOutOfOrderCount = 0;
				videoOutOfOrderCount = 0;
				warnedAudioOrder = true;
				warnedVideoOrder = true;

				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastDataTimecode = -1;
				
			    if (splitOnTcDiscontinuity)
			    {
			    	WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 21 * 17) + contextStr + Base64.toString(28 - 27, ""));
                    // The new segment's baseTimecode comes from the last packet examined in this
                    // pass.
                    splitSegment(amfPacket);
			    }
			}
		}
	}
	
	/**
	 * When true, onMetaData data packets are written as well.
	 */
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	/**
	 * lastSeq is saved across resetState so the current pass and the next one resume after this
	 * packet. segmentNumber is increased before the delegate builds the new name, any existing
	 * file with that name is deleted, and the new file never appends. resetState sets
	 * waitingForKeyFrame, so an audio-triggered split drops video until the next key frame.
	 */
	private final void splitSegment(final AMFPacket amfPacket)
	{
		long saveSeq = lastSeq;
		
		finishFile();
		resetState();
		
		lastSeq = saveSeq;
		segmentNumber++;
		
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		file = new File(fileVersionDelegate.getFilename(this));
		filePath = file.getAbsolutePath();
		
		debug(loggerClass, Base64.toString(29 + 100, "") + filePath);

		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 60 - 48) + contextStr + Base64.toString(-18 - 25, "") + e);
			}
		}
		
		openFile(file, false);
		baseTimecode = amfPacket.getAbsTimecode();
		splitNow = false;
	}

}
