/*
 * Decodes queued audio packets for a live transcoding session through a native decoder and passes
 * each decoded frame to the session's audio encoder workers. handlePacket, markEncoderFrameDone
 * and incDecoderCurrentFrame change the shared session audio state under the session lock and then
 * call runIfNeeded. run pops packets one at a time under that lock and calls decodePacket outside
 * it. The first usable packet fixes the codec info, creates the native decoder and sets up the
 * encoders. The first decoded frame then supplies the channel count and sample rate used to
 * initialize the encoders and allocate decoder buffers, while packets for pass-through encoders
 * are forwarded undecoded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared once the first packet with usable codec info is handled, whether or not any encoders
	 * exist, so decoder creation is tried only once unless feeding the codec config fails.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared after setupEncoder has been called on every encoder worker.
	 */
	private boolean encoderPending = true;
	/**
	 * Set false only when an MP3 layer 3 stream has an unsupported sample rate; after that no
	 * frame reaches the native decoder.
	 */
	private boolean decoderUsable = true;
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleRate = -1;
	/**
	 * Counts packets rejected by validateAudioPacket; used to limit the skip warning to one per
	 * 250 skips.
	 */
	private long skippedFrameCount = 0;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		// The lock comes from the session audio object, so every worker sharing that object
		// synchronizes on the same monitor; init must run before any other method.
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Runs two native steps: it creates the buffer ring sized by the session's total decoder
	 * frames, then allocates each buffer for the given channels and rate. A nonzero result is
	 * logged and ends the method, and exceptions are logged rather than thrown.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long result = 0;
			
			result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(23 * 43, "") + result);
				return;
			}
			
			// Per-codec frame count: id 10 keeps 1024, ids 11, 1, 2, 7 and 8 get 2048, and any
			// other id keeps the default of 1024.
			long totalFrames = 1024;
			switch (codecId)
			{
				case 10:
					totalFrames = 1024;
					break;
				case 11:
					totalFrames = 2048;
					break;
				case 1:
					totalFrames = 2048;
					break;
				case 2:
					totalFrames = 2048;
					break;
				case 7:
				case 8:
					totalFrames = 2048;
					break;
			}
			
			result = nativeSession.audioDecoderBuffersAllocate(nativeObj, totalFrames, channels, sampleRate);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-54 + 60, "") + result);
				return;
			}
			
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.regionMatches("", 25 + 60)+e.toString()); }
	}
	
	final boolean isSupportedSampleRate(int sampleRate)
	{
	    // For example, 44100 returns true and 22050 returns false; createDecoder uses this only
	    // for MP3 layer 3.
	    return (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000);
	}

	
	private final void createDecoder(int codecId)
	{
		try
		{
			long result = 0;
			
			// For codec id 2, the parsed MP3 layer replaces the implementation the transcoder
			// would choose as the data format.
			int dataFormat = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			if (codecId == 2)
			{
				dataFormat = mp3Layer;
				if (dataFormat == 3)
				{
				    // Returning before the native create leaves decoderUsable false, so
				    // decodePacket still sets up encoders but never decodes frames.
				    if (!isSupportedSampleRate(mp3SampleRate))
				    {
				        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(43 * 35, "") + liveStreamTranscoder.getContextStr() + Base64.toString(660 / 127, "") + mp3SampleRate + Base64.toString(44 + 27, ""));
				        decoderUsable = false;
				        return;
				    }
				}
			}
			result = nativeSession.audioDecoderCreate(nativeObj, codecId, dataFormat);
			doNativeLogging();
			if (result != 0)
			{	
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-40 - 12, "") + result);
				return;
			}
			
			// Initialization runs only after a successful create; either failure logs the code and
			// skips the summary log below.
			result = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 48 - -16) + result);
				return;
			}
			
			MediaCodecInfoAudio audioCodecInfo = sessionAudio.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			if (audioCodecInfo != null)
			{
				sb.append(JSON.regionMatches("", -43 - -7)+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+JSON.regionMatches("", 43 * 5));
				// The object type is shown as a profile name for ids 10 and 2 and as a raw number
				// otherwise.
				sb.append(JSON.regionMatches("", 120 - 53) + (audioCodecInfo.getCodecId() == 10 || audioCodecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()) : audioCodecInfo.getAudioObjectType()+"") +JSON.regionMatches("", 1010 / 229));
				sb.append(JSON.regionMatches("", 107 - 31) + audioCodecInfo.getAudioSampleFrequency() + Base64.toString(776 / 154, ""));
				sb.append(Base64.toString(21 * 49, "") + audioCodecInfo.getAudioChannels());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, JSON.regionMatches("", 9 * 17), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);

			
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.regionMatches("", 18 + 89)+e.toString()); }
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even if packets are still queued.
			if (!active)
				return false;
			
			return sessionAudio.isDecoderWorkWaiting();

		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			// The holder is queued and runIfNeeded is checked under the same lock, so the queue
			// cannot change between the two steps.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized (lock)
		{
			// A finished encoder frame can free room for the decoder, so the run check follows.
			sessionAudio.markEncoderFrameDone(frameNumber);
			
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			
			runIfNeeded();
		}
	}
		
	/**
	 * Each pass decides under the lock whether to go on, then decodes outside it so producers can
	 * keep queuing. The loop stops when the worker is inactive, cycleCount passes maxCycleCount,
	 * getDecoderNextFrame is negative, or the queue is empty. Exceptions are logged and the loop
	 * goes on.
	 */
	public void run()
	{
		int cycleCount = 0;
		long lastNextFrame = -1;
		while(true)
		{
			try
			{
				AMFPacket packet = null;
				long nextFrame = -1;
				boolean shouldDecode = true;
				synchronized(lock)
				{
					boolean shouldStop = false;
					if (!active || cycleCount > maxCycleCount)
						shouldStop = true;
					else
					{
						
						nextFrame = sessionAudio.getDecoderNextFrame();
						if (nextFrame < 0)
							shouldStop = true;
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								packet = packetHolder.packet;
								if (packet != null)
								{
									// With a decoder filter of 255, only codec config packets are
									// decoded; other packets are popped and dropped without
									// raising cycleCount.
									if (!FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
										shouldDecode = false;
								}
								
								// increment the cycle count only if there is data to process
								if (shouldDecode)
									cycleCount++;
							}
							else
								shouldStop = true;
						}
					}
					
					if (shouldStop)
					{
						// isRunning is cleared before runIfNeeded while the lock is still held, so
						// that call sees the worker as stopped.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (shouldDecode)
				{
					decodePacket(packet, nextFrame);
				}
			}
			catch (Exception e) { WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.toString(23 * 43, "")+e.toString()); }
		}
	}
	
    private final boolean validateAudioPacket(int codecId, byte[] data, int dataOffset, int dataSize, long timecode)
    {
		boolean retval = true;
		
		// Only codec id 11 is checked, through SpeexUtils; every other codec passes.
		switch (codecId)
		{
			case 11:
				retval = SpeexUtils.validatePacket(data, dataOffset, dataSize);
				break;
		}
		
		return retval;
    }
	
	private final void decodePacket(AMFPacket packet, long inputFrameNumber)
	{
		try
		{
			long result = 0;
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			boolean decodeNeeded = true;
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			// Only type 8 packets are handled; a null packet, or one of any other type, returns
			// with no effect.
			if (packet != null && packet.getType() == 8)
			{
				// Pass-through encoders get the raw packet. If every encoder is pass-through, the
				// frame is counted as sent and all encoder frames are marked done, so decoding is
				// skipped while codec info parsing still runs.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int activeEncoderCount = 0;
					for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
					{
						if (audioEncoder.isPassThrough())
							audioEncoder.addPassThroughPacket(packet);
						else
							activeEncoderCount++;
					}
					
					if (activeEncoderCount == 0)
					{
			            synchronized (lock)
		                {
			            	sessionAudio.incDecoderSentFrames();
				        	sessionAudio.markEncoderAllFramesDone();
		                }
						decodeNeeded = false;
					}
				}

				boolean doCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				byte[] data = packet.getData();
				int dataSize = packet.getSize();
				// Packets of two bytes or fewer are ignored; the codec id comes from the first
				// byte.
				if (dataSize > 2)
				{
					long timecode = packet.getAbsTimecode();
					int dataStartOffset = 0;
					int codecId = FLVUtils.getAudioCodec(data[0]);
					MediaCodecInfoAudio codecInfo = null;
					boolean success = false;

					// Codec id 10 has a second header byte, so a 10-byte packet yields an 8-byte
					// payload from offset 2; other codecs start at offset 1.
					if (codecId == 10)
						dataStartOffset = 2;
					else
						dataStartOffset = 1;
					
					if (doCodecConfig)
					{
						// A config packet counts as success even when the AAC parse fails or the
						// codec is not 10, so setup still goes ahead.
						success = true;
						
						if (codecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, dataStartOffset);
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-dataStartOffset];
								System.arraycopy(data, dataStartOffset, codecConfig, 0, codecConfig.length);

								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codecId);
								codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfo.setAudioChannels(aacFrame.getChannels());
								codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfo.setCodecConfig(codecConfig);

								sessionAudio.setCodecInfo(codecInfo);
								
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
						}
					}
					else if (decoderPending || encoderPending)
					{
						switch (codecId)
						{
							case 2:
							{
								// At least one header byte plus the four MP3 header bytes are
								// needed.
								if (packet.getSize() < 5)
								    break;
								byte[] header = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, header, 0, 4);
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
								// A zero sync header leaves success false, so the next packet is
								// tried.
								if (syncHeader == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
								
												
								int channels = 2;
						    	// Only mode 3 gives one channel; every other mode maps to two.
						    	switch (headerData.h_mode)
						    	{
						    	case 0: channels = 2; break;
						    	case 1: channels = 2; break;
						    	case 2: channels = 2; break;
						    	case 3: channels = 1; break;//Single channel	
						    	}
								
						    	codecInfo = new MediaCodecInfoAudio();
						    	codecInfo.setCodecId(codecId);
						    	codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						    	codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						    	codecInfo.setAudioChannels(channels);
						    	codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
											    	
						    	// Stored for createDecoder's layer and sample rate check.
						    	mp3Layer = headerData.h_layer;
						    	mp3SampleRate = MP3BufferedDecoder.frequency(headerData);
						    	sessionAudio.setCodecInfo(codecInfo);
						    	
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								success = true;
								
								break;
							}
							case 7:
							case 8:
							{
								// These values are fixed rather than read from the packet: mono,
								// 16000 Hz and 1024 samples per frame.
								codecInfo = new MediaCodecInfoAudio();
						    	codecInfo.setCodecId(codecId);
						    	codecInfo.setAudioObjectType(0);
						    	codecInfo.setAudioSamplesPerFrame(1024);
						    	codecInfo.setAudioChannels(1);
						    	codecInfo.setAudioSampleFrequency(16000);
						    	
						    	sessionAudio.setCodecInfo(codecInfo);

								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								success = true;
								
								break;
							}
							case 11:
							{
								// Fixed values: mono, 16000 Hz and 320 samples per frame.
								codecInfo = new MediaCodecInfoAudio();
						    	codecInfo.setCodecId(codecId);
						    	codecInfo.setAudioObjectType(1);
						    	codecInfo.setAudioSamplesPerFrame(320);
						    	codecInfo.setAudioChannels(1);
						    	codecInfo.setAudioSampleFrequency(16000);
						    	
						    	sessionAudio.setCodecInfo(codecInfo);

								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								success = true;
								break;
							}
							case 1:
							{
								if (packet.getSize() < 9)
								    break;
								
								byte[] ac3HeaderBytes = packet.getData();
								int offset = 1; // skip audio pkt type
								// The AC3 frame is parsed from offset 1; a null result leaves
								// success false.
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3HeaderBytes, offset, packet.getSize() - offset);
								if (ac3Frame != null)
							    {
							    	codecInfo = new MediaCodecInfoAudio();
							    	codecInfo.setCodecId(codecId);
							    	codecInfo.setAudioObjectType(0);
							    	codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							    	codecInfo.setAudioChannels(ac3Frame.getChannels());
							    	codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							    	codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							    	
							    	sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
									success = true;
							    }
								
								break;
							}
						}
					}
					
					if (decodeNeeded)
					{
						if (success)
						{
							long encodedFrameNumber = 0;
							if (decoderPending)
							{
								int encoderCount = sessionAudio.getEncoderCount();
								// The decoder is created only when encoders exist. If the codec
								// config is rejected, the return leaves decoderPending true, so
								// creation is tried again on a later successful packet.
								if (encoderCount > 0)
								{
									createDecoder(codecId);
									if (doCodecConfig)
									{
										result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, dataStartOffset, dataSize-dataStartOffset);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -14 - 30) + result);
											return;
										}
									}
								}
								
								decoderPending = false;
							}
							
							if (encoderPending)
							{
								for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
									audioEncoder.setupEncoder();
								encoderPending = false;
							}
						}
	
						// don't pass the codec config to the decoder
						if (!doCodecConfig && !decoderPending && !encoderPending && decoderUsable)
						{
							int encoderCount = sessionAudio.getEncoderCount();
							if (encoderCount > 0)
							{
								// A nonzero value means first-frame setup is already done, so this
								// block runs only until the decoder reports its first frame.
								long audioFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								if (audioFirstFrameDecoded == 0)
								{
									result = 0;

									if (codecId == 7 || codecId == 8)
									{
										// config block: flag byte, sample rate, channel count
										byte[] adpcmConfig = new byte[9];
										// The sample rate defaults to 8000 and is replaced by the
										// timescale of the source stream's RTP audio track when
										// there is one; the channel count is always 1.
										int audioSampleRate = 8000;
										int audioChannels = 1;
										
										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (mediaStream != null)
											{
										    	RTPStream rtpStream = mediaStream.getRTPStream();
										    	if (rtpStream != null)
										    	{
										    		RTPTrack audioTrack = rtpStream.getAudioTrack();
										    		if (audioTrack != null)
										    		{
										    			audioSampleRate = audioTrack.getTimescale();
										    		}
										    	}
											}
										}
										
										int offset = 0;
										adpcmConfig[offset++]=(byte)0x01;
										
										// Two 4-byte fields at offsets 1 and 5 fill the 9-byte
										// block exactly (1 + 4 + 4).
										BufferUtils.intToByteArray(audioSampleRate, adpcmConfig, offset, 4);offset+=4;
										BufferUtils.intToByteArray(audioChannels, adpcmConfig, offset, 4);offset+=4;

										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, adpcmConfig, 0, adpcmConfig.length);
									}
									else
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, dataStartOffset, dataSize-dataStartOffset);

									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 21 + 46) + result);
										return;
									}
									
									audioFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									// If the decoder still has not produced a first frame, the
									// packet is not counted or passed on, and the next packet
									// tries again.
									if (audioFirstFrameDecoded == 0)
										return;
									
									// Rate and channels are read from the native decoder rather
									// than from the codec info. Encoders are initialized with them
									// before the buffers are allocated and the session is updated.
									TranscoderLongByReference sampleRate = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);
									doNativeLogging();
									int newAudioSampleRate = (int)sampleRate.value;
									
									TranscoderLongByReference audioChannels = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, audioChannels);
									doNativeLogging();
									int newAudioChannels = (int)audioChannels.value;
									
									for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
										audioEncoder.initializeEncoder(newAudioChannels, newAudioSampleRate);
									allocateDecoderBuffers(codecId, newAudioChannels, newAudioSampleRate);
									sessionAudio.setDecoderAudioInfo(newAudioChannels, newAudioSampleRate);
								}
								
								// The packet that completed first-frame setup also falls through
								// to here and is decoded as a normal frame.
								if (audioFirstFrameDecoded != 0)
								{
									result = 0;
									if (validateAudioPacket(codecId, data, dataStartOffset, dataSize-dataStartOffset, timecode))
									{
										// The frame number wraps into the buffer ring; for
										// example, frame 130 with 128 total frames uses slot 2.
										long arrayElementNumber = inputFrameNumber % decoderTotalFrames;
										result = nativeSession.audioDecoderDecodeFrame(nativeObj, data, dataStartOffset, dataSize-dataStartOffset, timecode, arrayElementNumber);
									}
									else
									{
										// Warnings go out at skips 1, 251, 501 and so on. A
										// skipped packet leaves result at 0, so it is still
										// counted as sent and queued to the encoders.
										if (skippedFrameCount%250 == 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 115 + 18) + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(codecId) + Base64.toString(63 + 34, "") + (skippedFrameCount + 1));
										}
										skippedFrameCount++;
									}
									
									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(5 - -52, "") + result);
										
										return;
									}
									else
									{
										// increment encoder counters
										synchronized (lock)
					                    {
											// Each non-pass-through encoder gets a frame record
											// for inputFrameNumber, and the session records how
											// many encoders received that frame; nothing is
											// recorded when all encoders are pass-through.
											sessionAudio.incDecoderSentFrames();
											
											int encoderFrameCount = 0;
											for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
											{
												if (audioEncoder.isPassThrough())
													continue;
												
												encoderFrameCount++;
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = inputFrameNumber;
												audioEncoder.addEncoderFrame(decodedFrame);
											}
											
					                        if (encoderFrameCount > 0)
					                        	sessionAudio.addEncoderFrameCounter(inputFrameNumber, encoderFrameCount);
					                    }
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(31 * 5, "") + e.toString()); e.printStackTrace();}
	}
	

}
