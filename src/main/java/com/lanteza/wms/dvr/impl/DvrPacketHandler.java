/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into recorded
 * chunks that are handed to an IDvrPacketWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then drops unrecordable or out-of-order packets,
 * captures codec configuration, holds video back until the first key frame, and refines audio
 * timecodes from sample counts. It wraps packets in DvrPacketHolder objects, grouping audio
 * audioGroupCount at a time. handleHolder buffers holders in pendingHolders and replays them
 * through handleHolderInternal, which decides chunk boundaries and calls startChunk, addToChunk
 * and endChunk; a writer must be set with setChunkWriter before holders reach that stage.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	/**
	 * Static flag, shared by every instance, that gates the extra info logging in startStream,
	 * resetStream and the chunk start/end paths.
	 */
	private static boolean debugLog = false;

	/**
	 * Set by resetStream and consumed by the next key frame, or in audio-only mode by the next
	 * holder, which is then treated as a new codec so that the chunk is split there.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets before the first key frame are not turned into holders; it only
	 * starts true when video is recordable.
	 */
	private boolean awaitingVideoStart = true;
	/**
	 * Timecodes of the last accepted packet of each type, or -1 before any; a later packet with a
	 * smaller value counts as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Like the fields above, but only updated by media packets and never by codec configuration
	 * packets.
	 */
	private long lastAudioMediaTimecode = -1;
	private long lastVideoFrameTimecode = -1;
	
	/**
	 * Last decoded AAC configuration; its sample rate and per-frame sample count drive the AAC
	 * timecode refinement.
	 */
	private AACFrame aacFrameConfig = null;
	private int audioSampleRate = -1;
	/**
	 * Despite the name, this holds a running sample count at audioSampleRate, not a time.
	 */
	private long audioSampleTimecode = -1;

	private int mp3SampleRate = -1;
	/**
	 * Running MP3 sample count at mp3SampleRate, or -1 before the first decodable MP3 header.
	 */
	private long mp3SampleCount = -1;

	/**
	 * Group holder with no packet of its own that collects audio holders until it holds
	 * audioGroupCount of them; it survives resetState.
	 */
	private DvrPacketHolder pendingAudioGroup = null;
	
	/**
	 * Codec ids read from the stream's publish info, or -1 until they are known; each is set at
	 * most once.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once handleHolderInternal stops waiting for codec ids; resetState does not
	 * clear it.
	 */
	private boolean tracksDetermined = false;

	/**
	 * Timecode of the first non-data holder, used as the base for the waitForCodecTime limit.
	 */
	private long startTimecode = -1;
	
	/**
	 * Passed to the writer on every startChunk; it stays 1 unless the stream is audio-only with
	 * audio codec 2, 10 or 1, which give 2, 3 or 4.
	 */
	private int chunkErrorCode = 1;
	/**
	 * Holders deferred by handleHolderInternal, which means they are kept for a later replay
	 * instead of being written now.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	// Configuration settings
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of holder timecodes, counted from startTimecode, to wait for the codec ids
	 * before deciding the tracks anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Once the chunk has run longer than this, a key frame can start a chunk break.
	 */
	private int chunkDurationMinimum = 1500;	// 1.5 s
	/**
	 * Elapsed-time split length, used only when there is no valid video codec.
	 */
	private int chunkTargetDuration = 2000;		// 2 s
	/**
	 * Limit on the pending holder count, used both while waiting for codec ids and to force a
	 * split.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Compared with the packet's relative timecode; media packets above it are logged and dropped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * A chunk holding more key frames than this is split at the next key frame.
	 */
	private int maxChunkKeyCount = 50;
	
	/**
	 * When true, break decisions add the video composition time offset, so they use presentation
	 * time rather than decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * Reused buffers for decoding the MP3 frame header of every MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Codec info for the current chunk, plus flags that record whether it has been pushed to the
	 * writer; all four are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSet = false;
	
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSet = false;
	
	/**
	 * chunkAudioEndTimecode is the end (start plus duration) of the latest audio holder in the
	 * chunk; chunkBreakTimecode is the key frame time where a pending break was raised.
	 */
	private long chunkLastAudioTimecode = -1;
	private long chunkAudioEndTimecode = -1;
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	
	/**
	 * Timecode and UTC time of the first holder in the current chunk, or -1 until one arrives
	 * after a chunk ends.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	/**
	 * Key frames seen in the current chunk, compared with maxChunkKeyCount.
	 */
	private long keyFrameCount = 0;

	/**
	 * chunkStarted records that startChunk was called; chunkEndPending delays endChunk until the
	 * next holder is processed.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = "";
	/**
	 * Counts of consecutive out-of-order packets, and one-time warning flags, all reset by
	 * resetState.
	 */
	private int outOfOrderAudioCount = 0;
	private int outOfOrderVideoCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	/**
	 * Latest codec info decoded from config packets or from an MP3 header, attached to every
	 * holder built afterwards.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
	/**
	 * Video config packet seen while still waiting for the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;
	/**
	 * metaDataSent makes sendMetaData run once per reset; metaDataPacket is the stream's own
	 * metadata packet, which is preferred over the provider's.
	 */
	private boolean metaDataSent = false;
	private AMFPacket metaDataPacket = null;

	/**
	 * Capabilities set by initCapabilities; shouldIgnorePacket drops packet types that are not
	 * recordable.
	 */
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	
	/**
	 * Raw packet logging; a limit of 0 means there is no cap.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;

	private boolean debugTossedHolders = false;
	
	/**
	 * Sorting window passed to the sorter; 0 or less sends packets straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * awaitingVideoStart is recomputed here because it depends on the video capability just set.
	 */
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable)
	{
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;

		awaitingVideoStart = canRecordVideo();
	}
	
	/**
	 * Refreshes the name used in log lines, then clears the per-stream state through resetState.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", -39 - 46) + getStreamName() + "");
	}

	/**
	 * Same as startStream, but it also sets resetPending so the next key frame or holder forces a
	 * new chunk; codec ids, tracksDetermined and chunk state are left as they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);

		resetState();
		
		resetPending = true;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(53 * 3, "") + getStreamName() + "");
	}

	/**
	 * Clears only ordering, metadata and pending-holder state and replaces the sorter;
	 * pendingAudioGroup, the chunk fields and the MP3/AAC sample counters persist across resets.
	 */
	private final void resetState()
	{
		outOfOrderAudioCount = 0;
		outOfOrderVideoCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		lastAudioMediaTimecode = -1;
		lastVideoFrameTimecode = -1;

		awaitingVideoStart = canRecordVideo();
		
		metaDataSent = false;
		pendingHolders.clear();

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Writes one info line describing the packet, with a format chosen by packet type (video,
	 * audio, data or other).
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String logEntry = String.format(Base64.toString(53 * 9, ""), getStreamName());

		int type = packet.getType();
		if (type == 9)
		{
			boolean videoKey = FLVUtils.isVideoKeyFrame(packet);
			boolean videoCodec = FLVUtils.isVideoCodecConfig(packet);
			int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -65 - -12), logEntry, packet.getAbsTimecode(),
					videoKey ? JSON.regionMatches("", 37 + 39) : Base64.toString(892 / 159, ""), videoCodec ? Base64.toString(379 / 84, "") : Base64.toString(44 - 11, "!\"#$%"), codec, packet));
		}
		else if (type == 8)
		{
			boolean audioCodec = FLVUtils.isAudioCodecConfig(packet);
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass)
					.info(String.format(JSON.regionMatches("", 125 + 22), logEntry, packet.getAbsTimecode(), audioCodec ? JSON.regionMatches("", 23 * 9) : Base64.toString(206 / 40, "%&'()"), codec, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 90 + 52), logEntry, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(JSON.regionMatches("", -68 + 103), packet.getAbsTimecode(), logEntry, packet.getAbsTimecode(), packet));
		}
	}
	
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of 0 logs every packet; otherwise logging stops after the limit.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Add packet and check for any packets ready to process.
			long now = System.currentTimeMillis();
			// The packet is queued with the wall-clock arrival time; whatever the sorter returns
			// for this time and window is then processed in the returned order.
			packetSorter.addPacket(packet, now);
			List packets = packetSorter.getPackets(now, packetSortTime);
			if (packets.size() > 0)
			{
				for (DvrAMFPacket pkt : (List<DvrAMFPacket>) packets)
					handlePacketSorted(stream, pkt);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			if (!shouldIgnorePacket(packet, type))
			{
				long timecode = packet.getAbsTimecode();
				// 90 kHz clock derived from milliseconds, for example 1000 ms gives 90000; audio
				// may refine this value below.
				long timecode90K = timecode * 90;
				
				int size = packet.getSize();
				// Empty packets skip all handling, but the out-of-order reset check at the end
				// still runs.
				if (size > 0)
				{
					boolean isKeyFrame = false;
					boolean isCodecConfig = false;
					boolean doHandle = true;
					
					if (type == 18)
					{
						try
						{
							byte[] dataBuffer = packet.getData();
							
							if (dataBuffer != null && dataBuffer.length > 0)
							{
								// A leading zero byte is skipped before the data is decoded as an
								// AMF list.
								int n = 0;
								if (dataBuffer[0] == 0)
									n++;
	
								AMFDataList amfList = new AMFDataList(dataBuffer, n, dataBuffer.length - n);
								if (amfList.size() > 1)
								{
									AMFData packetType = amfList.get(0);
									if (packetType.getType() == AMFData.DATA_TYPE_STRING)
									{
										String cmdType = amfList.getString(0);
										// When the first string equals a fixed value it is
										// removed, and the test below then looks at the new first
										// element.
										if (cmdType.equals(JSON.regionMatches("", 34 - 20)))
											amfList.remove(0);
										
										if (amfList.size() > 1)
										{
											packetType = amfList.get(0);
											if (packetType.getType() == AMFData.DATA_TYPE_STRING && amfList.getString(0).equalsIgnoreCase(Base64.toString(15 + 34, "")))
											{
												// Kept so that sendMetaData prefers it; the packet
												// still continues below and is recorded as a normal
												// data holder.
												this.metaDataPacket = packet;
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							// Parse failures are only logged, and the packet is still handled as
							// data.
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 102 - 5) + getStreamName()
									+ JSON.regionMatches("", 29 * 51) + e.toString());
						}
					}
					
					// Codec ids are read from the publish info on every packet until tracks are
					// determined, and only for recordable tracks.
					if (!tracksDetermined)
					{
						if (videoCodecId == -1 && canRecordVideo())
						{
							int codecId = stream.getPublishVideoCodecId();
							if (codecId != -1)
							{
								videoCodecId = codecId;
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 39 * 51) + getStreamName() + Base64.toString(332 / 64, "")
										+ FLVUtils.videoCodecToString(videoCodecId) + JSON.regionMatches("", 56 - -3) + isValidVideoCodec(videoCodecId));
							}
						}
						
						if (audioCodecId == -1 && canRecordAudio())
						{
							int codecId = stream.getPublishAudioCodecId();
							if (codecId != -1)
							{
								audioCodecId = codecId;
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(1 - 54, "") + getStreamName() + Base64.toString(28 + 69, "")
										+ FLVUtils.audioCodecToString(audioCodecId) + Base64.toString(86 + 126, "") + isValidAudioCodec(audioCodecId));
							}
						}
					}
					
					int codec = -1;
					
					if (type == 9)
					{
						isCodecConfig = FLVUtils.isVideoCodecConfig(packet); 
						isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

						codec = FLVUtils.getVideoCodec(packet.getFirstByte());

						if (isCodecConfig)
						{
							if (codec == 7) // h264
							{
								// In an FLV video tag the AVC configuration starts after 5 bytes
								// (flags, packet type, 3-byte composition offset); those remaining
								// bytes become the codec config.
								H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (configInfo != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoConfigInfo = new MediaCodecInfoVideo();
									videoConfigInfo.setCodecId(7);
									videoConfigInfo.setVideoLevel(configInfo.levelIDC);
									videoConfigInfo.setVideoProfile(configInfo.profileIDC);
									videoConfigInfo.setVideoWidth(configInfo.width);
									videoConfigInfo.setVideoHeight(configInfo.height);
									videoConfigInfo.setDisplayWidth(configInfo.displayWidth);
									videoConfigInfo.setDisplayHeight(configInfo.displayHeight);
									videoConfigInfo.setFrameRate(configInfo.frameRate);
									videoConfigInfo.setCodecConfig(codecConfig);
								}
							}
						}
						
						// Frames before the first key frame are skipped, and a config packet seen
						// then is remembered in videoConfigPacket.
						if (awaitingVideoStart)
						{
							if (isKeyFrame)
								awaitingVideoStart = false;
							else
							{
								doHandle = false;
								if (isCodecConfig)
									videoConfigPacket = packet;
							}
						}
					}
					else if (type == 8)
					{
						isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
						codec = FLVUtils.getAudioCodec(packet.getFirstByte());
						if (isCodecConfig)
						{
							if (codec == 10)
							{
								// AAC config follows the flags byte and the AAC packet type byte,
								// and at least 2 config bytes are needed to decode it.
								aacFrameConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacFrameConfig != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
									
									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(10);
									audioConfigInfo.setAudioObjectType(aacFrameConfig.getProfileObjectType());
									audioConfigInfo.setAudioSamplesPerFrame(aacFrameConfig.getSampleCount());
									audioConfigInfo.setAudioChannels(aacFrameConfig.getChannels());
									audioConfigInfo.setAudioSampleFrequency(aacFrameConfig.getSampleRate());
									audioConfigInfo.setCodecConfig(codecConfig);
								}
							}
						}
						else
						{
							// For MP3, which has no config packet, codec info is built from the
							// first decodable frame header, bytes 1 to 4 after the flags byte, but
							// only while no audio codec info exists.
							if (codec == 2 && audioConfigInfo == null && packet.getSize() >= 5)
							{
								byte[] headerBytes = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
								
								int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									
									// Mode 3 (single channel) gives mono; every other mode gives 2
									// channels.
									int channels = 2;
									switch (mp3HeaderData.h_mode)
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

									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(2);
									audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioConfigInfo.setAudioChannels(channels);
									audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									audioConfigInfo.setCodecConfig(headerBytes);
								}
							}
						}
					}
					else if (type != 18)
					{
						doHandle = false;
					}
					
					if (doHandle)
					{
						if (type == 9)
						{
							// A backward video packet is dropped and counted; the warning is
							// logged only once per reset.
							if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
							{
								if (warnVideoOutOfOrder)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(-40 - 45, "") + getStreamName()
											+ JSON.regionMatches("", 405 / 69) + timecode + "" + lastVideoTimecode);
									warnVideoOutOfOrder = false;
								}
								
								outOfOrderVideoCount++;
							}
							else if (!isCodecConfig && (packet.getTimecode() > packetDurationMaximum))
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 5 * 33) + getStreamName() + Base64.toString(33 * 63, "") + packet);
							}
							else
							{
								lastVideoTimecode = timecode;
								if (!isCodecConfig)
									lastVideoFrameTimecode = timecode;
								
								outOfOrderVideoCount = 0;
								
								if (doHandle)
								{
									// Metadata goes out once, before the first media holder after
									// a reset.
									sendMetaData(stream, timecode);

									// Video config packets never become holders; their decoded
									// info reaches the writer through videoConfigInfo on later
									// frames.
									if (!isCodecConfig)
									{
										DvrPacketHolder holder = new DvrPacketHolder(packet, 9, codec, isCodecConfig, timecode, timecode90K);
										holder.setUtcTimecode(packet.getUtcTime());
										holder.setKey(isKeyFrame);
										holder.setCodecInfo(videoConfigInfo);
										handleHolder(holder);
									}
								}
							}
						}
						else if (type == 8)
						{
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								// Count out-of-order packets; too many of them reset the stream.
								if (warnAudioOutOfOrder)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(
											JSON.regionMatches("", 9 * 23) + getStreamName() + Base64.toString(291 / 66, "") + timecode + Base64.toString(27 + 18, "") + lastAudioTimecode);
									warnAudioOutOfOrder = false;
								}
								
								outOfOrderAudioCount++;
							}
							else if (!isCodecConfig && (packet.getTimecode() > packetDurationMaximum))
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 4 - 22) + getStreamName() + JSON.regionMatches("", 102 - 28) + packet);
							}
							else
							{
								lastAudioTimecode = timecode;
								if (!isCodecConfig)
									lastAudioMediaTimecode = timecode;
								
								outOfOrderAudioCount = 0;
								
								// MP3 timing is recomputed from the frame header of every packet;
								// here config and media packets are treated alike.
								if (size >= 5 && codec == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
										
										int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sample_rate = MP3BufferedDecoder.frequency(mp3HeaderData);
										
										// If the mp3 sample rate is unchanged, derive the 90 kHz timecode from the sample count
										if (mp3SampleRate != -1 && (mp3SampleRate == sample_rate))
										{
											// Example: 44100 Hz, count 441000 and 1152 samples per
											// frame give 442152 samples, so audioTime = 10026 ms;
											// if the packet is within 1 ms, timecode90K =
											// round(442152*90000/44100) = 902351, instead of the
											// 902340 that 10026*90 gives.
											long samples = mp3SampleCount + samples_per_frame;
											long audioTime = Math.round((samples * 1000) / (double) mp3SampleRate);
											int delta = (int) Math.abs(audioTime - timecode);
											if (debugMP3Timecodes)
												System.out.println(Base64.toString(54 - 58, "") + delta + Base64.toString(51 + 102, "") + audioTime + "" + timecode + "" + mp3SampleRate);
											
											if (delta <= 1)
											{
												timecode90K = Math.round(((samples * 90000L) / (double) mp3SampleRate));
												mp3SampleCount = samples;
											}
											else
											{
												// The drift is too large, so the count is resynced
												// from the packet's millisecond timecode and the
												// plain 90 kHz value is kept.
												mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
												if (debugMP3Timecodes)
													System.out.println(Base64.toString(99 - 59, "") + mp3SampleCount);
											}
										}
										else
										{
											// First MP3 header, or a sample rate change, so the
											// count is seeded from the packet timecode.
											mp3SampleRate = sample_rate;
											mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
										}
									}
								}
								else if (!isCodecConfig && codec == 10 && aacFrameConfig != null)
								{
									// Same scheme for AAC media packets: seed the count on the
									// first packet or a rate change, otherwise advance it by one
									// frame.
									if (audioSampleRate == -1 || (audioSampleRate != aacFrameConfig.getSampleRate()))
									{
										audioSampleRate = aacFrameConfig.getSampleRate();
										audioSampleTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
									}
									else
									{
										// Example: 48000 Hz, count 48000 and 1024 samples give
										// 49024, so audioTime = 1021 ms; a packet at 1021 or 1022
										// ms gets timecode90K = 49024*90000/48000 = 91920.
										long samples = audioSampleTimecode + aacFrameConfig.getSampleCount();
										long audioTime = Math.round((samples * 1000) / (double) audioSampleRate);
										int delta = (int) Math.abs(audioTime - timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.toString(-13 - -34, "") + delta + JSON.regionMatches("", 43 * 43) + audioTime + "" + timecode + "" + audioSampleRate);
										
										if (delta <= 1)
										{
											timecode90K = Math.round(((samples * 90000L) / (double) audioSampleRate));
											audioSampleTimecode = samples;
										}
										else
										{
											audioSampleTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
											if (debugAACTimecodes)
												System.out.println(JSON.regionMatches("", 51 * 23) + audioSampleTimecode);
										}
									}
								}

								if (doHandle)
								{
									sendMetaData(stream, timecode);

									// The group takes its timecode, 90 kHz value, codec info and
									// UTC time from its first audio packet.
									if (pendingAudioGroup == null)
									{
										pendingAudioGroup = new DvrPacketHolder(null, 8, codec, false, timecode, timecode90K);									
										pendingAudioGroup.setCodecInfo(audioConfigInfo);
										pendingAudioGroup.setUtcTimecode(packet.getUtcTime());
									}
									
									DvrPacketHolder holder = new DvrPacketHolder(packet, 8, codec, isCodecConfig, timecode, timecode90K);
									holder.setCodecInfo(audioConfigInfo);
									holder.setUtcTimecode(packet.getUtcTime());
									
									// Audio config holders are built but never added to the group,
									// so they never reach the writer.
									if (!isCodecConfig)
										pendingAudioGroup.addHolder(holder);

									// Hand off the group once it holds audioGroupCount packets.
									if (pendingAudioGroup.getPacketCount() >= audioGroupCount)
									{
										handleHolder(pendingAudioGroup);
										pendingAudioGroup = null;
									}
								}
							}
						}
						else if (type == 18)
						{
							// Data packets that go backward are dropped silently and are not
							// counted toward the reset.
							if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
							{
								lastDataTimecode = timecode;
								sendMetaData(stream, timecode);

								// For data packets isCodecConfig and isKeyFrame are still false,
								// so every data packet that gets here becomes a holder.
								if (doHandle && !isCodecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode90K);
									holder.setKey(isKeyFrame);
									holder.setUtcTimecode(packet.getUtcTime());
									
									handleHolder(holder);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, and the reset check below still runs.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 53 * 37) + getStreamName() + Base64.toString(51 * 13, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive out-of-order packets of one kind reset the stream; accepting an
		// in-order packet zeroes its counter.
		if (outOfOrderAudioCount > 10 || outOfOrderVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 16 + 27) + getStreamName() + Base64.toString(366 / 103, "")
					+ outOfOrderAudioCount + "" + outOfOrderVideoCount + JSON.regionMatches("", 57 - 44));
			
			outOfOrderAudioCount = 0;
			outOfOrderVideoCount = 0;
			
			resetStream(stream);
		}
	}

	/**
	 * Only checks capabilities; types outside 8, 9 and 18 pass here and are dropped later in
	 * handlePacketSorted.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
				return true;
		}
		else if (type == 9)
		{
			if (!canRecordVideo())
				return true;
		}
		else if (type == 18)
		{
			if (!canRecordData())
				return true;
		}
		
		return false;
	}

	/**
	 * The flag is set even when no packet was found, so the provider is asked at most once per
	 * reset.
	 */
	private final void sendMetaData(IMediaStream stream, long timecode)
	{
		if (!metaDataSent)
		{
			AMFPacket activeMetaPacket = null;
			if (metaDataPacket != null)
				activeMetaPacket = metaDataPacket;
			else
				activeMetaPacket = getMetaDataPacket(stream, timecode);

			if (activeMetaPacket != null)
				sendOnMetadata(timecode, activeMetaPacket);
			
			metaDataSent = true;
		}
	}
	
	/**
	 * Asks the stream's metadata provider to fill a list for this timecode and uses its first
	 * packet, if any.
	 */
	private final AMFPacket getMetaDataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
		if (metaProvider != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			metaProvider.onStreamStart(packets, timecode);
			
			// Get current meta 
			if (packets.size() > 0)
				return packets.get(0);
		}
		
		return null;
	}
	
	/**
	 * A holder that handleHolderInternal defers is appended to pendingHolders. When a flush is
	 * requested, the whole pending list is replayed with a pending size of 0. Holders deferred
	 * again collect in tempList, and a flush with holders still left puts tempList back in front
	 * for another pass. After ten passes per original holder, the holders still in the local list
	 * are dropped. Whatever tempList holds at the end becomes the new pending list.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			// Add the packet to either the current list or pending list.
			HandlerHolderResult result = handleHolderInternal(packetHolder, pendingHolders.size());
			if (result.accepted)
				pendingHolders.add(packetHolder);
			
			// If we have a current list, process it.
			// Since processing a packet may decide it belongs on another list, we'll
			// loop until the new pending list is empty, or we've tried to process
			// all current packets.
			if (result.flush)
			{
				List<DvrPacketHolder> currentList = new ArrayList<DvrPacketHolder>();
				currentList.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<DvrPacketHolder> tempList = new ArrayList<DvrPacketHolder>();
				
				int tries = 0;
				// For example, 30 pending holders allow up to 300 requeue passes before giving up.
				int maxTries = currentList.size() * 10;
				while (currentList.size() > 0)
				{
					DvrPacketHolder holder = currentList.remove(0);
					
					// Try to process the packet. It might get reassigned
					// if it can't be added right now.
					result = handleHolderInternal(holder, 0);
					if (result.accepted)
						tempList.add(holder);
					
					if (result.flush)
					{
						// If there's anything left, requeue it up and 
						// try to process it again.
						if (currentList.size() > 0)
						{
							// Add the temp list back into the current list
							// and process the packets.
							currentList.addAll(0, tempList);
							tempList.clear();

							// Keep trying again for a bit and if we can't
							// move forward we'll have to toss the packets.
							if (++tries <= maxTries)
								continue;
							
							tempList.clear();
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 58 - 39) + getStreamName() + JSON.regionMatches("", 35 * 3));

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(Base64.toString(37 - 3, "") + getStreamName() + Base64.toString(1298 / 204, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder);
								logger.warn(JSON.regionMatches("", 645 / 171));
								for (DvrPacketHolder ph : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", ph);
							}
						}
						
						break;
					}
				}
				
				pendingHolders.addAll(tempList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 9 - 61) + getStreamName() + JSON.regionMatches("", 59 * 33) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int codec)
	{
		return (codec == 7);
	}

	public boolean isValidAudioCodec(int codec)
	{
		return (codec == 10 || codec == 2);
	}
	
    /**
     * accepted means the holder was deferred and must be kept for a later replay, not that it was
     * written; flush asks the caller to replay the pending holders.
     */
    class HandlerHolderResult
    {
		boolean accepted = false;
		boolean flush = false;
		
		@Override
		public String toString()
		{
			return Base64.toString(85 - 58, "") + accepted + JSON.regionMatches("", 62 + 115) + flush;
		};
    }

	/**
	 * Returns a result whose accepted flag is false when the holder was written to the chunk, or
	 * dropped for an invalid codec, and true when it must wait. It first waits for codec ids, then
	 * applies per-mode split rules: key-frame breaks gated by audio when both codecs are valid,
	 * key-frame splits when only video is valid, and elapsed-time splits otherwise. A split marks
	 * the chunk end, which runs before the next holder.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		long fullTimecode = packetHolder.getPacketTimecode();
		int type = packetHolder.getType();
		int codec = packetHolder.getCodec();
		long cto = 0;
		
		if (type == 9 && packetHolder.getPacket() != null)
		{
			cto = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		
		if (chunkBreakOnPTS)
		{
			// Example: decode time 4000 with a composition offset of 80 gives 4080 for the
			// duration checks.
			fullTimecode += cto;
		}
		
		// For an audio group the duration covers the group, so this is where its last packet ends.
		long endTimecode = timecode + packetHolder.getDuration();

		// Until tracks are determined every holder is deferred; data holders are always deferred,
		// and media holders are deferred until codec ids exist for every recordable track.
		if (!tracksDetermined)
		{
			boolean determineTracks = false;
			if (type == 18)
			{
				determineTracks = true;
				result.accepted = true;
			}
			else
			{
				if (startTimecode == -1)
					startTimecode = timecode;
				
				if ((canRecordAudio() && canRecordVideo() && (videoCodecId != -1 && audioCodecId != -1)) || (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					// Every recordable track has a codec id.
					tracksDetermined = true;
					determineTracks = true;
					
					result.accepted = true;
					result.flush = true;
				}
				else
				{
					// Example: first holder at 1000 and waitForCodecTime 8000; a holder at 9001 is
					// 8001 ms past the start, so tracks are settled and the pending list is
					// flushed.
					if ((pendingHolderSize <= maxSaveHolderSize) && (timecode - startTimecode) <= waitForCodecTime)
					{
						result.accepted = true;
					}
					else
					{
						// If we've reached max holds or waited long enough, determine the handling.
						tracksDetermined = true;
						determineTracks = true;
						
						result.accepted = true;
						result.flush = true;
					}
				}
			}

			// Determine the handling state.
			if (determineTracks)
			{
				// When there is no usable video, the audio codec picks the chunk error code; this
				// consults the writer, so a writer must already be set.
				if (tracksDetermined)
				{
					// Without recordable video, set the chunk error code for the audio codec.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 3;
						return result;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 4;
						return result;
					}

				}
			}
					
			// Even the holder that settled the tracks is deferred, so the flush replays it
			// together with the holders saved before it.
			if (result.accepted)
				return result;
		}
		
		// Determine if the packet is one we can process in the chunk
		if (type == 9)
		{
			// A default result (not accepted, no flush) means the holder is neither written nor
			// kept.
			if (!isValidVideoCodec(codec))
				return result;
			else if (chunkErrorCode == 2)
			{
				logger.warn(String.format(Base64.toString(45 * 27, ""), JSON.regionMatches("", 787 / 197), getStreamName()));
				return result;
			}
		}
		else if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		
		// The chunk end raised by a split is applied here, on the next holder, before that holder
		// is placed; then all per-chunk state is cleared.
		if (chunkEndPending)
		{
			if (debugLog)
			{
				logger.info(String.format(JSON.regionMatches("", 529 / 100), JSON.regionMatches("", 15 - -47),
						getStreamName(), timecode, chunkLastAudioTimecode));
			}
			
			// The second argument, which endChunk names utcTimecode, receives the last audio end
			// timecode.
			endChunk(timecode, chunkAudioEndTimecode);
			
			chunkLastAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSet = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSet = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		// The first holder after a chunk end sets the new chunk's start times.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;
		
		boolean canSplit = false;
		boolean isDasReady = false;
		
		// A key frame other than the chunk's first raises a break at its timecode when the codec
		// changed, the key count is exceeded, time went backward, or the chunk outran
		// chunkDurationMinimum. From then on video holders are deferred. Audio is still written
		// until an audio holder ends past the break; that holder is deferred and the chunk splits.
		// A deferred key frame or too many pending holders split it too.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// We have audio and video codecs to work with.
			if (type == 9)
			{
				if (chunkBreakPending)
				{
					result.accepted = true;
					// While a break is pending, a deferred key frame makes the split happen at
					// once.
					isDasReady = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					MediaCodecInfoVideo codecInfo = null;
					boolean isNewCodec = false;

					codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							isNewCodec = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}

					if (resetPending)
					{
						isNewCodec = true;
						resetPending = false;
					}
					
					keyFrameCount += 1;
					
					// The first key frame of a chunk never breaks it, so each chunk keeps at least
					// its opening key frame.
					if (keyFrameCount > 1)
					{
						if (isNewCodec
								|| (keyFrameCount > maxChunkKeyCount)
								|| (timecode < chunkStartTimecode)
								|| ((fullTimecode - chunkStartTimecode) > chunkDurationMinimum))
						{
							// Wait for the next audio packet to process.
							chunkBreakTimecode = timecode;
							chunkBreakPending = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				
				chunkAudioEndTimecode = endTimecode;
				chunkLastAudioTimecode = timecode;
			}

			// If a break is pending and the audio has passed the break timecode,
			// too many holders are pending, or a key frame arrives, split the chunk.
			if (chunkBreakPending
					&& (chunkAudioEndTimecode > chunkBreakTimecode || pendingHolderSize > maxSaveHolderSize || isDasReady))
			{
				canSplit = true;
				
				if (type == 8)
					result.accepted = true;
			}
		}
		else
		{
			// Video-only mode splits on the qualifying key frame itself, with no audio gate; after
			// the replay that key frame is written as the first frame of the next chunk.
			if (isValidVideoCodec(videoCodecId))
			{
				// We only have a video codec so split the chunk on key frames.
				if (packetHolder.isKey())
				{
					boolean isNewCodec = false;
					MediaCodecInfoVideo codecInfo = null;
					codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							isNewCodec = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}

					if (resetPending)
					{
						isNewCodec = true;
						resetPending = false;
					}
					
					keyFrameCount += 1;
					
					if (isNewCodec
							|| (pendingHolderSize > maxSaveHolderSize)
							|| (keyFrameCount > maxChunkKeyCount)
							|| (timecode < chunkStartTimecode)
							|| exceedsChunkDuration(fullTimecode))
					{
						// Split the chunk on this key frame.
						canSplit = true;
						chunkBreakTimecode = timecode;
						chunkBreakPending = true;
						result.accepted = true;
					}
				}
			}
			else
			{
				boolean isNewCodec = false;
				if (resetPending)
				{
					isNewCodec = true;
					resetPending = false;
				}
				
				// If we're not breaking on video frames, just split the chunks on elapsed time.
				if (isNewCodec || (pendingHolderSize > maxSaveHolderSize) || (timecode < chunkStartTimecode) || exceedsTargetDuration(timecode))
				{
					canSplit = true;
					result.accepted = true;
				}
			}
		}
		
		// If we're starting a new chunk do it now.
		if (!result.accepted)
		{
			if (!chunkStarted)
			{
				if (debugLog)
				{
					logger.info(Base64.toString(68 + 45, "") + getStreamName() + JSON.regionMatches("", 848 / 125)
							+ chunkStartTimecode + JSON.regionMatches("", 113 + 55) + chunkStartUtcTimecode);
				}
				
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStarted = true;
			}
			
			if (packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSet)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSet = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSet)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSet = true;
			}
			
			boolean canAdd = true;
			
			// The writer's own capabilities can still refuse a type; refused holders are dropped
			// rather than deferred.
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						canAdd = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						canAdd = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						canAdd = false;
					break;
			}
			
			if (canAdd)
				addToChunk(packetHolder);
		}

		// Stop the current chunk
		if (canSplit)
		{
			// If the chunk was started, end it now.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			// Ask the caller to flush the pending holders.
			result.flush = true;
		}
		
		return result;
	}
	
	private final boolean exceedsChunkDuration(long timecode)
	{
		// Measured from the chunk start; handleHolderInternal passes the presentation-adjusted
		// timecode when chunkBreakOnPTS is set.
		return (timecode - chunkStartTimecode) > chunkDurationMinimum;
	}

	private final boolean exceedsTargetDuration(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkTargetDuration;
	}
	
	private final void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metaDataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}
	
	private final void startChunk(long timecode, long utcTimecode)
	{
		// Every chunk start carries the current error code and both codec ids.
		chunkWriter.startChunk(chunkErrorCode, videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}
	
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}
	
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 means raw logging has no cap.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
    public boolean canRecordAudio()
    {
    	return audioRecordable;
    }
    
    public boolean canRecordVideo()
    {
    	return videoRecordable;
    }
    
    public boolean canRecordData()
    {
    	return dataRecordable;
    }
    
    public int getPacketSortTime()
    {
    	return packetSortTime;
    }
    
    /**
     * A value of 0 or less turns sorting off.
     */
    public void setPacketSortTime(int packetSortTime)
    {
    	this.packetSortTime = packetSortTime;
    }
    
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}
	
	public void setChunkBreakOnPTS(boolean on)
	{
		chunkBreakOnPTS = on;
	}

    private final String buildStreamName(IMediaStream stream)
    {
    	String streamName = "";
    	
    	try
    	{
    		// Joins the application name, the instance name and the stream name; any failure along
    		// the chain, such as a missing link, leaves the name empty.
    		streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    	}
    	catch (Exception e)
    	{
    		streamName = "";
    	}
    	
    	return streamName;
    }
    
    private final String getStreamName()
    {
    	return streamName != null ? streamName : "";
    }	
}
