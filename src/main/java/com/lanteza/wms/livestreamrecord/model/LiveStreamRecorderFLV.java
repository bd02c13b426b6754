/*
 * Records a live stream's packets into an FLV file on disk, and can split the output into
 * successive segment files by size, by duration, by a crontab schedule, when splitNow is set, or
 * on a timecode discontinuity. A startRecording call resolves the target path, opens the file,
 * writes the FLV header with metadata, and starts a daemon LiveStreamRecorderWorker. Each work()
 * pass runs under writeLock and copies packets not yet written from the stream's play-packet list
 * into the file, with timecodes rebased to the segment start. Publish and unpublish events reopen
 * the file in append mode or close it, and reset per-segment state. Closing writes the recorded
 * duration into the file and fires write-complete and segment-end notifications.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase {

	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
	private FileOutputStream outputStream = null;
	/**
	 * Added to segment-relative timestamps to form recordedDuration. It is set from the last tag
	 * timecode of an existing file when appending, carried over from recordedDuration by
	 * resetState, and zeroed on a split.
	 */
	private long timecodeBase = 0;
	/**
	 * Absolute timecode that becomes zero in the file. The value -1 means no start packet has been
	 * chosen yet, and work() writes nothing.
	 */
	private long segmentStartTimecode = -1;
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, so the next work() pass skips packets already
	 * handled. It is -1 before any packet.
	 */
	private long lastSequence = -1;
	/**
	 * Timecode written on each tag and, read as milliseconds, the duration written into the file
	 * on close. It is -1 until a packet passes the timestamp check.
	 */
	private long recordedDuration = -1;
	private int videoPacketCount = 0;
	/**
	 * Counts audio and video packets examined while searching for a start packet. These counts
	 * persist across passes until resetState runs.
	 */
	private int pendingPacketCount = 0;
	/**
	 * Set while a codec config packet still has to be written ahead of the segment's first AAC or
	 * H.264 packet.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Ensures write-complete and segment-end notifications fire once per opened file.
	 */
	private boolean segmentOpen = true;
	private Map<String, Object> metaData = null;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Consecutive packets arriving with a timecode earlier than the previous one. More than 10
	 * triggers the timecode reset at the end of work().
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;

	/**
	 * Closes the stream under writeLock. Only if the close succeeded does it write the duration
	 * and notify, so a file that was never opened produces no segment-end event.
	 */
	private final void closeOutputFile()
	{
		boolean isClosed = false;
		synchronized(writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					isClosed = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.toString(8 + 44, "")+e.toString());
				}
			}
			outputStream = null;
		}
		
		if (isClosed)
		{
			File diskFile = new File(filePath);
			if (recordedDuration != -1)
			{
				// Milliseconds to seconds, e.g. a recordedDuration of 90500 is written as 90.5.
				double videoDuration = recordedDuration / 1000.0;
				if (diskFile.exists())
					FLVUtils.writeDuration(diskFile, videoDuration);
			}
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, diskFile);
				this.notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}
	
	/**
	 * On failure the error is only logged, so no segment-start notification fires and segmentOpen
	 * is left unchanged.
	 */
	private final void openOutputFile(File fileRef, boolean append)
	{
		try
		{
			outputStream = new FileOutputStream(fileRef, append);
			this.notifySegmentStart(this);
			segmentOpen = true;
			currentOutputFile = fileRef.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.toString(996/146, "") + fileRef + JSON.regionMatches("", 281/77) + e.toString());
		}
	}

	/**
	 * Asks the worker to quit under writeLock. When doWait is set, it polls every millisecond
	 * outside the lock, so the worker can finish a work() pass that needs that lock.
	 */
	private final void stopWorker(boolean doWait)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && doWait)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.toString(68 + 75, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append)
	{
		startRecording(stream, filePath, append, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentSize)
	{
		this.segmentSize = segmentSize;
		this.splitType = 2;
		startRecording(stream, filePath, false, metaData, 1);		
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
		this.splitType = 3;
		startRecording(stream, filePath, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule)
	{
		this.segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
		this.segmentScheduler.setEventHandler(this);
		this.segmentScheduler.setLastRun();
		this.segmentScheduler.start();
		splitType = 1;
		startRecording(stream, filePath, false, metaData, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData)
	{
		startRecording(stream, filePath, append, metaData, 0);
	}

	/**
	 * splitOnTcDiscontinuity set to 1 enables splitting on a timecode discontinuity, 2 disables
	 * it, and any other value keeps the current setting. The segmenting variants pass 1 and the
	 * plain variants pass 0.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData, int splitOnTcDiscontinuity)
	{
		try
		{
			// Stops any earlier worker without waiting and closes its file, so a repeated start
			// replaces a running recording.
			stopWorker(false);

			worker = null;
			closeOutputFile();
			
			this.stream = stream;
			this.appendFile = append;

			if (filePath != null)
				this.filePath = filePath;
			else
				this.filePath = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", -44 - -22), stream.getQueryStr()).getAbsolutePath();
			this.baseFilePath = this.filePath;
			
			this.recordStartTime = DateTime.now();
			this.segmentNumber = 0;
			
			this.streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(this.streamNotifier);

			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSequence = -1;
			recordedDuration = -1;
			timecodeBase = 0;
			videoPacketCount = 0;
			pendingPacketCount = 0;
			
			if (splitOnTcDiscontinuity == 1)
				this.splitOnTcDiscontinuity = true;
			else if (splitOnTcDiscontinuity == 2)
				this.splitOnTcDiscontinuity = false;
			
			boolean appendToExistingFile = false;
			File diskFile = new File(this.filePath);
			// Appending applies only to an unsplit recording of an existing file. timecodeBase
			// resumes from that file's last timecode, so new tags continue after the old ones.
			if (append && diskFile.exists() && splitType == 0)
			{
				timecodeBase = FLVUtils.getLastTC(diskFile);
				appendToExistingFile = true;
			}

			if (!appendToExistingFile)
			{
				// Without versioning, any existing file is deleted and a new one is written in its
				// place.
				if (!versionFile)
				{
					try
					{
						diskFile.delete();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// Versioning is on in this branch, so segmented recordings always take a name
					// from the version delegate, and an unsplit recording does so only when the
					// file already exists.
					if ((versionFile && splitType != 0) || (splitType == 0 && diskFile.exists()))
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						diskFile = new File(fileVersionDelegate.getFilename(this));
						this.filePath = diskFile.getAbsolutePath();
					}
				}
			}

			openOutputFile(diskFile, appendToExistingFile);

			file = diskFile;
			if (outputStream != null)
			{
				// An appended file already has a header, so the header and metadata go only to new
				// files.
				if (!appendToExistingFile)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
					this.metaData = metaData;
					FLVUtils.writeHeader(outputStream, 0, metaData);
				}
				
				// The worker starts only when the file opened. A failed open leaves the recorder
				// idle.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.regionMatches("", -64 - 8)+ e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
				segmentScheduler.stop();

			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.regionMatches("", 34 - 55) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Moves recordedDuration into timecodeBase so later packets continue the file's timeline. For
	 * example, after 60000 ms a segment packet at offset 0 is written at 60000.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (recordedDuration != -1)
				timecodeBase = recordedDuration;
			
			segmentStartTimecode = -1;
			awaitingKeyFrame = true;
			lastSequence = -1;
			recordedDuration = -1;
			videoPacketCount = 0;
			pendingPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			audioWarningPending = true;
			videoWarningPending = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;

		}		
	}
	
	@Override
	public void onPublish()
	{
		synchronized(writeLock)
		{
			resetState();
			// Reopens the same path in append mode after a republish, continuing the timeline kept
			// by resetState.
			openOutputFile(new File(filePath), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// Closing happens before resetState, so the duration written to the file still uses
			// the last recordedDuration.
			closeOutputFile();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutputFile();
		}
		// Detaches the listener added in startRecording so the recorder no longer receives this
		// stream's events.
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
	
	/**
	 * Picks a start packet if the segment has none, then appends every new packet to the file,
	 * applying key-frame, codec-config, split and timecode-order rules.
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			if (stream == null || outputStream == null)
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;

			int queueSize = playPackets.size();
			if (queueSize == 0)
				return;

			AMFPacket amfPacket = null;
			amfPacket = playPackets.get(0);
			long firstSeq = amfPacket.getSeq();
			int sequenceOffset;
			
			// Index of the first unhandled packet in the queue. For example, lastSequence 105 with
			// a first queued sequence of 100 gives offset 6. An offset at or past the queue size
			// means there is nothing new.
			if (lastSequence == -1)
				sequenceOffset = 0;
			else
				sequenceOffset = (int)(lastSequence - firstSeq + 1);
			
			if (sequenceOffset < 0)
				sequenceOffset = 0;

			if (sequenceOffset >= queueSize)
				return;
				
			int packetType;
			// find the first key frame
			
			if (segmentStartTimecode == -1)
			{
				// Searches from the newest packet backwards, so the most recent key frame starts
				// the recording and older packets are not written. Packets that are neither audio
				// (8) nor video (9) are ignored.
				for(int i=queueSize-1; i>=0; i--)
				{
					amfPacket = playPackets.get(i);
					packetType = amfPacket.getType();
					if (packetType != 9 && packetType != 8)
						continue;
						
					pendingPacketCount ++;
					
					if (!isStartOnKeyFrame())
					{
						segmentStartTimecode = amfPacket.getAbsTimecode();
						sequenceOffset = i;
						break;
					}
					
					if (packetType == 9)
					{
						videoPacketCount++;
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							segmentStartTimecode = amfPacket.getAbsTimecode();
							sequenceOffset = i;
							break;
						}
					}
					else
					{
						// no video seen after more than 20 packets: start on this audio packet
						if (videoPacketCount == 0 && pendingPacketCount > 20)
						{
							sequenceOffset = i;
							segmentStartTimecode = amfPacket.getAbsTimecode();
							break;
						}
					}
				}
			}

			// copy the packets to the file
			if (segmentStartTimecode >= 0)
			{
				for(int i=sequenceOffset; i<queueSize; i++)
				{
					amfPacket = playPackets.get(i);
					packetType = amfPacket.getType();

					// Updated for every packet examined, including dropped ones, so a dropped
					// packet is not revisited on the next pass.
					lastSequence = amfPacket.getSeq();

					int packetLen = amfPacket.getSize();
					// Data and other packet types are copied only when isRecordData() is true.
					if (isRecordData() || packetType == 9 || packetType == 8)
					{
						if (packetType == 9)
							videoSeen = true;

						boolean doWrite = true;

						// skip video packets until the first video key frame
						if (awaitingKeyFrame && packetType == 9)
						{
							doWrite = false;
							
							if (FLVUtils.isVideoKeyFrame(amfPacket))
							{
								doWrite = true;
								awaitingKeyFrame = false;
							}
						}
						
						if (packetType == 9 && packetLen >= 2)
						{
							int firstByte = amfPacket.getFirstByte();
							int secondByte = amfPacket.getSecondByte();
							if (packetLen == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
							{
								doWrite = false;
							}

							// In FLV, a second byte of 0 marks the H.264 sequence header. That
							// header is written separately through videoConfigPending rather than
							// inline.
							if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 0x01)		// only write out H.264 NAL unit packets
							{
								doWrite = false;
							}
						}

						if (packetType == 8 && packetLen >= 2)
						{
							int firstByte = amfPacket.getFirstByte();
							int secondByte = amfPacket.getSecondByte();
							
							// Likewise, the AAC sequence header (second byte 0) is supplied by
							// stream.getAudioCodecConfigPacket instead.
							if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 0x01)		// only write out raw AAC packets
							{
								doWrite = false;
							}
						}
						
						if (doWrite)
						{
							long timestamp = amfPacket.getAbsTimecode() - segmentStartTimecode;
							// Packets stamped before the segment start would get negative
							// timestamps and are skipped.
							if (timestamp >= 0)
							{
								currentDuration = timestamp;
								currentSize = file.length() + amfPacket.getSize();
								recordedDuration = timestamp + timecodeBase;
								
								boolean reachedSplit = false;
								// splitType 3 splits once the segment reaches segmentDuration, and
								// splitType 2 when this packet would push the file past
								// segmentSize. Other types split only through splitNow.
								switch (splitType)
								{
									case 3:
										if (timestamp >= segmentDuration)
											reachedSplit = true;
										break;
									case 2:
										if (file.length() + amfPacket.getSize() > segmentSize)
											reachedSplit = true;
										break;
								}
								if (splitNow)
									reachedSplit = true;
								
								if (packetType == 8)
								{
									// A backward audio timecode ends the whole copy loop for this
									// pass. The packet is dropped because lastSequence already
									// covers it, and the following packets are retried on the next
									// pass.
									if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
									{
										if (audioWarningPending)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.toString(-50 - -43, "") + contextStr +JSON.regionMatches("", 302/96) + amfPacket.getAbsTimecode()+""+lastAudioTimecode);
											audioWarningPending = false;
										}
										audioOutOfOrderCount++;
										break;
									}
									lastAudioTimecode = amfPacket.getAbsTimecode();
									audioOutOfOrderCount = 0;
									
									// no video in the stream: split on audio
									if (reachedSplit && !videoSeen) 
									{
										debug(logClass, JSON.regionMatches("", 13 + 19) + timestamp + JSON.regionMatches("", 69 + 20) + file.getName() + JSON.regionMatches("", -27 - 3) + file.length() + Base64.toString(112 + 33, "") + packetLen);
										splitSegment(amfPacket);
									}

									// Writes the AAC config tag at the same timecode just before
									// the first AAC packet of the segment. After a split this runs
									// again, because resetState sets the flag.
									if (audioConfigPending)
									{
										if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 10)
										{
											try
											{
												AMFPacket configPkt = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
												if (configPkt != null)
													FLVUtils.writeChunk(outputStream, configPkt.getDataBuffer(), configPkt.getSize(), recordedDuration, (byte)configPkt.getType());
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.toString(57 - 44, "")+e.toString());
											}
										}
										audioConfigPending = false;
									}
								}
								else if (packetType == 9)
								{									
									if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
									{
										if (videoWarningPending)
										{
											WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.toString(-6 - -49, "") + contextStr +Base64.toString(734/106, "")+amfPacket.getAbsTimecode()+""+lastVideoTimecode);
											videoWarningPending = false;
										}
										videoOutOfOrderCount++;
										break;
									}
									lastVideoTimecode = amfPacket.getAbsTimecode();
									videoOutOfOrderCount = 0;
									
									// Split on keyframe.
									if (FLVUtils.isVideoKeyFrame(amfPacket) && reachedSplit)
									{
										debug(logClass, Base64.toString(-35 - -53, "") +  timestamp + Base64.toString(463/144, "") + file.getName() + Base64.toString(47 * 39, "") + file.length() + JSON.regionMatches("", 61 * 11) + packetLen);
										splitSegment(amfPacket);
									}

									if (videoConfigPending)
									{
										if (FLVUtils.getVideoCodec(amfPacket.getFirstByte()) == 7)
										{
											try
											{
												AMFPacket configPkt = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
												if (configPkt != null)
													FLVUtils.writeChunk(outputStream, configPkt.getDataBuffer(), configPkt.getSize(), recordedDuration, (byte)configPkt.getType());
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.regionMatches("", -4 - -5)+e.toString());
											}
										}
										videoConfigPending = false;
									}
								}

								// Backward data or cue packets (types 18 and 15) also end the
								// pass. Accepted ones are rebuilt with recordedDuration as their
								// timecode, so they line up with the rebased media.
								if (packetType == 18 || packetType == 15)
								{
									if (lastCuePointTimecode >= 0 && amfPacket.getAbsTimecode() < lastCuePointTimecode)
										break;
									lastCuePointTimecode = amfPacket.getAbsTimecode();
										
									AMFPacket cuePoint = FLVUtils.updateOnCuePointTimecode(amfPacket, recordedDuration);
									if (cuePoint != null) {
										amfPacket = cuePoint;
									}
								}
		
								// When a split happened above, recordedDuration is 0 here, so the
								// triggering packet becomes the first tag of the new file.
								FLVUtils.writeChunk(outputStream, amfPacket.getDataBuffer(), amfPacket.getSize(), recordedDuration, (byte)amfPacket.getType());
							}
						}
					}
				}
			}
			
			// More than 10 consecutive backward packets are treated as a discontinuity. The
			// timecode history is cleared so the next packets are accepted as a new baseline.
			if (audioOutOfOrderCount > 10  || videoOutOfOrderCount > 10)
			{
				// reset the timecodes
				WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(-27 - -45, "") + contextStr + Base64.toString(580/89, "") + audioOutOfOrderCount + ""+ videoOutOfOrderCount + Base64.toString(406 / 83, ""));
				audioOutOfOrderCount = 0;
				videoOutOfOrderCount = 0;
				audioOutOfOrderCount = 0;
				videoOutOfOrderCount = 0;
				audioWarningPending = true;
				videoWarningPending = true;

				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastCuePointTimecode = -1;

				if (splitOnTcDiscontinuity)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 25 * 41) + contextStr + Base64.toString(56 + 123, ""));
					// Uses the last packet examined in this pass as the new segment's start
					// timecode.
					splitSegment(amfPacket);
				}
			}
		}
	}
	
	/**
	 * Closes the current file, which writes its duration, then opens the next versioned file with
	 * a fresh header. It keeps the queue position so no packets are repeated or lost.
	 */
	private final void splitSegment(AMFPacket amfPacket)
	{
		long oldSequence = lastSequence;
		closeOutputFile();
		resetState();
		// A new segment starts its own timeline at 0, overriding the carry-over done in
		// resetState.
		timecodeBase = 0;
		recordedDuration = 0;
		awaitingKeyFrame = false;
		lastSequence = oldSequence;
		segmentNumber++;
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		file = new File(fileVersionDelegate.getFilename(this));
		filePath = file.getAbsolutePath();
		debug(logClass, Base64.toString(55 * 59, "") + filePath);
		// A leftover file with the same generated name is deleted before the new segment is
		// written.
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.toString(5 * 49, "")+e);
			}
		}
		openOutputFile(file, false);
		if (outputStream != null)
		{
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
			FLVUtils.writeHeader(outputStream, 0, metaData);
		}
		// The triggering packet's timecode becomes zero in the new file.
		segmentStartTimecode = amfPacket.getAbsTimecode();
		splitNow = false;		
	}
		
}
