/*
 * Turns a live stream's FLV-style audio, video and data packets into chunks handed to an
 * ISanJoseChunkWriter. Packets enter through handlePacket, which can reorder them with a
 * LiveReceiverPacketSorter. handlePacketSorted then reads codec configuration and metadata from
 * them, drops packets that arrive out of order, and wraps the rest in SanJosePacketHolder objects
 * for handleHolder. handleHolder and handleHolderInternal share the pendingHolders queue and the
 * chunk state fields. Holders wait in that queue until the codecs are known, and again while a
 * chunk break waits for audio to catch up; the queue is replayed after each break. A chunk opens
 * when its first holder is written and closes only when the next holder arrives after a break, so
 * setChunkWriter must be called before packets get that far.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler {
	/**
	 * Set by resetStream and consumed by the next video key frame, or by the next holder when
	 * there is no video codec, where it forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * Until the first video key frame after a start or reset, non-key video packets are discarded
	 * rather than held.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Last accepted timecode for each track, with -1 meaning none yet; a packet older than it is
	 * dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Latest decoded AAC configuration; cleared before each AAC config packet is parsed.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;
	/**
	 * Publish codec ids read from the stream, -1 until known; which of them are known decides
	 * which chunk-break rules handleHolderInternal applies.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once the initial codec wait ends; before that every holder is queued and the
	 * codec ids are re-read from the stream on each packet.
	 */
	private boolean codecWaitDone = false;
	/**
	 * Timecode of the first holder seen, the start of the codec wait window.
	 */
	private long firstTimecode = -1;
	private int chunkNumber = 1;
	/**
	 * Holders held back from the chunk writer, kept in arrival order.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * How far, in packet timecode units, holder times may pass firstTimecode before the codec wait
	 * gives up.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length target; chunk end boundaries are aligned to whole multiples of it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length above which the codec wait ends and a pending chunk break is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk holding more key frames than this is broken at the next key frame.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the break decisions for video use the timecode plus the composition offset read
	 * from the packet.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window handed to the sorter; zero or less bypasses the sorter.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	/**
	 * End time of the latest audio holder in the current chunk, compared against
	 * chunkBreakTimecode to decide when a pending break may complete.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Start timecode of the key frame that began the current break.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakActive = false;
	/**
	 * Start of the current chunk, taken from its first holder; -1 between chunks.
	 */
	private long chunkStartTime = -1;
	private long chunkFirstPts = -1;
	/**
	 * Boundary that a key frame's PTS must reach to trigger a time-based break, set from the
	 * chunk's first key frame.
	 */
	private long chunkEndTime = -1;
	private long keyCountInChunk = 0;

	/**
	 * chunkStarted is true from beginChunk until a break. chunkEndPending defers endChunk to the
	 * next holder so that its start time becomes the chunk's end time.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	
	private int audioCountInChunk = 0;
	private int videoCountInChunk = 0;
	private int dataCountInChunk = 0;
	private boolean startupFlag = true;
	
	/**
	 * Most recently parsed codec info, attached to every new holder of that track.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info chosen for the current chunk, and whether it was already sent to the writer; both
	 * are reset for each chunk.
	 */
	private MediaCodecInfoAudio pendingAudioCodecInfo = null;
	private boolean audioCodecInfoWritten = false;
	private MediaCodecInfoVideo pendingVideoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;
	
	/**
	 * Latest metadata packet, handed to the writer once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;

	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means the next out-of-order drop on that track may still log a warning.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * Replaced on every reset, which discards any packets the old sorter still held.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
	}

	/**
	 * Clears drop tracking, ordering and the key frame wait; unlike resetStream it does not
	 * request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetTracking();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", 15 - 61) + getStreamPath(stream) + "");
	}
	
	/**
	 * Like resetTracking, but also sets resetPending so the next chunk starts fresh. Chunk state,
	 * codec info and the pending queue are left as they are. Also called internally after too many
	 * consecutive drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		resetPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetTracking()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String getStreamPath(IMediaStream stream)
	{
		// Joins the application name, instance name and stream name for log lines.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * With sorting on, each packet is stamped with the wall-clock time, and whatever the sorter
	 * returns for that time and window is processed in the returned order; a call may release
	 * nothing.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isRecorded)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isRecorded);
		}
		else
		{
			long absTimecode = System.currentTimeMillis();

			packetSorter.addPacket(amfPacket, absTimecode);
			List<AMFPacket> packets = packetSorter.getPackets(absTimecode, (long)packetSortTime);

			if (packets.size() > 0)
			{
				for (AMFPacket packet : packets)
				{
					handlePacketSorted(stream, packet, isRecorded);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isRecorded)
	{
		try
		{
			// The absolute timecode drives the ordering checks, the holder timecode and all chunk
			// timing.
			long offset = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
			
			// Empty packets are ignored, but the drop-count check at the end still runs.
			if (amfPacket.getSize() > 0)
			{
				boolean isVideoCodecConfig = false;
				boolean isKeyFrame = false;
				// When this ends up false, the packet is neither wrapped nor passed on.
				boolean saveRecommended = true;

				// remember the latest metadata packet from data packets
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{							
							int metaDataStartOffset = 0;
							// A leading zero byte is skipped before the AMF values are parsed.
							if (data[0] == 0)
								metaDataStartOffset++;
							
							AMFDataList dataList = new AMFDataList(data, metaDataStartOffset, data.length - metaDataStartOffset);		
							// AMF0 type 2 is a string. A leading string that matches one fixed
							// name is removed, so the next string can be checked against the
							// metadata name.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{														
								if (dataList.getString(0).equals(Base64.toString(112 - 9, "")))
									dataList.remove(0);
																
								if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.regionMatches("", 246 / 36)))
								{								
									metaDataPacket = amfPacket;
								}
							}							
						}
					}
					catch(Exception e)
					{
						// Malformed metadata is only logged; the packet still continues as a data
						// packet.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.toString(35 * 11, "") + e.toString());
					}
				}
				
				// fall back to the stream's metadata provider
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataAMFPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataAMFPackets, offset);
						if (metaDataAMFPackets.size() > 0)
						{
							AMFPacket firstMetaDataPacket = metaDataAMFPackets.get(0);
							if (firstMetaDataPacket != null)
								metaDataPacket = firstMetaDataPacket;							
						}						
					}						
				}
				
				// During the codec wait the ids are polled from the stream; once set, they are
				// never cleared.
				if (!codecWaitDone)
				{
					if (videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 37 * 7) + getStreamPath(stream) + JSON.regionMatches("", 65 - 7) + FLVUtils.videoCodecToString(codecId));
						}
					}

					if (audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(47 + 38, "") + getStreamPath(stream) + JSON.regionMatches("", 4 - -15) + FLVUtils.audioCodecToString(codecId));
						}
					}
				}
				
				int videoFrameType = -1;
				int audioFrameType = -1;

				if (packetType == 9)
				{
					isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					// The frame's own codec is read from its first byte and stored in the holder.
					videoFrameType = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (isVideoCodecConfig)
					{
						// Switches on the published codec id, not on the frame's codec; only id 7
						// is parsed, as AVCC starting at byte 5.
						switch (videoCodecId)
						{
							case 7:
							{
								H264CodecConfigInfo h264CodecConfigInfo = null;
								// Needs more than five bytes; if decoding fails, the previous
								// videoCodecInfo stays in place.
								if (amfPacket.getSize() > 5)
								{
									h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								}
								
								if (h264CodecConfigInfo != null)
								{
									// The codec config is everything after the five-byte header;
									// addHolderToChunk later rebuilds a config packet from these
									// bytes.
									byte[] codecConfig = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);	
									
									if (videoConfigPending)
									{						
										videoConfigPending = false;
									}
								}
								
								break;
							}
						}
					}
					
					// Once a key frame arrives the wait is over; only resetStream or resetTracking
					// restores it.
					if (waitingForVideoKey)
					{
						if (isKeyFrame)
						{
							waitingForVideoKey = false;
						}
						else
						{
							saveRecommended = false;
						}
					}
					
				}
				else if (packetType == 8)
				{
					// peek inside the audio packet for more info
					isVideoCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);	
					audioFrameType = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					// An AAC config (frame codec 10) is decoded from byte 2 when there are at
					// least four bytes; if decoding fails, audioCodecInfo is left unchanged.
					if (isVideoCodecConfig && audioFrameType == 10)
					{						
						aacFrame = null;

						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);	
							
							if (audioConfigPending)
							{
								audioConfigPending = false;
							}
						}
					}

					// For MP3 (frame codec 2), codec info is built once, from the first packet
					// with a valid header: the four bytes after the one-byte tag header are synced
					// and decoded, and a zero result from syncHeader means no header was found.
					if (audioFrameType == 2 && audioCodecInfo == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte [] mp3Header = new byte[4];
							MP3HeaderData mp3Data = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
							int rawHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3Data);
							if (rawHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(rawHeader, 0, mp3Data);
								
								// MPEG audio header mode 3 is single channel; the other modes give
								// two channels. No codec config bytes are stored for MP3, so no
								// config packet is injected for it.
								int channels = 2;
								switch(mp3Data.h_mode)
								{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;								
								case 3:
									channels = 1;
									break;
								}
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer)); 
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));
							
								// On the first MP3 info, an object type other than 34 logs a
								// warning that includes the codecs string.
								if (audioConfigPending)
								{																								
									String sanJoseAudioCodeStr = audioCodecInfo.toCodecsStr();
									
									if (audioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.toString(48 - -37, "") + getStreamPath(stream) + Base64.toString(19 * 45, "") + sanJoseAudioCodeStr + Base64.toString(23 - 16, ""));								
									}
									
									audioConfigPending = false;										
								}							
							}
						}

					}
				}
				else if (packetType != 18)		// data packets are always saved
				{
					// Packet types other than 8, 9 and 18 are never passed on.
					saveRecommended = false;
				}

				if (saveRecommended)
				{										
					if (packetType == 9)
					{
						// A video packet older than the last accepted one is dropped. Only the
						// first drop after a reset is logged. The counter counts consecutive
						// drops, because every accepted video packet sets it back to zero.
						if (lastVideoTimecode >= 0 && offset < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", 765 / 139) + getStreamPath(stream) + JSON.regionMatches("", 123 / 41) + offset + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = offset;
							videoDropCount = 0;
							
							if (saveRecommended)
							{
								// The holder takes a snapshot of the current video codec info and
								// metadata; if this packet's config failed to parse, the info may
								// be an older one.
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 9, videoFrameType, isVideoCodecConfig, offset);
								packetHolder.setKey(isKeyFrame);
								packetHolder.setCodecInfo(videoCodecInfo);
	
								packetHolder.setMetaDataPacket(metaDataPacket);						
				
								handleHolder(stream, packetHolder);
							}
						}
					}
					else if (packetType == 8)
					{
						// Audio follows the same ordering and drop rules as video.
						if (lastAudioTimecode >= 0 && offset < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", 1092 / 157) + getStreamPath(stream) + Base64.toString(33 * 59, "") + offset + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = offset;
							audioDropCount = 0;
														
							long timecode90KHz = offset * 90L;

							// adjust the AAC timecodes to sync up more correctly
							if (!isVideoCodecConfig && audioFrameType == 10)
							{
								if (aacFrame != null)
								{
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioSampleTimecode = Math.round(offset * audioSampleRate / 1000.0);
									}
									else
									{
										long tempTimecode = audioSampleTimecode + aacFrame.getSampleCount();
										long tempTimecode90KHz = Math.round((tempTimecode * 1000.0) / audioSampleRate);

										int timecodeDelta = (int)Math.abs(tempTimecode90KHz - offset);
										if (debugAACTimecodes)
										{
											System.out.println(JSON.regionMatches("", 41 * 23) + timecodeDelta + JSON.regionMatches("", 18 - -26) + tempTimecode90KHz + "" + offset + "" + audioSampleRate);
										}
										if (timecodeDelta <= 1)
										{
											timecode90KHz = Math.round(((double)(tempTimecode * 90000)) / audioSampleRate);	
											audioSampleTimecode = tempTimecode;
										}
										else
										{
											audioSampleTimecode = Math.round(offset * audioSampleRate / 1000.0);
											if (debugAACTimecodes)
											{
												System.out.println(JSON.regionMatches("", 13 - 25) + audioSampleTimecode);
											}
										}
									}
									
								}
							}			
	
							if (saveRecommended)
							{
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 8, audioFrameType, isVideoCodecConfig, offset);	
								packetHolder.setCodecInfo(audioCodecInfo);
								packetHolder.setMetaDataPacket(metaDataPacket);											
								
								handleHolder(stream, packetHolder);
							}
						}						
					}
					else if (packetType == 18)
					{
						// Data packets older than the last data timecode are dropped silently and
						// not counted.
						if (lastDataTimecode < 0 || offset >= lastDataTimecode)
						{
							lastDataTimecode = offset;
							
							if (saveRecommended)
							{
								SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, offset);	
								packetHolder.setMetaDataPacket(metaDataPacket);	
								
								handleHolder(stream, packetHolder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure on one packet is logged and printed; the drop check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(338 / 74, "") + e.toString());
			e.printStackTrace();
		}

		// More than ten consecutive drops on either track clears the counters and calls
		// resetStream; for example, the eleventh late video packet in a row triggers it.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.toString(37 * 5, "") + getStreamPath(stream) + Base64.toString(561 / 82, "") + audioDropCount + "" + videoDropCount + Base64.toString(25 - -31, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	public void handleHolder(IMediaStream stream, SanJosePacketHolder packetHolder)
	{
		try
		{
			// A live holder is judged with the current queue length so the size caps can fire, and
			// is added to the queue if the result asks for it.
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, pendingHolders.size());
			if (result.queueHolder)
			{
				pendingHolders.add(packetHolder);
			}

			if (result.flushQueue)
			{
				// On a flush the queue is copied and cleared, then replayed in order with a length
				// of zero, so the size caps never fire during a replay.
				List<SanJosePacketHolder> currentHolders = new ArrayList<SanJosePacketHolder>();
				currentHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<SanJosePacketHolder> waitingHolders = new ArrayList<SanJosePacketHolder>();

				int iterationCount = 0;
				// Limits how many breaks a replay may hit, at ten times the starting queue length.
				int iterationMaxCount = currentHolders.size() * 10;	// a sane way to avoid a potential endless loop
				while (currentHolders.size() > 0)
				{
					SanJosePacketHolder pendingHolder = currentHolders.remove(0);
					HandlerHolderResult pendingResult = handleHolderInternal(pendingHolder, true, 0);
					// A holder queued again during the replay, such as a key frame that opens a
					// new break, is set aside.
					if (pendingResult.queueHolder)
					{
						waitingHolders.add(pendingHolder);
					}

					if (pendingResult.flushQueue)
					{
						// After a break, the set-aside holders go back to the front and are
						// retried; the next replayed holder then closes the old chunk. If nothing
						// is left to replay, the loop stops and the set-aside holders stay queued.
						if (currentHolders.size() <= 0)
							break;

						currentHolders.addAll(0, waitingHolders);
						waitingHolders.clear();

						if (++iterationCount > iterationMaxCount)
						{
							waitingHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.toString(769 / 160, "") + getStreamPath(stream) + JSON.regionMatches("", 25 * 9));
							break;
						}
					}
				}

				// Leftovers become the new pending queue, to be replayed at the next flush.
				pendingHolders.addAll(waitingHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(39 - -26, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * queueHolder means the holder is held back and not written; flushQueue means a chunk break or
	 * the end of the codec wait happened and the queue should be replayed.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Decides for one holder whether it is written to the current chunk now or held back, and
	 * whether a chunk break occurs. It also carries out the deferred end of the previous chunk and
	 * opens a new chunk when the first holder is written.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder packetHolder, boolean isFlushingQueue, int pendingHoldersSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long packetStartTime = packetHolder.getTimecode();
		long packetEndTime = packetStartTime + packetHolder.getDuration();
		int packetType = packetHolder.getType();
		int packetCodec = packetHolder.getCodec();
		long videoPTSOffset = 0;
		
		long packetPTS = packetHolder.getTimecode();
		
		if (packetType == 9 && packetHolder.getPacket() != null)
		{
			videoPTSOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}

		// For video, the PTS is the timecode plus the packet's composition offset; audio and data
		// get no offset.
		if (chunkBreakOnPTS)
			packetPTS += videoPTSOffset;

		// every packet seen before the codecs are settled is queued
		if (!codecWaitDone)
		{
			long packetWaitTime = 0;
			if (firstTimecode == -1)
			{
				firstTimecode = packetStartTime;
			}

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecWaitDone = true;
				
				result.queueHolder = true;
				result.flushQueue = true;
			}
			else if (pendingHoldersSize > maxSaveHolderSize)
			{
				codecWaitDone = true;
				
				result.queueHolder = true;
				result.flushQueue = true;
			}
			else
			{
				packetWaitTime = packetStartTime - firstTimecode;
				if (packetWaitTime > waitForCodecTime)
				{
					codecWaitDone = true;
					
					result.queueHolder = true;
					result.flushQueue = true;
				}
				else
				{
					result.queueHolder = true;
				}
			}

			return result;
		}

		// finish the chunk whose end was pending and reset the chunk state
		if (chunkEndPending)
		{
			// The previous chunk closes at this holder's start time, and the per-chunk state is
			// cleared so the codec info and metadata are written again into the new chunk.
			endChunk(packetStartTime);

			audioEndTimecode = -1;
			chunkBreakTimecode = -1;

			chunkStartTime = -1;
			chunkFirstPts = -1;
			chunkEndTime = -1;
			chunkBreakActive = false;
			pendingAudioCodecInfo = null;
			audioCodecInfoWritten = false;
			pendingVideoCodecInfo = null;
			videoCodecInfoWritten = false;
			metaDataWritten = false;
			keyCountInChunk = 0;
			chunkEndPending = false;
		}

		// the first packet after a chunk break starts the next chunk
		if (chunkStartTime == -1)
		{
			chunkStartTime = packetStartTime;
		}

		boolean breakChunk = false;

		// decide when to break the chunk
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean processFrame = false;

			if (packetType == 9)
			{
				if (chunkBreakActive)
				{
					// During a break, every video holder is held back; another key frame completes
					// the break at once.
					result.queueHolder = true;

					processFrame = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean forceChunkBreak = false;
					MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (mediaCodecInfoVideo != null)
					{
						if (pendingVideoCodecInfo != null)							
						{
							// A key frame whose codec info differs from the info chosen for this
							// chunk forces a break; the first non-null info in the chunk is kept.
							if (!pendingVideoCodecInfo.equals(mediaCodecInfoVideo))
							{
								forceChunkBreak = true;															
							}
						}
						
						if (pendingVideoCodecInfo == null)
							pendingVideoCodecInfo = mediaCodecInfoVideo;
					}
					
					if (resetPending)
					{
						forceChunkBreak = true;
						resetPending = false;						
					}
										
					keyCountInChunk++;
					if (chunkFirstPts < 0)
					{
						chunkFirstPts = packetPTS;
						// Example: a first key PTS of 23456 with target 10000 gives an end of (2 +
						// 1) * 10000 = 30000, so a key frame at PTS 30000 or later breaks, as does
						// a PTS below chunkStartTime.
						chunkEndTime = (packetPTS / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					if (forceChunkBreak || keyCountInChunk > maxChunkKeyCount || (packetPTS < chunkStartTime || packetPTS >= chunkEndTime))
					{									
						// The breaking key frame is held so that it opens the next chunk, while
						// audio keeps going into the current chunk until it reaches that time.
						chunkBreakTimecode = packetStartTime;
						chunkBreakActive = true;						
						result.queueHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				if (pendingAudioCodecInfo == null)
					pendingAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				audioEndTimecode = packetEndTime;
			}

			// Example: a break at 20000 completes when an audio holder ends at 20021; that holder
			// is held back, and earlier audio stays in the old chunk. If audio has already passed
			// the break time, the break completes on the key frame itself.
			if (chunkBreakActive && (pendingHoldersSize > maxSaveHolderSize || processFrame || audioEndTimecode >= chunkBreakTimecode))
			{
				breakChunk = true;

				if (packetType == 8)
					result.queueHolder = true;
			}
		}
		else if (videoCodecId != -1)
		{
			// With video only, a break completes on the key frame itself, which is held and
			// replayed into the next chunk.
			if (packetHolder.isKey())
			{
				boolean forceChunkBreak = false;
				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (mediaCodecInfoVideo != null)
				{
					if (pendingVideoCodecInfo != null)							
					{
						if (!pendingVideoCodecInfo.equals(mediaCodecInfoVideo))
						{
							forceChunkBreak = true;	
						}
					}
					
					if (pendingVideoCodecInfo == null)
						pendingVideoCodecInfo = mediaCodecInfoVideo;
				}
				
				if (resetPending)
				{
					forceChunkBreak = true;
					resetPending = false;
				}

				keyCountInChunk++;
				if (chunkFirstPts < 0)
				{
					chunkFirstPts = packetPTS;
					chunkEndTime = (packetPTS / chunkDurationTarget + 1) * chunkDurationTarget;
				}
				
				if (forceChunkBreak || keyCountInChunk > maxChunkKeyCount || (packetPTS < chunkStartTime || packetPTS >= chunkEndTime))
				{									
					chunkBreakTimecode = packetStartTime;
					chunkBreakActive = true;						
					breakChunk = true;
					result.queueHolder = true;
				}
			
			}
		}
		else
		{
			if(resetPending)
			{				
				breakChunk = true;
				resetPending = false;
			}	
			
			// Without a video codec, chunks are cut by time. Example: with chunkStartTime 0 and
			// target 10000, a holder ending at 10000 is still written to this chunk, and then the
			// break follows. An end before chunkStartTime also breaks.
			if (breakChunk || pendingHoldersSize > maxSaveHolderSize || (packetEndTime < chunkStartTime || (packetEndTime - chunkStartTime) >= chunkDurationTarget))
				breakChunk = true;
		}

		if (!result.queueHolder)
		{
			// A chunk is opened only when a holder is actually written, starting at
			// chunkStartTime.
			if (!chunkStarted)
			{		
				beginChunk(chunkStartTime);
				chunkStarted = true;
			}
			
			if(!metaDataWritten)
			{
				AMFPacket metaDataPacket = packetHolder.getMetaDataPacket();
				if(metaDataPacket != null)
				{									
					// Metadata is passed as a data holder carrying this holder's timecode.
					SanJosePacketHolder h = new SanJosePacketHolder(metaDataPacket, 18, -1, false, packetHolder.getTimecode());
					chunkWriter.setMetaData(h);
					metaDataWritten = true;
				}
				
			}

			if (packetHolder.getType() == 8)
			{
				if (pendingAudioCodecInfo == null)
					pendingAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}
			
			if (pendingAudioCodecInfo != null && !audioCodecInfoWritten)
			{									
				chunkWriter.setCodecInfoAudio(pendingAudioCodecInfo);
				audioCodecInfoWritten = true;
			}
			
			if (pendingVideoCodecInfo != null && !videoCodecInfoWritten)
			{									
				chunkWriter.setCodecInfoVideo(pendingVideoCodecInfo);
				videoCodecInfoWritten = true;
			}

			// The writer may decline a track; declined holders have still counted toward the chunk
			// timing decisions above.
			boolean packetize = true;
			
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						packetize = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						packetize = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						packetize = false;
					break;
			}			
			
			if (packetize)
				addHolderToChunk(packetHolder);				
		}


		if (breakChunk)
		{
			// The chunk is only marked to end, and closes when the next holder arrives; if nothing
			// was written yet, only the flush is requested.
			if (chunkStarted)
			{					
				chunkEndPending = true;
				chunkStarted = false;
			}
			result.flushQueue = true;
		}

		return result;
	}

	private final void beginChunk(long startChunkTime)
	{
		// Resetting the counters makes addHolderToChunk inject config packets again at the start
		// of each chunk.
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, startChunkTime);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}
	
	private final void endChunk(long endChunkTime)
	{
		chunkWriter.endChunk(endChunkTime);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}
	
	/**
	 * The first H.264 video holder and the first AAC audio holder of each chunk are preceded by a
	 * config packet rebuilt from the stored config bytes, so each chunk carries its own decoder
	 * configuration.
	 */
	private final void addHolderToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] data;
		SanJosePacketHolder h = null;
		int packetType = packetHolder.getType();

		if (chunkWriter != null)
		{
			long timecode = packetHolder.getTimecode();
			
			if (packetType == 9 && videoCountInChunk == 0 && packetHolder.getCodec() == 7)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (mediaCodecInfoVideo != null)
				{
					byte[] cd = mediaCodecInfoVideo.getCodecConfig();
					if (cd != null)
					{
						// add configuration packet
						data = new byte[cd.length + 5];
						// 0x17 carries codec 7 in its low nibble, and the second byte 0 marks a
						// config packet. Bytes 2 to 4 stay zero, and the config starts at byte 5,
						// the same offset handlePacketSorted reads it from.
						data[0] = 0x17;
						data[1] = 0x00;
						System.arraycopy(cd, 0, data, 5, cd.length);
						AMFPacket amfPacket = new AMFPacket(9, 0, data.length);
						amfPacket.setAbsTimecode(timecode);
						amfPacket.addData(data, 0, data.length);
						
						h = new SanJosePacketHolder(amfPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(h);						
					}
				}
			}

			if (packetType == 8 && audioCountInChunk == 0 && packetHolder.getCodec() == 10)
			{
				MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				if (mediaCodecInfoAudio != null)
				{
					byte[] cd = mediaCodecInfoAudio.getCodecConfig();
					if (cd != null)
					{
						// add configuration packet
						data = new byte[cd.length + 2];
						// 0xAF carries AAC codec id 10 in its high nibble, and the second byte 0
						// marks a config packet; the config starts at byte 2, as when it was
						// parsed.
						data[0] = (byte)0xAF;
						data[1] = 0x00;
						System.arraycopy(cd, 0, data, 2, cd.length);
						AMFPacket amfPacket = new AMFPacket(8, 0, data.length);
						amfPacket.setAbsTimecode(timecode);
						amfPacket.addData(data, 0, data.length);
						
						h = new SanJosePacketHolder(amfPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(h);						
					}
				}
			}

			chunkWriter.addToChunk(packetHolder);
		}
		
		// The counters advance even when no writer is set.
		if (packetType == 9)
		{
			videoCountInChunk++;
		}
		else if (packetType == 8)
		{
			audioCountInChunk++;
		}
		else
		{
			dataCountInChunk++;
		}
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Only read while the codec wait is still running.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() 
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for chunk end boundaries, so it must be non-zero.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) 
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() 
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) 
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any holder is written, because beginChunk and the metadata and codec info
	 * calls use the writer without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter writer)
	{
		chunkWriter = writer;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * Enables console output of the AAC timecode comparisons in handlePacketSorted.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}


	public int getMaxSaveHolderSize() 
	{
		return maxSaveHolderSize;
	}

	/**
	 * Caps both the codec wait and a pending chunk break, and is checked only against the live
	 * queue length.
	 */
	public void setMaxSaveHolderSize(int value) 
	{
		this.maxSaveHolderSize = value;
	}

	public int getMaxChunkKeyCount() 
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) 
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value routes packets through the sorter with this window; zero or less handles
	 * them directly.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Changes only the video break checks against chunkStartTime and chunkEndTime, not holder
	 * timecodes.
	 */
	public void setChunkBreakOnPTS(boolean value)
	{
		this.chunkBreakOnPTS = value;
	}
}
