/*
 * Cuts a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into chunks written
 * through an ICupertinoChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then drops empty or out-of-order
 * packets, parses codec configuration, computes a 90 kHz timecode and wraps each packet in a
 * CupertinoPacketHolder, grouping audio. handleHolder runs each holder through
 * handleHolderInternal. That method saves holders in pendingHolders while codecs are unknown or a
 * chunk break is in progress, and asks for the saved list to be replayed. setChunkWriter must be
 * called before packets arrive, since the chunk logic calls the writer without a null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;	
	
	/**
	 * Set by resetStream; the next key frame (or the next holder, when there is no valid video
	 * codec) treats it as a codec change, forcing a chunk break, and clears it.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * While true, non-key video packets are not passed on; the first key frame clears it.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track, -1 meaning none yet; a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Last decoded AAC config; its sample rate and per-frame sample count drive AAC timecode
	 * smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running sample positions per audio codec, used to derive sample-accurate 90 kHz timecodes;
	 * -1 rates mean no frame has been seen yet.
	 */
	private long aacSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present, then is passed on as one
	 * holder.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * Codec ids reported by the published stream, -1 while unknown.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * First codec id read from a packet's first byte, used by startChunk when the published id is
	 * still -1.
	 */
	private int fallbackVideoCodec = -1;
	private int fallbackAudioCodec = -1;
	
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while resolving codecs; waitForCodecTime is
	 * measured from it.
	 */
	private long firstTimecode = -1;
	/**
	 * 1 is the mixed mode; 2, 3 and 4 select audio-only chunking for MP3, AAC and AC3.
	 */
	private int chunkMode = 1;
	/**
	 * Holders saved for replay, either while codecs are being resolved or while a chunk break
	 * waits for audio to catch up.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	private int audioGroupCount = 3;
	/**
	 * Longest span in ms to wait for codec details before resolving anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in ms; key-frame break windows end on multiples of it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Pending-list size beyond which codec waiting stops and a started chunk break is ended.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, break checks add the packet's video timecode offset to the timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window in ms; 0 or less processes packets in arrival order.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * End timecode of the latest audio holder, compared with nextChunkTimecode to finish a break.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Timecode of the key frame that started the current chunk break.
	 */
	private long nextChunkTimecode = -1;
	private boolean chunkBreakStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Window opened by the first key frame of a chunk; a key frame at or past keyFrameWindowEnd
	 * triggers a break.
	 */
	private long keyFrameWindowStart = -1;
	private long keyFrameWindowEnd = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkStarted means the writer has an open chunk; chunkPendingEnd defers the writer's
	 * endChunk until the next valid holder, whose timecode becomes the chunk end.
	 */
	private boolean chunkStarted = false;
	private boolean chunkPendingEnd = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Video config received before the first key frame, replayed just ahead of that key frame.
	 */
	private AMFPacket pendingVideoPacket = null;
	private boolean unusedFlag = true;
	private String streamKey = null;
	/**
	 * Consecutive drop counts per track; the warned flags are true while a warning may still be
	 * logged.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	private boolean assumeStreamHasVideo = false;

	/**
	 * keepPending asks the caller to save the holder for replay; flushPending asks it to replay
	 * the saved holders now.
	 */
	class HandlerHolderResult
	{
		boolean keepPending = false;
		boolean flushPending = false;
	}
	
	/**
	 * Clears drop and timecode state and logs the stream name; unlike resetStream it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLogger logger = WMSLoggerFactory.getLogger(CupertinoPacketHandler.class);
		logger.info(Base64.toString(83 - 42, "")+getStreamName(stream)+"");
	}
	
	/**
	 * Called after too many consecutive drops: clears the last timecodes so the next packets are
	 * accepted again, requires a new key frame, and forces a chunk break.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		forceChunkBreak = true;

		packetSorter = new LiveReceiverPacketSorter();		
	}	
	
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	

	/**
	 * Joins the application name, instance name and stream name into one string used in log
	 * messages and as streamKey.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		String streamName = stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		return streamName;
	}
	
	
	/**
	 * With sorting on, each packet is added to the sorter stamped with wall-clock time, and
	 * whatever the sorter releases for that time and packetSortTime is processed in the returned
	 * order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);		
		}
		else
		{
			long currTS = System.currentTimeMillis();
			packetSorter.addPacket(packet, currTS);
			List<AMFPacket> buffSorted = packetSorter.getPackets(currTS, packetSortTime);
			if (buffSorted.size() > 0)
			{
				for(AMFPacket packet2 : buffSorted)
				{
					handlePacketSorted(stream, packet2);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Kept so that handleHolderInternal, which has no stream argument, can name the stream in
		// its warnings.
		streamKey = getStreamName(stream);
		
		if (true)
		{
			handlePacket(stream, packet, false);
		}
	}	
	
	/**
	 * Per-packet stage: validates order, parses codec details and timecodes, and builds holders;
	 * exceptions are logged and the drop check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isOnFlush)
	{
		try
		{
			long currTimecode = packet.getAbsTimecode();

			int currType = packet.getType();
			
			int currSize = packet.getSize();
			
			// Packets of size 0 or less are skipped without touching timecodes or drop counts.
			if (currSize <= 0)
			{
				// don't handle empty packets
			}
			else
			{
				boolean isConfig = false;
				boolean isKeyFrame = false;
				
				int videoCodec = -1;
				int audioCodec = -1;
		
				boolean doHandleHolder = true;
		
				// Until codecs are resolved, the published codec ids are polled on every packet
				// until each becomes known.
				if (codecsResolved == false)
				{
					if (videoCodecId == -1)
					{
						int vCodecId = stream.getPublishVideoCodecId();
						if (vCodecId != -1)
						{
							videoCodecId = vCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(-7 - -15, "")+getStreamName(stream)+JSON.regionMatches("", 1543 / 237)+FLVUtils.videoCodecToString(vCodecId)+Base64.toString(45 * 3, "")+isValidVideoCodec(vCodecId));
						}
					}
		
					if (audioCodecId == -1)
					{
						int aCodecId = stream.getPublishAudioCodecId();
						if (aCodecId != -1)
						{
							audioCodecId = aCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 390 / 86)+getStreamName(stream)+JSON.regionMatches("", 47 * 59)+FLVUtils.audioCodecToString(aCodecId)+Base64.toString(1093 / 220, "")+isValidAudioCodec(aCodecId));
						}
					}
				}
		
				if (currType == 9)
				{
					// Video
					isConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					
					// Codec read from the packet's first byte; the first valid one is kept as a
					// fallback for startChunk.
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (fallbackVideoCodec == -1)
					{
						if (videoCodec != -1)
							fallbackVideoCodec = videoCodec;
					}
					
					// Parse the AVC decoder configuration
					if (isConfig)
					{
						// Only codec 7 configs are parsed: the AVCC is decoded from offset 5, and
						// the bytes from offset 5 onward are copied as the codec config. A packet
						// of 5 bytes or less is not decoded.
						switch (videoCodecId)
						{
							case 7:
								H264CodecConfigInfo configInfo = null;
								if (packet.getSize() > 5)
									configInfo = H264Utils.decodeAVCC(packet.getData(), 5);

								if (configInfo != null)
								{
									byte[] codecConfig = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
				
									parsedVideoCodecInfo = new MediaCodecInfoVideo();
									parsedVideoCodecInfo.setCodecId(7);
									
									parsedVideoCodecInfo.setVideoLevel(configInfo.levelIDC);
									parsedVideoCodecInfo.setVideoProfile(configInfo.profileIDC);
									parsedVideoCodecInfo.setVideoWidth(configInfo.width);
									parsedVideoCodecInfo.setVideoHeight(configInfo.height);
									parsedVideoCodecInfo.setDisplayWidth(configInfo.displayWidth);
									parsedVideoCodecInfo.setDisplayHeight(configInfo.displayHeight);
									parsedVideoCodecInfo.setFrameRate(configInfo.frameRate);
									parsedVideoCodecInfo.setCodecConfig(codecConfig);					
									
									// Config details are logged once per handler; the two branches
									// differ only in the message used.
									if (logVideoConfig)
									{
										String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(parsedVideoCodecInfo, 1);
										if (configInfo.profileIDC == 66 && configInfo.levelIDC <= 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 568 / 115)+getStreamName(stream)+Base64.toString(61 * 55, "")+codecStr+JSON.regionMatches("", 7 * 5)+configInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(43 * 25, "")+getStreamName(stream)+Base64.toString(-8 - 34, "")+codecStr+Base64.toString(38 - 9, "")+configInfo.toString());
										logVideoConfig = false;
									}
								}
					    		break;						
						}
					}
					
					// Before the first key frame, other video packets are withheld; a config
					// packet among them is remembered so the decoder config still precedes the
					// first key frame.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							doHandleHolder = false;
							
							// save the AVC config for later
							if (isConfig)
								pendingVideoPacket = packet;
						}
					}
				}
				else if (currType == 8)
				{
					// Audio
					isConfig = FLVUtils.isAudioCodecConfig(packet);
		
					audioCodec= FLVUtils.getAudioCodec(packet.getFirstByte());
					if (fallbackAudioCodec == -1)
					{
						if (audioCodec != -1)
							fallbackAudioCodec = audioCodec;
					}
						
					// AAC config needs at least 4 bytes; it is decoded from offset 2, and the
					// bytes after the 2-byte header are copied as the codec config.
					if (isConfig && audioCodec == 10)
					{
						aacConfigFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacConfigFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							parsedAudioCodecInfo = new MediaCodecInfoAudio();
							parsedAudioCodecInfo.setCodecId(10);
							parsedAudioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
							parsedAudioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
							parsedAudioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
							parsedAudioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
							parsedAudioCodecInfo.setCodecConfig(codecConfig);
							
							if (logAudioConfig)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(parsedAudioCodecInfo, 1);
								if (aacConfigFrame.getChannels() <= 2 && aacConfigFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(33 - 6, "")+getStreamName(stream)+JSON.regionMatches("", 235 / 48)+codecStr+Base64.toString(57 * 27, "")+aacConfigFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 61 - -40)+getStreamName(stream)+JSON.regionMatches("", 195 / 38)+codecStr+JSON.regionMatches("", 5 * 21)+aacConfigFrame.toString());
								logAudioConfig = false;
							}
						}
					}
		
					// AC3 details are parsed only while no audio codec info exists; the frame is
					// read after the 1-byte header and needs a packet of at least 9 bytes.
					if (audioCodec == 1)
					{
						if (parsedAudioCodecInfo == null && packet.getSize() >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
							if (ac3Frame != null)
							{
								parsedAudioCodecInfo = new MediaCodecInfoAudio();
								parsedAudioCodecInfo.setCodecId(1);
								parsedAudioCodecInfo.setAudioObjectType(0);
								parsedAudioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								parsedAudioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								parsedAudioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								parsedAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
									
								if (logAudioConfig)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(parsedAudioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 55 * 25)+getStreamName(stream)+Base64.toString(29 * 9, "")+codecStr+Base64.toString(17 * 27, "")+ac3Frame.toString());
									logAudioConfig = false;
								}							
							}
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 details come from the 4 header bytes following the first byte;
						// syncHeader returning 0 means no header was found, and parsing is retried
						// on later packets.
						if (parsedAudioCodecInfo == null && packet.getSize() >= 5)
						{
							int mp3Header = 0;
	
							byte[] header = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
	
							System.arraycopy(packet.getData(), 1, header, 0, 4);
	
							mp3Header = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, headerData);
	
								// channel mode 3 is mono, all others are two channels
								int nChannels = 2;
								switch(headerData.h_mode)
								{
								case 0:
									nChannels = 2;
									break;
								case 1:
									nChannels = 2;
									break;
								case 2:
									nChannels = 2;
									break;
								case 3:
									nChannels = 1;
									break;
								default:
									break;
								}
	
								parsedAudioCodecInfo = new MediaCodecInfoAudio();
								parsedAudioCodecInfo.setCodecId(2);
								parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								parsedAudioCodecInfo.setAudioChannels(nChannels);
								parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
									
								if (logAudioConfig)
								{
									String codecStr = parsedAudioCodecInfo.toCodecsStr();
									// audio object type of Layer-3
									if (parsedAudioCodecInfo.getAudioObjectType() == 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -46 - 38)+getStreamName(stream)+JSON.regionMatches("", 487 / 82)+codecStr+JSON.regionMatches("", -25 - 24));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 38 + 107)+getStreamName(stream)+JSON.regionMatches("", -35 - -30)+codecStr+Base64.toString(-47 - -23, ""));
									logAudioConfig = false;
								}							
							}	
						}			
					}
				}
				else if (currType == 18)
				{
					// Data
				}
				else
					doHandleHolder = false;
				
				if (doHandleHolder)
				{
					if (currType == 9)
					{
						// Out-of-order video is counted but only warned about once; an in-order
						// packet resets the count.
						if (lastVideoTimecode >= 0 && currTimecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 56 - 26)+getStreamName(stream)+Base64.toString(-35 - -56, "")+currTimecode+""+lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = currTimecode;
							videoDropCount = 0;
							
							if (doHandleHolder)
							{
								// The saved config goes out first, stamped with the key frame's
								// timecode and flagged as config.
								if (pendingVideoPacket != null)
								{
									// Milliseconds times 90 gives 90 kHz ticks, so 2000 ms becomes
									// 180000.
									long timecode90 = currTimecode * 90;
									CupertinoPacketHolder videoPendingHolder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, currTimecode, timecode90);
									pendingVideoPacket = null;
									handleHolder(stream, videoPendingHolder);
								}
									
								long timecode90 = currTimecode * 90;
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isConfig, currTimecode, timecode90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(parsedVideoCodecInfo);
								handleHolder(stream, holder);
							}
						}
					}
					else if (currType == 8)
					{
						if (lastAudioTimecode >= 0 && currTimecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.toString(37 - 26, "")+getStreamName(stream)+Base64.toString(-62 - -55, "")+currTimecode+""+lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = currTimecode;
							audioDropCount = 0;
				
							// Default audio timecode in 90 kHz ticks; the codec branches below may
							// replace it with a value derived from the running sample count.
							long timecode90 = currTimecode * 90;
							
							if (currSize >= 9 && audioCodec == 1)
							{
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
								if (ac3Frame != null)
								{
									int ac3SampleRate2 = ac3Frame.getSampleRate();
									int samplesCount = ac3Frame.getSamplesPerFrame();
								
									// On the first frame or a sample-rate change, the position is
									// restarted from the packet's own timecode: round(ms * rate /
									// 1000).
									if (ac3SampleRate == -1 || ac3SampleRate != ac3SampleRate2)
									{
										ac3SampleRate = ac3SampleRate2;
										ac3SamplePosition = Math.round((currTimecode * ac3SampleRate) / 1000.0);
									}
									else
									{
										// The expected position is one frame further on. If it
										// maps back to within 1 ms of the packet timecode, the 90
										// kHz value comes from samples, avoiding ms rounding.
										// Otherwise the position is restarted from the packet
										// timecode, and timecode90 stays ms * 90.
										long newSamplePos = ac3SamplePosition + samplesCount;
										
										long samplePosTC = Math.round((newSamplePos * 1000) / (double)ac3SampleRate);				
										int delta = (int)Math.abs(samplePosTC - currTimecode);
										if (debugAC3Timecodes)
											System.out.println(JSON.regionMatches("", 43 * 3)+delta+Base64.toString(9 * 25, "")+samplePosTC+""+currTimecode+""+ac3SampleRate);
										
										if (delta <= 1)
										{
											timecode90 = Math.round((newSamplePos * 90000) / (double)ac3SampleRate);
											ac3SamplePosition = newSamplePos;
										}
										else
										{
											ac3SamplePosition = Math.round((currTimecode * ac3SampleRate) / 1000.0);							
											if (debugAC3Timecodes)
												System.out.println(Base64.toString(1286 / 191, "")+ac3SamplePosition);
										}
									}
								}
							}
							else if (currSize >= 5 && audioCodec == 2)
							{
								// Header buffers are allocated once and reused for every MP3
								// packet.
								if (mp3HeaderBytes == null)
								{ 
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
			
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									
								int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (mp3Header != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
											
									int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int mp3SampleRate2 = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									if (mp3SampleRate == -1 || mp3SampleRate != mp3SampleRate2)
									{
										mp3SampleRate = mp3SampleRate2;						
										mp3SamplePosition = Math.round((currTimecode * mp3SampleRate) / 1000.0);
									}
									else
									{
										// Same smoothing as AC3 but with the MP3 samples per frame
										// decoded from the header.
										long newSamplePos = mp3SamplePosition + mp3SamplesPerFrame;
										
										long samplePosTC = Math.round((newSamplePos * 1000) / (double)mp3SampleRate);				
										int delta = (int)Math.abs(samplePosTC - currTimecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.toString(-53 - -43, "")+delta+Base64.toString(7 * 57, "")+samplePosTC+""+currTimecode+""+mp3SampleRate);
										
										if (delta <= 1)
										{
											timecode90 = Math.round((newSamplePos * 90000) / (double)mp3SampleRate);
											mp3SamplePosition = newSamplePos;
										}
										else
										{
											mp3SamplePosition = Math.round((currTimecode * mp3SampleRate) / 1000.0);							
											if (debugMP3Timecodes)
												System.out.println(JSON.regionMatches("", 376 / 99)+mp3SamplePosition);
										}
									}
								}
							}
							else if (isConfig || audioCodec != 10 || aacConfigFrame == null)
							{
							}
							else
							{
								if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
								{
									aacSampleRate = aacConfigFrame.getSampleRate();						
									aacSamplePosition = Math.round((currTimecode * aacSampleRate) / 1000.0);
								}
								else
								{
									// Example: at 44100 Hz with 1024 samples per frame and
									// position 44100 (1000 ms), the next position 45124 maps to
									// 1023 ms. A packet at 1023 ms gets timecode90 92090, instead
									// of 92070 from 1023 * 90.
									long newSamplePos = aacSamplePosition + aacConfigFrame.getSampleCount();
									
									long samplePosTC = Math.round((newSamplePos * 1000) / (double)aacSampleRate);				
									int delta = (int)Math.abs(samplePosTC - currTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.toString(76 - 54, "")+delta+Base64.toString(112 + 29, "")+samplePosTC+""+currTimecode+""+aacSampleRate);
									
									if (delta <= 1)
									{
										timecode90 = Math.round((newSamplePos * 90000) / (double)aacSampleRate);
										aacSamplePosition = newSamplePos;
									}
									else
									{
										aacSamplePosition = Math.round((currTimecode * aacSampleRate) / 1000.0);							
										if (debugAACTimecodes)
											System.out.println(JSON.regionMatches("", -58 - 34)+aacSamplePosition);
									}
								}
							}
							if (doHandleHolder)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isConfig, currTimecode, timecode90);
								holder.setCodecInfo(parsedAudioCodecInfo);
								
								// The group takes the timecode and codec info of its first member;
								// with the default count of 3, every three audio packets reach
								// handleHolder as one holder.
								if (audioGroup == null)
								{
									audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, currTimecode, timecode90);
									audioGroup.setCodecInfo(parsedAudioCodecInfo);
								}
								audioGroup.addHolder(holder);
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroup);
									audioGroup = null;
								}
							}
						}
					}
					else if (currType == 18)
					{
						// Out-of-order data packets are dropped silently, without counting toward
						// a reset.
						if (lastDataTimecode < 0 || currTimecode >= lastDataTimecode)
						{
							lastDataTimecode = currTimecode;
							
							if (doHandleHolder)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isConfig, currTimecode, currTimecode * 90);
								holder.setKey(isKeyFrame);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 653 / 201)+e.toString());
	    	e.printStackTrace();
	    }
		
		// More than 10 consecutive drops on either track resets the stream, so a publisher whose
		// timecodes jumped backwards is accepted again.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.toString(79 + 78, "")+getStreamName(stream)+Base64.toString(52 - 34, "")+audioDropCount+""+videoDropCount+JSON.regionMatches("", 45 * 41));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}
	
	
	/**
	 * Runs the holder through handleHolderInternal. If asked, it appends the holder to
	 * pendingHolders and then replays every saved holder with pendingSize 0. Holders that ask to
	 * stay pending are collected. When a replayed holder asks for another flush and others remain,
	 * the collected ones are put back at the front and the replay continues. Whatever is collected
	 * at the end becomes the new pending list.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());			
			if (result.keepPending)
				pendingHolders.add(holder);
		
			if (result.flushPending)
			{
				List<CupertinoPacketHolder> collected = new ArrayList<CupertinoPacketHolder>();
				collected.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> flushPending = new ArrayList<CupertinoPacketHolder>();
				int numStall = 0;
				// Replay-restart limit of ten times the starting count, e.g. 4 saved holders allow
				// 40 restarts; past it, the collected holders are discarded and a warning is
				// logged.
				int stallLimit = collected.size()*10;
				
				while(collected.size() > 0)
				{
					CupertinoPacketHolder holder2 = collected.remove(0);
					HandlerHolderResult result2 = handleHolderInternal(holder2, true, 0);			
					if (result2.keepPending)
						flushPending.add(holder2);
					if (result2.flushPending)
					{
						if (collected.size() > 0)
						{
							collected.addAll(0, flushPending);
							flushPending.clear();
							
							numStall++;
							if (numStall > stallLimit)
							{
								flushPending.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 10 + 126)+getStreamName(stream)+Base64.toString(52 + 104, ""));
								break;
							}
						}
						else
							break;
					}
				}
				pendingHolders.addAll(flushPending);
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 37 - 60)+getStreamName(stream)+JSON.regionMatches("", -41 - -50)+e.toString());
	    	e.printStackTrace();
		}
	}
		
	
	/**
	 * Only codec 7 counts as a valid video codec for chunking.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return codecId == 7;
	}
	
	/**
	 * AAC (10), MP3 (2) and AC3 (1) are the accepted audio codecs.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return 	codecId == 10 ||
				codecId == 2 ||
				codecId == 1;
	}
	
	/**
	 * Chunk-state stage: decides whether a holder is written, saved for replay, or ends the
	 * current chunk. pendingSize is the saved-list size on a first pass and 0 during replay.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean isFlush, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		long checkTimecode = holder.getTimecode();
		int currType = holder.getType();
		long offset = 0;
		// Only video holders that carry a packet get an offset; audio groups and data use their
		// plain timecode.
		if (currType == 9 && holder.getPacket() != null)
		{
			offset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			checkTimecode = checkTimecode + offset;
			
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();
				
		// Resolution stage, which always returns before any chunk logic. Data holders are saved.
		// Audio or video holders are saved until both codec ids are known and, for codecs 7 and
		// 10, parsed codec info exists. Waiting stops once more than maxSaveHolderSize are pending
		// or more than waitForCodecTime ms have passed since firstTimecode; with defaults, a
		// holder at 9001 ms after the first resolves. The resolving holder is itself saved and
		// written during the replay.
		if (!codecsResolved)
		{
			boolean resolve = true;

			if( ! (currType == 9 ||
				     currType == 8) )
			{
				// Hold non-audio/video packets until the codecs are known
				resolve = true;
				result.keepPending = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
		
				if (videoCodecId == -1 || audioCodecId == -1 || (videoCodecId == 7 && parsedVideoCodecInfo == null) || (audioCodecId == 10 && parsedAudioCodecInfo == null))
				{
					if (pendingSize > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
					{
						codecsResolved = true;
						result.keepPending = true;
						result.flushPending = true;
						if (assumeStreamHasVideo && videoCodecId == -1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.toString(-52 - 55, ""),Base64.toString(63 - -52, ""),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));
						}
						resolve = true;
					}
					else
					{
						resolve = true;
						result.keepPending = true;
					}
				}
				else
				{
					codecsResolved = true;
					result.keepPending = true;
					result.flushPending = true;
					resolve = true;
				}
			}
			if (resolve)
			{
				if (codecsResolved)
				{
				if (videoCodecId != -1 && videoCodecId != 7)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.toString(37 * 55, ""),JSON.regionMatches("", 15 + 83),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));

				if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", 114 + 92),JSON.regionMatches("", -10 - -8),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)+JSON.regionMatches("", 2 + 83)+FLVUtils.audioCodecToString(audioCodecId)));

				if (audioCodecId != -1)
				{
					if (!(audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.toString(47 * 27, ""),JSON.regionMatches("", 101 - 13),StringUtils.valueOf(streamKey),FLVUtils.audioCodecToString(audioCodecId)));
				}
					
				// audio-only chunk modes: 2 for MP3, 3 for AAC, 4 for AC3
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 2;
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 3;
				else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 4;
				}
				return result;
			}
		}
		
		// Holders of unsupported codecs fall through without being written or affecting chunk
		// state; in MP3 audio-only mode (2) video is skipped too.
		boolean validTrackCodec = false;
		if (currType == 8)
			validTrackCodec = isValidAudioCodec(codec);
		else if (currType == 9)
		{
			validTrackCodec = isValidVideoCodec(codec);
			if (chunkMode == 2)
				validTrackCodec = false;
		}
		else
			validTrackCodec = true;

		if (!validTrackCodec)
		{
			
		}
		else
		{
			// Deferred end of the previous chunk, closed at this holder's timecode, followed by a
			// reset of all per-chunk state.
			if (chunkPendingEnd)
			{
				endChunk(timecode);
				audioEndTimecode = -1;
				nextChunkTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecode90 = -1;
				keyFrameWindowStart = -1;
				keyFrameWindowEnd = -1;				
				chunkBreakStarted = false;
				chunkAudioCodecInfo = null;
				audioCodecInfoSent = false;
				chunkVideoCodecInfo = null;
				videoCodecInfoSent = false;
				keyFrameCount = 0;
				chunkPendingEnd = false;
			}
	
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecode90 = timecode90;
			}
			
			boolean endChunk = false;
			// Audio-plus-video mode: chunks break only at video key frames. Once a break starts,
			// video holders are saved until a later key frame arrives, the audio has reached
			// nextChunkTimecode, or too many are pending. Audio keeps flowing into the old chunk
			// meanwhile.
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean isKeyFrame = false;
				
				if (currType == 9)
				{
					if (chunkBreakStarted)
					{
						isKeyFrame = holder.isKey();
						result.keepPending = true;							
					}
					else if (holder.isKey())
					{
						boolean codecInfoChange = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();							
						if (codecInfo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
								codecInfoChange = true;
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfo;
						}
						
						if (forceChunkBreak)
						{
							codecInfoChange = true;
							forceChunkBreak = false;
						}
							
						keyFrameCount++;
						
						if (keyFrameWindowStart < 0)
						{
							keyFrameWindowStart = checkTimecode;
							// Window end is the next multiple of chunkDurationTarget above the key
							// frame. With target 10000, a first key frame at 23456 gives 30000, so
							// a key frame at 30000 or later breaks and later chunks align to
							// multiples.
							keyFrameWindowEnd = ((checkTimecode / chunkDurationTarget)+1)  * chunkDurationTarget;
						}
						
						// A break also happens on a codec-info change or forced break, on more
						// than maxChunkKeyCount key frames, or when the timecode goes back before
						// the chunk start.
						if (	codecInfoChange ||
								(	(keyFrameCount > maxChunkKeyCount) ||
									(checkTimecode < chunkStartTimecode || checkTimecode >= keyFrameWindowEnd))
							)
						{
							nextChunkTimecode = timecode;
							chunkBreakStarted = true;
							result.keepPending = true;		
						}
					}
				}
				else if (currType == 8)
				{
					if (chunkAudioCodecInfo == null)
						chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					
					audioEndTimecode = endTimecode;
				}
	
				if (chunkBreakStarted)
				{
					if (pendingSize > maxSaveHolderSize || isKeyFrame || audioEndTimecode >= nextChunkTimecode)
					{
						endChunk = true;
						if (currType == 8)
							result.keepPending = true;				
					}
				}
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				if (holder.isKey())
				{
					boolean codecInfoChange = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();							
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							codecInfoChange = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					}
					
					if (forceChunkBreak)
					{
						codecInfoChange = true;
						forceChunkBreak = false;
					}
						
					keyFrameCount++;

					if (keyFrameWindowStart < 0)
					{
						keyFrameWindowStart = checkTimecode;
						keyFrameWindowEnd = ((checkTimecode / chunkDurationTarget)+1)  * chunkDurationTarget;
					}

					if (	codecInfoChange ||
							((keyFrameCount > maxChunkKeyCount) ||
								(checkTimecode < chunkStartTimecode || checkTimecode >= keyFrameWindowEnd))
						)
					{
						nextChunkTimecode = timecode;
						chunkBreakStarted = true;
						endChunk = true;
						result.keepPending = true;		
					}
				}
			}
			else
			{
				boolean checkBreak = false;
				if (forceChunkBreak)
				{
					checkBreak = true;
					forceChunkBreak = false;
				}

				if (	checkBreak ||
						(pendingSize > maxSaveHolderSize || endTimecode < chunkStartTimecode) || 
						(endTimecode - chunkStartTimecode) >= chunkDurationTarget )
					endChunk = true;					
			}
			
			// Holders not saved are written now; the chunk is opened lazily on the first write,
			// and each chunk's codec info is sent to the writer once.
			if (!result.keepPending)
			{
				if (!chunkStarted)
				{
					startChunk(chunkStartTimecode, chunkStartTimecode90);
					chunkStarted = true;						
				}

				if(holder.getType() == 8 && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecInfoSent = true;
				}
				if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecInfoSent = true;
				}
				
				boolean doHandleHolder = true;
				// The writer can exclude whole track types; excluded holders still count toward
				// chunk state.
				switch (holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							doHandleHolder = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							doHandleHolder = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							doHandleHolder = false;
						break;
				}
				
				if (doHandleHolder)
					addToChunk(holder);
			}

			// Only marks the chunk for ending; the writer's endChunk runs on the next valid
			// holder. flushPending tells handleHolder to replay the saved holders into the new
			// chunk.
			if (endChunk)
			{
				if (chunkStarted)
				{
					chunkPendingEnd = true;
					chunkStarted = false;
				}
				
				result.flushPending = true;
			}
		}
			
		return (result);
	}
	
	/**
	 * Passes the chunk mode and parsed codec info, using codec ids read from packets when the
	 * published ids are still -1.
	 */
	private final void startChunk(long startTimecode, long startTimecode90)
	{
		int audioCodec = audioCodecId;
		if (audioCodec == -1)
			audioCodec = fallbackAudioCodec;
		int videoCodec = videoCodecId;
		if (videoCodec == -1)
			videoCodec = fallbackVideoCodec;			
		chunkWriter.startChunk(chunkMode, videoCodec, parsedVideoCodecInfo, audioCodec, parsedAudioCodecInfo, startTimecode, startTimecode90);
	}
	
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio packets combined into one holder before it is passed to
	 * handleHolderInternal.
	 */
	public void setAudioGroupCount(int value)
	{
		audioGroupCount = value;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int value)
	{
		waitForCodecTime = value;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int value)
	{
		chunkDurationTarget = value;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int value)
	{
		chunkDurationTolerance = value;
	}

	/**
	 * Must be set before packets are handled; the chunking and mode decisions call it without a
	 * null check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean value)
	{
		debugAACTimecodes = value;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int value)
	{
		maxSaveHolderSize = value;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean value)
	{
		debugMP3Timecodes = value;
	}


	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int value)
	{
		maxChunkKeyCount = value;
	}


	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less disables the sorter; a positive value delays packets by roughly that many ms for
	 * reordering.
	 */
	public void setPacketSortTime(int value)
	{
		packetSortTime = value;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean v)
	{
		this.chunkBreakOnPTS = v;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean v)
	{
		this.enableDataEvents = v;
	}
	
	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}
	
	/**
	 * When codec waiting times out with no video codec id, codec 7 is assumed and a warning is
	 * logged.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
