/*
 * Turns the packets of one live stream into chunks that are handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a time-based
 * sorter, then filters them by type and writer-approved codec, derives codec info, holds video
 * back until the first key frame, drops packets whose timecodes go backwards, refines audio
 * timecodes to 90 kHz, and wraps each packet in a holder. handleHolder and handleHolderInternal
 * decide for each holder whether to write it to the open chunk or keep it in savedHolders until a
 * chunk boundary is settled; kept holders are replayed after every boundary. All state lives in
 * instance fields, and setChunkWriter must be called before the first packet because codec checks
 * and writing go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Outcome of one handleHolderInternal call: saveHolder means the holder was not written and
	 * must be kept for replay; flushHolders means the kept holders should be replayed now, because
	 * the codecs just locked or a chunk boundary was reached.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	};
	
	/**
	 * The mode is passed to the writer at every startChunk; STREAMMODE_AUDIO is chosen at codec
	 * lock when no video codec is known or the writer does not packetize video, and from then on
	 * video holders are discarded in handleHolderInternal.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected final static Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * When true, the next key frame (or, without a valid video codec, the next holder) forces a
	 * chunk break, and the flag is cleared once used.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are not handled until a key frame arrives; set at construction and again by
	 * every reset.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted millisecond timecode per packet type, with -1 meaning none yet; a packet with
	 * a smaller timecode than its type's value is not handled.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * Decoded from the latest AAC config packet; its sample rate and samples-per-frame drive the
	 * timecode refinement of the AAC frames that follow.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Measured in samples at lastAACSampleRate, not milliseconds, so consecutive frames can be
	 * added up exactly.
	 */
	protected long lastAACTimecode = -1;
	
	protected int lastMP3SampleRate = -1;
	/**
	 * Also a sample position, at lastMP3SampleRate, for the same refinement applied to MP3 frames.
	 */
	protected long lastMP3Timecode = -1;
	
	/**
	 * Collects audio holders while audioGroupCount is above 1; the group takes the codec and
	 * timecodes of its first member.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null; 

	/**
	 * Timecode of the first holder seen before the lock, used to time waitForCodecTime; while
	 * codecIsLocked is false every holder is saved instead of written.
	 */
	protected long codecLockStartTimecode = -1;
	protected boolean codecIsLocked = false;

	/**
	 * Codec ids copied from the stream's publish codec ids, -1 while unknown.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders kept until a codec lock or chunk boundary lets them be replayed in arrival order.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Zero or one passes each audio holder on by itself.
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream time to wait for both codec ids before locking anyway.
	 */
	protected int waitForCodecTime = 9000;

	/**
	 * Chunk length in milliseconds; key-frame boundaries fall on multiples of it.
	 */
	protected int chunkDurationTarget = 10 * 1000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Limit on savedHolders size; going over it forces the codec lock or ends a chunk that is
	 * waiting for audio.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk ends at the key frame that pushes the count above this; the count restarts at each
	 * chunk end, so a chunk keeps at most this many key frames.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * Adds the video composition offset so key frames are compared to boundaries by presentation
	 * time.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sort window in milliseconds; zero or less handles packets in arrival order.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
	/**
	 * Scratch buffer and parse state reused for the MP3 header of every accepted MP3 packet.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;


	/**
	 * Codec info of the current chunk and whether it has been given to the writer; both reset when
	 * the chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	
	/**
	 * End time (timecode plus duration) of the last audio holder in the chunk; a chunk ending on a
	 * key frame waits until this reaches chunkHitEndKeyTimecode.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set once the key frame that will open the next chunk has been seen; from then on video
	 * holders are saved instead of written.
	 */
	protected boolean chunkHitEndKey = false;

	
	/**
	 * First holder timecode of the chunk, used as the writer's start time and for the backwards
	 * and duration checks.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	/**
	 * Next boundary, computed from the chunk's first key frame.
	 */
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	/**
	 * Whether the writer has an open chunk; startChunk is called lazily when the first holder is
	 * written.
	 */
	protected boolean isChunkOpen = false;
	/**
	 * The end of a chunk is delayed until the next holder that passes the codec checks, so
	 * endChunk gets that holder's timecode.
	 */
	protected boolean sendEndChunk = false;
	
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Config packet that arrived before the first key frame; it is sent just ahead of the next
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Consecutive backward timecodes per type; more than 10 of either resets the stream, and each
	 * warning is logged once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest parsed codec info, attached to every holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Replaced on reset, so packets still waiting in the old sorter are dropped.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Used by getContextStr when no stream is passed.
	 */
	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Same as resetStream, and also logs the start with the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(99 + 118, "")+getContextStr(stream)+"");
	}

	/**
	 * Also called from handlePacket after too many backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
	}
	
	/**
	 * Clears only timecode-order tracking, the key-frame wait and the sorter; the codec lock,
	 * chunk state and saved holders stay, so chunking goes on across a reset.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		
		this.waitForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();

	}
	
	/**
	 * Joins application, instance and stream names for log lines; falls back to a fixed string
	 * when no stream is known.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		
		return Base64.toString(280 / 45, "");
	}

	/**
	 * Handle FLV packets from incoming stream.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (this.packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			// The packet is stored with its arrival time, and getPackets returns those whose sort
			// window has passed, which are then handled in the returned order.
			long nowTime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket,nowTime);
			
			List<AMFPacket> packetList = packetSorter.getPackets(nowTime, this.packetSortTime);
			if (packetList.size() > 0)
			{
				for(AMFPacket packet : packetList)
				{
					handlePacketSorted(stream, packet);
				}
			}
		}
	}
	
	/**
	 * Handle FLV packets from incoming stream.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * Handle FLV packets from incoming stream.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean flushHolder)
	{
		// leaving this block early still runs the bad timecode check below
		packetBlock:
		try
		{
			// Example: 1000 ms gives 90000 in 90 kHz units.
			long absTimecode = amfPacket.getAbsTimecode();
			long timecode90khz = absTimecode * 90;

			int type = amfPacket.getType();
			int len = amfPacket.getSize();
			
			// Empty packets are skipped, but the bad timecode check after the block still runs.
			if (len <= 0)
				break packetBlock;

			boolean handlePacket = true;
			boolean isConfig = false;
			boolean isKey = false;
			int videoCodecId = -1;
			int audioCodecId = -1;

			
			// Before the lock, the stream's publish codec ids are adopted once known; each is
			// logged once, since the field is no longer -1 afterwards.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int lastVideoCodec = stream.getPublishVideoCodecId();
					if (lastVideoCodec != -1)
					{
						videoCodec = lastVideoCodec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 72 - 24)+getContextStr(stream)+JSON.regionMatches("", 108 + 1)+FLVUtils.videoCodecToString(lastVideoCodec)+Base64.toString(3 * 61, "")+isValidVideoCodec(lastVideoCodec));
					}
				}
				
				if (audioCodec == -1)
				{
					int lastAudioCodec = stream.getPublishAudioCodecId();
					if (lastAudioCodec != -1)
					{
						audioCodec = lastAudioCodec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(21 * 39, "")+getContextStr(stream)+JSON.regionMatches("", 68 - 61)+FLVUtils.audioCodecToString(lastAudioCodec)+JSON.regionMatches("", 644 / 122)+isValidAudioCodec(lastAudioCodec));
					}
				}
			}
			
			// 9: video, 8: audio, 18: data
			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKey = FLVUtils.isVideoKeyFrame(amfPacket);
				
				videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				
				// Video the writer does not accept is dropped here.
				if (!isValidVideoCodec(videoCodecId))
					break packetBlock;
				
				if (isConfig)
				{
					switch(videoCodecId)
					{
						case 7: // H.264
						{
							// Byte 0 holds the frame type and codec, byte 1 the AVC packet type
							// and bytes 2 to 4 the composition time, so the AVC decoder
							// configuration starts at offset 5.
							H264CodecConfigInfo h264Info = (amfPacket.getSize() > 5) ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
							if (h264Info != null)
							{
								// Example: a 40-byte packet yields a 35-byte codec config.
								byte[] codecConfig = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(h264Info.levelIDC);
								codecInfoVideo.setVideoProfile(h264Info.profileIDC);
								codecInfoVideo.setVideoWidth(h264Info.width);
								codecInfoVideo.setVideoHeight(h264Info.height);
								codecInfoVideo.setDisplayWidth(h264Info.displayWidth);
								codecInfoVideo.setDisplayHeight(h264Info.displayHeight);
								codecInfoVideo.setFrameRate(h264Info.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
						}
						break;
					
						case 8: // WebM video track
						{
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(amfPacket.getData(), 5, amfPacket.getData().length-5);
						}
						break;

					}
				}
				
				// Until the first key frame, every other video packet is dropped, but a config
				// packet among them is kept for later.
				if (waitForKeyFrame)
				{
					if (isKey)
					{
						waitForKeyFrame = false;
					}
					else
					{
						handlePacket = false;
						if (isConfig)
						{
							saveVideoCodecConfig = amfPacket;
						}
					}
				}
			}
			else if (type == 8)
			{
				// For AAC, byte 1 is the packet type, so the config starts at offset 2.
				isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				if (!isValidAudioCodec(audioCodecId))
					break packetBlock;

				if (isConfig)
				{
					switch(audioCodecId)
					{
						case 9: // WebM audio track
						{
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(amfPacket.getData(), 2, amfPacket.getData().length-2);
						}
						break;
					
						case 10: // AAC
						{
							// At least 2 config bytes past the 2-byte header are needed to decode.
							aacFrame = (amfPacket.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[amfPacket.getSize()-2];
								System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
						}
						break;
					}
				}
				
				// MP3 info is derived only while no audio codec info exists, from the 4 header
				// bytes after the one-byte FLV audio header; mode 3 gives one channel, the other
				// modes two.
				if (audioCodecId == 2) // MP3
				{
					if (codecInfoAudio == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte mp3Header[] = new byte[4]; 
							
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							
							System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);

							int syncData = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Header, mp3HeaderData);
							
							if (syncData != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncData,0,mp3HeaderData);
								
								int channels = 2;
								switch(mp3HeaderData.h_mode)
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
								
		
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								
							}
						}
					}
				}
				else if (audioCodecId == 1) // AC-3
				{
					if (codecInfoAudio == null)
					{
						// AC-3 info comes from the first decodable frame after the one-byte
						// header, with at least 8 frame bytes present.
						if (amfPacket.getSize() >= 9)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize()-1);
							if (frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
							}
						}
					}
				}
			}
			else if (type == 18)
			{
			}
			else
			{
				// Other packet types are not handled.
				handlePacket = false;
			}
			
			if (handlePacket)
			{
				if (type == 9)
				{
					// check for out of order timecodes
					if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 53 * 23)+getContextStr(stream)+Base64.toString(1317 / 218, "")+absTimecode+""+lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						// An accepted packet ends the backward run for its type.
						lastVideoTimecode = absTimecode;
						lastAdjVideoTimecodeBackwardsCount = 0;
						
						if (handlePacket)
						{
							if (saveVideoCodecConfig != null)
							{
								// The held config takes the current packet's timecode so it is
								// placed immediately before it.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, absTimecode, absTimecode*90);
								saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}
							
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, videoCodecId, isConfig, absTimecode, absTimecode*90);
							holder.setKey(isKey);
							holder.setCodecInfo(codecInfoVideo);
							
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == 8)
				{
					// check for out of order timecodes
					if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.toString(125 - 55, "")+getContextStr(stream)+Base64.toString(57 * 61, "")+absTimecode+""+lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = absTimecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Defaults to milliseconds times 90; MP3 and AAC may replace it with a
						// sample-exact value.
						long timecode90k = timecode90khz;
						
						// adjust for accurate mp3 timecodes
						if (len >= 5 && audioCodecId == 2)
						{
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4]; 
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
	
							int syncData = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBuf, mp3HeaderData);
							
							if (syncData != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncData,0,mp3HeaderData);

								int frameSize = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
								{
									long nextMP3Timecode = lastMP3Timecode+frameSize;
									long nextMP3ExpectedTimecode = Math.round((1000.0 * nextMP3Timecode) / lastMP3SampleRate);
									int diff = (int)Math.abs(nextMP3ExpectedTimecode - absTimecode);
									
									if (debugMP3Timecodes)
										System.out.println(JSON.regionMatches("", 513 / 121)+diff+Base64.toString(10 + 99, "")+nextMP3ExpectedTimecode+""+absTimecode+""+lastMP3SampleRate);
									
									// A difference above 1 ms means a gap or jump, so the sample
									// position is resynced from the packet timecode and the plain
									// ms*90 value is kept.
									if (diff <= 1)
									{
										double tt90 = (90000.0 * nextMP3Timecode);
										tt90 = tt90 / lastMP3SampleRate;
										timecode90k = Math.round(tt90);
										
										lastMP3Timecode = nextMP3Timecode;
									}
									else
									{
										lastMP3Timecode = Math.round(lastMP3SampleRate * absTimecode / 1000.0);
										
										if (debugMP3Timecodes)
											System.out.println(JSON.regionMatches("", 812 / 146)+lastMP3Timecode);
									}
								}
								else
								{
									// On the first frame or a sample rate change, the sample
									// position is seeded from the packet timecode.
									lastMP3SampleRate = sampleRate;
									lastMP3Timecode = Math.round(lastMP3SampleRate * absTimecode / 1000.0);
								}
							}
						}

						// adjust for accurate aac timecodes
						else if (!isConfig && (audioCodecId == 10 && aacFrame != null))
						{
							// Example at 44100 Hz and 1024 samples: lastAACTimecode 44100 gives
							// next 45124, expected 1023 ms; a packet at 1023 ms gets timecode90k
							// round(90000*45124/44100) = 92090 instead of 92070.
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long nextAACTimecode = lastAACTimecode+aacFrame.getSampleCount();
								long nextAACExpectedTimecode = Math.round((1000.0 * nextAACTimecode) / lastAACSampleRate);
								int diff = (int)Math.abs(nextAACExpectedTimecode - absTimecode);
								
								if (debugAACTimecodes)
									System.out.println(JSON.regionMatches("", 58 - -40)+diff+JSON.regionMatches("", 117 + 85)+nextAACExpectedTimecode+""+absTimecode+""+lastAACSampleRate);
								
								if (diff <= 1)
								{
									double tt90 = 90000.0*nextAACTimecode;
									tt90 = tt90 / lastAACSampleRate;
									timecode90k = Math.round(tt90);
									lastAACTimecode = nextAACTimecode;
								}
								else
								{
									lastAACTimecode = Math.round(lastAACSampleRate * absTimecode / 1000.0);
									
									if (debugAACTimecodes)
										System.out.println(Base64.toString(59 * 41, "")+lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(lastAACSampleRate * absTimecode / 1000.0);
							}
						}
						
						if (handlePacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, audioCodecId, isConfig, absTimecode, timecode90k);
							holder.setCodecInfo(codecInfoAudio);
	
							// Example with audioGroupCount 3: the first holder creates the group,
							// and once the group's packet count reaches 3 it is passed on as one
							// holder and the field is cleared.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, absTimecode, timecode90k);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								
								audioGroupPacket.addHolder(holder);
								
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									holder = audioGroupPacket;
									audioGroupPacket = null;
									
									handleHolder(stream, holder);
								}
							}
							else
							{
								handleHolder(stream, holder);
							}
						}
					}
				}
				// Data packets with backward timecodes are dropped without being counted.
				if (type == 18)
				{
					if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
					{
						lastDataTimecode = absTimecode;
						
						if (handlePacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, isConfig, absTimecode, absTimecode*90);
							holder.setKey(isKey);
	
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)		
		{
			// A failing packet is lost, but the check below still runs.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 59 * 41)+e.toString());
			e.printStackTrace();
		}

		// check for bad timecodes
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.toString(875 / 184, "")+getContextStr(stream)+Base64.toString(37 * 13, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+JSON.regionMatches("", 59 * 55));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			this.resetStream(stream);
		}

	}
	
	/**
	 * Saves or flushes as handleHolderInternal asks; the triggering holder is added before the
	 * copy, so it is replayed too.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
			{
				savedHolders.add(holder);
			}
			if (result.flushHolders)
			{
				List<LiveStreamPacketizerPacketHolder> holderList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				holderList.addAll(savedHolders);
				savedHolders.clear();
				
				List<LiveStreamPacketizerPacketHolder> saveHolderList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
				int counter = 0;
				// Each flush found during replay puts the holders saved so far back at the front,
				// so this bound stops endless cycling at ten times the starting count.
				int maxSize2 = holderList.size() * 10;
				
				while(holderList.size() > 0)
				{
					holder = holderList.remove(0);
					
					// Replay passes 0 as the saved count, so the maxSaveHolderSize checks do not
					// fire during replay.
					result = handleHolderInternal(holder, true, 0);
					if (result.saveHolder)
					{
						saveHolderList.add(holder);
					}
					// A flush during replay means another chunk ended, so holders saved for the
					// next chunk are processed again after endChunk has reset the chunk state.
					if (result.flushHolders)
					{
						// If nothing is left to replay, the holders just saved stay in
						// saveHolderList and go back into savedHolders.
						if (holderList.size() <= 0)
							break;
						
						holderList.addAll(0, saveHolderList);
						saveHolderList.clear();
						
						counter++;
						
						if (counter > maxSize2)
						{
							// On hitting the bound, the re-saved holders and any holders not yet
							// replayed are not kept.
							saveHolderList.clear();
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 63 + 20)+getContextStr(stream)+Base64.toString(57 * 17, ""));
							break;
						}
					}
				}
				
				savedHolders.addAll(saveHolderList);
			}
		}
		catch (Exception e)		
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.toString(37 * 5, "")+getContextStr(stream)+Base64.toString(346 / 95, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * timecode is the decode time, timecode3 the time used for boundaries (with the composition
	 * offset when chunkBreakOnPTS is set), and timecode2b the holder's end time.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean flush, int savedHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode2 = holder.getTimecode(); 
		
		long timecode = holder.getTimecode(); 
		long timecode3 = holder.getTimecode(); 
		int type = holder.getType();
		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			timecode3 += ptsOffset;
		
		long duration = holder.getDuration();
		long timecode2b = timecode2 + duration;
		
		int codecId = holder.getCodec();
		
		// Before the lock every holder is saved and the method returns here; the lock happens when
		// both codec ids are known, when the saved count exceeds maxSaveHolderSize, or when, for
		// example, a holder at 9001 ms follows a start of 0 with the default 9000 ms wait, and the
		// flush then replays the saved holders with the lock in place.
		if (!this.codecIsLocked)
		{
			boolean handlePacket = false;

			if (this.codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (this.videoCodec != -1 && this.audioCodec != -1)
			{
				codecIsLocked = true;
				handlePacket = true;
				result.saveHolder = true;
				result.flushHolders = true;
			}
			else if (savedHolderCount > maxSaveHolderSize || (timecode - codecLockStartTimecode) > waitForCodecTime)
			{
				codecIsLocked = true;
				handlePacket = true;
				result.saveHolder = true;
				result.flushHolders = true;
			}
			else
			{
				result.saveHolder = true;
				handlePacket = true;
			}
			
			if (handlePacket)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
					{
						streamMode = STREAMMODE_AUDIO;
					}
				}

				return result;
			}
		}
		
		if (type == 8)
		{
			if (!isValidAudioCodec(codecId))
			{
				return result;
			}
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codecId) || streamMode == STREAMMODE_AUDIO)
			{
				return result;
			}
		}
		
		// Runs the delayed end of the previous chunk and clears all per-chunk state before this
		// holder is placed in the new chunk.
		if (sendEndChunk)
		{
			endChunk(timecode);

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;

			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;

			chunkHitEndKey = false;

			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			
			chunkKeyCount = 0;
			sendEndChunk = false;
		}
		
		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = timecode;
		}
		
		boolean breakChunk = false;
		
		// With both audio and video, a chunk ends on a key frame but only once audio has reached
		// that key frame's timecode, so the audio of the old chunk is complete.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			if (type == 9)
			{
				// Video after the end key is saved for the next chunk; a second key frame ends the
				// chunk without waiting further.
				if (this.chunkHitEndKey)
				{
					result.saveHolder = true;
					breakChunk = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean forceNextChunk = false;
					
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideo))
							forceNextChunk = true;

						if (this.chunkCodecInfoVideo == null)
							this.chunkCodecInfoVideo = codecInfoVideo;
					}
					
					if (this.didStreamReset)
					{
						forceNextChunk = true;
						this.didStreamReset = false;
					}
					
					chunkKeyCount++;
					
					// Example: a first key frame at 23500 ms with a 10000 ms target gives a
					// boundary at (2 + 1) * 10000 = 30000.
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecode3;
						chunkStopKeyTimecode = (timecode3 / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					// A changed codec config, a reset, too many key frames, a timeline that went
					// back behind the chunk start, or reaching the boundary marks this key frame
					// as the end; it is saved so it opens the next chunk.
					if (forceNextChunk || chunkKeyCount > maxChunkKeyCount || timecode3 < this.chunkStartTimecode || (timecode3 >= this.chunkStopKeyTimecode))
					{
						this.chunkHitEndKeyTimecode = timecode; 
						this.chunkHitEndKey = true;

						result.saveHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				if (this.chunkCodecInfoAudio == null)
					this.chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

				this.chunkLastAudioTimecode = timecode2b;
			}
			
			// The chunk ends when the end key has been seen and the saved count is over the limit,
			// audio has caught up, or another key frame arrived; the audio holder that completes
			// it is saved for the next chunk.
			if (chunkHitEndKey && (
									savedHolderCount > maxSaveHolderSize ||
									(this.chunkLastAudioTimecode >= this.chunkHitEndKeyTimecode) ||
									breakChunk
								)
				)
			{
					breakChunk = true;

				if (type == 8)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
				boolean forceNextChunk = false;

				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideo))
						forceNextChunk = true;

					if (this.chunkCodecInfoVideo == null)
						this.chunkCodecInfoVideo = codecInfoVideo;
				}
				
				if (this.didStreamReset)
				{
					forceNextChunk = true;
					this.didStreamReset = false;
				}

				chunkKeyCount++;
				
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecode3;
					chunkStopKeyTimecode = (timecode3 / chunkDurationTarget + 1) * chunkDurationTarget;
				}
				
				if (forceNextChunk || chunkKeyCount > maxChunkKeyCount || timecode3 < this.chunkStartTimecode || (timecode3 >= this.chunkStopKeyTimecode))
				{
					chunkHitEndKeyTimecode = timecode; 
					chunkHitEndKey = true;
					
					breakChunk = true;

					result.saveHolder = true;
				}
			}
		}
		else
		{
			// Without a valid video codec, the chunk ends on time alone; for example, start 0 and
			// a holder at 9980 ms lasting 23 ms gives 10003 ≥ 10000, and that holder is still
			// written before the end.
			boolean forceNextChunk = false;
			
			if (this.didStreamReset)
			{
				forceNextChunk = true;
				this.didStreamReset = false;
			}

			if (forceNextChunk || (
								savedHolderCount > maxSaveHolderSize || 
								(timecode2b < chunkStartTimecode)
								) ||
								((timecode2b - chunkStartTimecode) >= chunkDurationTarget)
						)
			{
				breakChunk = true;
			}
		}
		
		// Holders that are not saved are written: the chunk opens lazily at chunkStartTimecode,
		// codec info is sent once per chunk before the first packet, and the writer's packetize
		// flags filter by type.
		if (!result.saveHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}

			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			boolean packetize = true;
			
			switch(holder.getType())
			{
				case 8:
					packetize = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					packetize = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					packetize = chunkWriter.isPacketizeData();
					break;
			}
			
			if (packetize)
				addToChunk(holder);
		}
		
		// An open chunk ends only when the next holder arrives; a flush is requested either way.
		if (breakChunk)
		{
			if (isChunkOpen)
			{
				this.sendEndChunk = true;
				this.isChunkOpen = false;
			}
			result.flushHolders = true;
		}
			
		return result;
	}

	/**
	 * The writer gets the stream mode and both codec ids with the start time.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}


	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	/**
	 * Values above 1 group that many audio holders into one.
	 */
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * In milliseconds; also the longest chunk span without video.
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
	 * Must be set before any packet, since codec checks, lock handling and writing all call the
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * In milliseconds; zero or less turns sorting off.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Validity is decided by the writer, so each writer chooses which codecs pass.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}
	
	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
	
}
