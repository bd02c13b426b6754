/*
 * Decodes a source stream's video for a live transcoding session. Packets queued by handlePacket
 * are pulled by run under the session's shared lock, filtered, and passed to decodePacket, which
 * feeds a native decoder and forwards each decoded frame to the session's video scaler worker. The
 * first codec-config packet triggers creation of the native decoder, allocation of the encoder
 * buffers and a one-time setup of every encoder worker; data frames that arrive before that are
 * dropped. A FIFO of frame records carries timecode and frame type from input to output, because
 * the native decoder reports output only through status bits. Packets for pass-through encoders
 * are handed to them directly, and decoding is skipped when no other encoder exists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Supplies the fourcc, GPU ID, decode parameters and logging flags used when the native
	 * decoder is created.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	/**
	 * Session-wide video state: packet queue, frame counters, filters and codec info. Its lock is
	 * also this worker's lock.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives decoded frames. When it is null, frames are still counted as sent but are not
	 * forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Stays true until a codec-config packet arrives while at least one encoder exists. While it
	 * is true, every data frame is dropped.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared once every encoder worker has received the source width, height and frame rate. It
	 * also gates data frames.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * Records of frames submitted to the native decoder, oldest first. Each decoded output takes
	 * the oldest record. The list is touched only inside decodePacket, outside the lock.
	 */
	private List<TranscoderDecodedFrame> decodedFrames=new ArrayList<TranscoderDecodedFrame>();
	
	public TranscoderWorkerVideoDecoder()
	{
		
	}
	
	/**
	 * Must run before the other methods. The base init runs before transcodingSession is read.
	 * Replacing the lock with the session video's lock makes this worker serialize with everything
	 * else that synchronizes on that lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);

		sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates one native buffer set sized to the encoder's total frame count, then one buffer per
	 * configured output frame size. A non-zero result from creating the set logs a warning and
	 * stops. An exception there is only logged; because ret then stays 0, the per-size step still
	 * runs.
	 */
	public void allocateEncoderBuffers(long sourceWidth,long sourceHeight)
	{
		long ret = 0;
		
		try
		{
			ret = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj,sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(29 * 37, "")+  e.toString()); 	    		
		}
		
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 17 - 6)+  this.sessionVideo.getEncoderTotalFrames());
			return;
		}
	
		try 
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : this.sessionVideo.getEncoderFrameSizes())
			{
				// The actual output dimensions are derived from the source width and height before
				// a native buffer is requested with them.
				frameSizeHolder.calculateActualSize(sourceWidth,sourceHeight);

				TranscoderLongByReference frameIndexRef = new TranscoderLongByReference();
				// -1 acts as a sentinel: if the native call leaves the index unset, the check
				// below treats the size as failed.
				frameIndexRef.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
				try
				{
					ret = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(),videoFrameSize.getFitMode(),videoFrameSize.getFourcc(), frameIndexRef);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(16 - 59, "") + frameSizeHolder.toString()+
						JSON.regionMatches("", 561 / 114)+
							 e.toString()); 	    		
				}
				
				// A failed size is logged and keeps its previous frame index. The remaining sizes
				// still get buffers.
				if (ret != 0 || frameIndexRef.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -50 - -56)+ frameSizeHolder.toString() +Base64.toString(27 + 63, ""));
				}
				else
				{
					frameSizeHolder.setFrameIndex(frameIndexRef.value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(68 - 61, "") + e.toString()); 	    		
		}
	}
	
	/**
	 * Runs the native set-up in a fixed order: create, set GPU, apply parameters, optionally dump
	 * parameters, initialize, create buffers, then log a codec summary. A non-zero result from any
	 * step is logged and the sequence continues; only an exception stops it. decodePacket calls it
	 * once, on the first codec-config packet.
	 */
	private final void createDecoder(int videoCodecId)
	{
		try
		{
			int implementation = this.liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId);
			long ret = this.nativeSession.videoDecoderCreate(this.nativeObj,videoCodecId, implementation,this.streamSource.getFourcc());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(211 / 47, "") + ret); 
			
			ret = this.nativeSession.videoDecoderSetGPUID(this.nativeObj,this.streamSource.getGPUID());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -42 - 9) + ret); 
			
			//set parameter values
			Map<String, String> encodingParameters = this.streamSource.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Maps the source's string parameters to native values. Nothing is sent when the
				// map or the resolved list is empty.
				List<TranscoderNativeParameterValue> nativeParamterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (nativeParamterValues != null && nativeParamterValues.size() > 0)
				{
					TranscoderNativeParameterValue nativeParamterValueArray[]=new TranscoderNativeParameterValue[nativeParamterValues.size()];
					nativeParamterValueArray = nativeParamterValues.toArray(nativeParamterValueArray);
					
					ret = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj,nativeParamterValueArray);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 86 + 67)+ ret); 
				}
			}
			
			if (this.streamSource.isLogDecodingParameters())
			{
				// Reads back the current values for logging. The cast below relies on each listed
				// element being a TranscoderNativeParameterHolder.
				List<? extends TranscoderNativeParameterValue> nativeParamterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (nativeParamterList != null && nativeParamterList.size() > 0)
				{
					TranscoderNativeParameterValue nativeParamterValueArray[]=new TranscoderNativeParameterValue[nativeParamterList.size()];
					nativeParamterValueArray = nativeParamterList.toArray(nativeParamterValueArray);
					
					ret = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj,nativeParamterValueArray);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(26 - -14, "")+ ret); 
					else
					{
						TranscoderNativeParameterHolder nativeParameter;
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

						logger.info(JSON.regionMatches("", 55 * 55));
						for(int i=0;i<nativeParamterValueArray.length;i++)
						{
							nativeParameter = (TranscoderNativeParameterHolder)nativeParamterValueArray[i];
							logger.info(JSON.regionMatches("", 15 * 27) + nativeParameter.dataTypeToString() + Base64.toString(52 - 21, "") + nativeParameter.getDescription());
							logger.info(nativeParameter.getGroupName() + "" + nativeParameter.getVariableName() + Base64.toString(14 - -32, "") + nativeParameter.valueToString());
						}
					}
				}
			}
			
			ret =  this.nativeSession.videoDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(684 / 164, "") + ret); 
			
			
			// Creates one buffer per decoder frame. decodePacket picks a slot as the decode frame
			// counter modulo this count.
			ret = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj,this.sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(13 * 33, "")+ ret); 
			
			MediaCodecInfoVideo videoInfo = this.sessionVideo.getCodecInfo();
					
			StringBuffer strBuff = new StringBuffer();
			if (videoInfo != null)
			{
				strBuff.append(Base64.toString(-26 - -57, "") + FLVUtils.videoCodecToString(videoInfo.getCodecId()) + JSON.regionMatches("", 164 / 51));
				// For codec id 7 (AVC in FLV), profile and level are printed by name; for other
				// codecs they are printed as numbers.
				strBuff.append(Base64.toString(9 * 23, "") + (videoInfo.getCodecId()==7?H264Utils.profileIDCToString(videoInfo.getVideoProfile()):(videoInfo.getVideoProfile() + "")) + JSON.regionMatches("", 35 - -33));
				strBuff.append(Base64.toString(10 - 53, "") + (videoInfo.getCodecId()==7?H264Utils.levelIDCToString(videoInfo.getVideoLevel()):(videoInfo.getVideoLevel() + "")) + Base64.toString(6 - -28, ""));
				strBuff.append(JSON.regionMatches("", 486 / 75) + videoInfo.getVideoWidth() + "" +videoInfo.getVideoHeight() + JSON.regionMatches("", 321 / 46));
				strBuff.append(Base64.toString(54 - -63, "") + videoInfo.getDisplayWidth() + "" +videoInfo.getDisplayHeight() + Base64.toString(52 - 38, ""));
				strBuff.append(Base64.toString(107 - 7, "") + videoInfo.getFrameRate());
			}
			
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + strBuff.toString() + "", null, Base64.toString(537 / 124, ""), "", 200, liveStreamTranscoder.getStreamName());
			// Set only after the summary has been logged.
			this.streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(-46 - 47, "") + e.toString()); 	    		
		}
	}


	@Override
	protected boolean isWorkWaiting() 
	{
		// Reads under the lock, because handlePacket and incDecoderCurrentFrame change the session
		// state. An inactive worker never reports waiting work.
		synchronized(this.lock)
		{
			if (this.active == false)
				return false;
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Only queues the packet and asks the base to schedule work. The decoding itself happens in
	 * run.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		synchronized(this.lock)
		{
			TranscoderAMFPacketHolder packetHolder= new TranscoderAMFPacketHolder(packet);
			this.sessionVideo.addPacket(packetHolder);
			runIfNeeded();
		}
	}
	
	/**
	 * Advancing the session's decoder frame counter can change what getDecoderNextFrame returns,
	 * so run is asked to check again.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			this.sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides on one packet under the lock, then decodes outside it. The method returns,
	 * clearing isRunning and calling runIfNeeded, when the worker is inactive, after more than
	 * maxCycleCount counted passes, when the next decoder frame is negative, or when the queue is
	 * empty. Exceptions are logged and the loop continues.
	 */
	public void run()
	{
		int loopCount = 0;
		AMFPacket packet = null;
		long decoderNextFrame = -1;
		
		
		while(true)
		{
			try
			{
				packet = null;
				decoderNextFrame = -1;
				
				// while a packet is still in process, decoding continues without a new packet
				boolean ignorePacket = false;
				
				synchronized(this.lock)
				{
					// With maxCycleCount at 10, the worker yields after 11 counted passes.
					// runIfNeeded gives any remaining work a chance to be picked up again.
					if (this.active == false || loopCount > maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = this.sessionVideo.getDecoderNextFrame();
					
					if (decoderNextFrame < 0)
					{
						this.isRunning = false;
						runIfNeeded();
						return;						
					}
						
					// While the decoder still holds a packet, no new packet is popped. packet
					// stays null, so decodePacket only drains the decoder.
					if (this.sessionVideo.isPacketInProcess() == false)
					{
						TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
						if (packetHolder == null)
						{
							this.isRunning = false;
							runIfNeeded();
							return;
						}
						packet=packetHolder.packet;
						
						// Codec-config packets bypass both filters, so decoder set-up is never
						// skipped.
						if (packet != null && FLVUtils.isVideoCodecConfig(packet) == false)
						{
							boolean curPacketIsKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							boolean lastKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
							
							int decoderFilter = this.sessionVideo.getDecoderFilter();
							// Filter 255 drops every non-config packet. Filter 1 drops a non-key
							// frame unless the last decoded frame was a key frame. Ignored packets
							// never reach decodePacket, which records that state, so K P P P K P
							// yields K P K P.
							if (decoderFilter == 255 || (decoderFilter == 1 && !curPacketIsKeyFrame && !lastKeyFrame))
								ignorePacket = true;
							
							if (!ignorePacket)
							{
								// The wait-for-key check applies only to packets the filter kept.
								// The first key frame clears the wait.
								if (this.sessionVideo.isWaitForKeyFrame() == true)
								{
									if (curPacketIsKeyFrame == false)
										ignorePacket = true;
									else
										this.sessionVideo.setWaitForKeyFrame(false);
								}
							}
						}
					}
					

					// Ignored packets do not count toward maxCycleCount, so a long run of dropped
					// packets does not end the pass early.
					if (!ignorePacket)
						loopCount++;
				}
			
				if (!ignorePacket)
				{
					// Called outside the lock, so handlePacket is not blocked while native
					// decoding runs.
					decodePacket(packet,decoderNextFrame);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(73 - 7, "")+e.toString());
			}
		}
	}

	/**
	 * Returns 0.0 when the stream, RTP stream, video track or track value is missing, or when the
	 * value does not parse. Callers treat any value of 0 or below as unknown.
	 */
	private final double getRtpFrameRate()
	{
		IMediaStream stream = this.liveStreamTranscoder.getStream();
		if (stream != null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack videoTrack = rtpStream.getVideoTrack();
				if (videoTrack != null)
				{
					String frameRateStrValue = videoTrack.getTrackInfo(JSON.regionMatches("", 55 - -40));
					if (frameRateStrValue != null)
					{
						try
						{
							return Double.parseDouble(frameRateStrValue);
						}catch(Exception e) {}
					}
				}
			}
		}
		
		return 0.0d;
	}
	
	/**
	 * Works in two phases: it submits the packet if there is one, then polls the native decoder
	 * until the input is consumed or a frame comes out. A null packet skips straight to polling.
	 */
	private final void decodePacket(AMFPacket packet,long currentDecodeFrame)
	{
		try
		{
			boolean copyPacket = true;

			// The first five bytes form the FLV video tag header (for AVC: the frame-type/codec
			// byte, the packet type and a three-byte composition offset). Only the bytes after it
			// go to the native decoder, for every codec.
			int videoCodecConfigCopyOffset = 5;
			int videoCodec;
			long frameType;
			long timecode;
			long timecodeOffset = 0L;
			long ret = 0;
			long decoderTotalFrames = this.sessionVideo.getDecoderTotalFrames();
			
			if (packet != null)
			{
				TranscoderDecodedFrame decodedFrame;
			
				byte[] data;
				int size;
				
				// FLV tag type 9 is video. Any other tag is ignored.
				if (packet.getType() != 9)
					return;
	
				int passThroughCount = this.sessionVideo.getPassThroughCount();
				// Each pass-through encoder gets the raw packet. If every encoder is pass-through,
				// the frame is counted as sent and marked done, and copyPacket stops it from being
				// submitted. Config packets still go through the set-up below.
				if (passThroughCount > 0)
				{
					int encoderWorkerCount=0;
					
					for(TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers())
					{
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							encoderWorkerCount++;
					}
					
					if (encoderWorkerCount == 0)
					{
						copyPacket = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isVideoCodecConfigFrame = FLVUtils.isVideoCodecConfig(packet);
				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	
				// Only non-config packets update the key-frame state that filter 1 in run reads.
				if (!isVideoCodecConfigFrame)
					this.sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);
				
				data = packet.getData();
				size = packet.getSize();
				
				// A packet with no payload beyond the header is skipped. This also keeps the
				// header reads and the offset copies below within bounds.
				if (size <= videoCodecConfigCopyOffset)
					return;
				
				int width,height;
				double frameRate;
				
				// Zero means unknown. If no codec case fills the values in, encoder buffers are
				// not allocated.
				frameRate = width = height = 0;

				timecode = packet.getAbsTimecode();
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				// The frame type and codec id both come from the first header byte.
				frameType = FLVUtils.getFrameType(data[0]);
				videoCodec = FLVUtils.getVideoCodec(data[0]);
				
				// Adds the composition offset to the decode timestamp. For example, 1000 plus 66
				// gives a timecode of 1066.
				timecode += timecodeOffset;

				// Each config case parses the codec's configuration, stores it in the session and
				// publishes a MediaCodecInfoVideo holding a copy of the config bytes. The display
				// dimensions, not the coded ones, drive buffer allocation and encoder set-up.
				if (isVideoCodecConfigFrame)
				{
					switch(videoCodec)
					{
						case 7:
						{
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(data,videoCodecConfigCopyOffset);
			    			if (h264Info != null) 
			    			{
			    				this.sessionVideo.setDecoderConfigInfo(h264Info);
			    				
				    			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
				    			byte[] avccBytes = new byte[data.length-videoCodecConfigCopyOffset];
				    			System.arraycopy(data,videoCodecConfigCopyOffset, avccBytes, 0,avccBytes.length);
				    			videoInfo.setCodecId(videoCodec);
				    			videoInfo.setVideoLevel(h264Info.levelIDC);
				    			videoInfo.setVideoProfile(h264Info.profileIDC);
				    			videoInfo.setVideoWidth(h264Info.width);
				    			videoInfo.setVideoHeight(h264Info.height);
				    			videoInfo.setDisplayWidth(h264Info.displayWidth);
				    			videoInfo.setDisplayHeight(h264Info.displayHeight);
				    			videoInfo.setFrameRate(h264Info.frameRate);
				    			videoInfo.setCodecConfig(avccBytes);
				    			
				    			width = h264Info.displayWidth;
				    			height = h264Info.displayHeight;
				    			frameRate = h264Info.frameRate;
				    			
				    			this.sessionVideo.setCodecInfo(videoInfo);
				    			this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
			    			}
			    		
							break;
						}
						case 10:
						{
				    		//CONFIG Data
							MPEG4CodecConfigInfo mp4Info = MPEG4Utils.decodeConfigBytes(data, videoCodecConfigCopyOffset, data.length-videoCodecConfigCopyOffset);
							if (mp4Info != null)
							{
								System.out.println(JSON.regionMatches("", 1293 / 211) + mp4Info.toString());
								this.sessionVideo.setDecoderConfigInfo(mp4Info);
								
				    			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
				    			byte[] configBytes = new byte[data.length-videoCodecConfigCopyOffset];
				    			System.arraycopy(data,videoCodecConfigCopyOffset, configBytes, 0,configBytes.length);
				    			videoInfo.setCodecId(videoCodec);
				    			videoInfo.setVideoLevel(mp4Info.level);
				    			videoInfo.setVideoProfile(mp4Info.profile);
				    			videoInfo.setVideoWidth(mp4Info.frameWidth);
				    			videoInfo.setVideoHeight(mp4Info.frameHeight);
				    			videoInfo.setDisplayWidth(mp4Info.displayWidth);
				    			videoInfo.setDisplayHeight(mp4Info.displayHeight);
				    			videoInfo.setFrameRate(mp4Info.frameRate);
				    			videoInfo.setCodecConfig(configBytes);

				    			width = mp4Info.displayWidth;
				    			height = mp4Info.displayHeight;
				    			frameRate = mp4Info.frameRate;
				    			
				    			this.sessionVideo.setCodecInfo(videoInfo);
				    			this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
						}
						case 11:
						{
				    		//CONFIG Data
							MPEG2CodecConfigInfo mp2Info = MPEG2Utils.decodeConfigBytes(data, videoCodecConfigCopyOffset, data.length-videoCodecConfigCopyOffset);
							if (mp2Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(mp2Info);
								
				    			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
				    			byte[] configBytes = new byte[data.length-videoCodecConfigCopyOffset];
				    			System.arraycopy(data,videoCodecConfigCopyOffset, configBytes, 0,configBytes.length);
				    			videoInfo.setCodecId(videoCodec);
				    			videoInfo.setVideoLevel(mp2Info.level);
				    			videoInfo.setVideoProfile(mp2Info.profile);
				    			videoInfo.setVideoWidth(mp2Info.frameWidth);
				    			videoInfo.setVideoHeight(mp2Info.frameHeight);
				    			videoInfo.setDisplayWidth(mp2Info.displayWidth);
				    			videoInfo.setDisplayHeight(mp2Info.displayHeight);
				    			videoInfo.setFrameRate(mp2Info.frameRate);
				    			videoInfo.setCodecConfig(configBytes);

				    			width = mp2Info.displayWidth;
				    			height = mp2Info.displayHeight;
				    			frameRate = mp2Info.frameRate;

				    			
				    			this.sessionVideo.setCodecInfo(videoInfo);
				    			this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
			    			}
							break;
						}
					}
					
					// The frame rate falls back from the config, to the RTP track value, to the
					// source stream's frame rate. For example, a config reporting 0 and an RTP
					// value of 25 gives 25.
					if (frameRate <= 0.0d)
					{
						double rtpFrameRate = getRtpFrameRate();
						if (rtpFrameRate > 0)
							frameRate = rtpFrameRate;
					}
					
					if (frameRate <= 0.0d)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 27 - -22) + this.liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 35 * 45) + frameRate);
					}
					
					double sourceStreamMaxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// The replacement is the source stream's frame rate, not the maximum. For
					// example, a config of 120 with a maximum of 60 and a source rate of 30 gives
					// 30.
					if (sourceStreamMaxFrameRate > 0.0d && frameRate >  this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 98 + 16)+this.liveStreamTranscoder.getContextStr()+JSON.regionMatches("", 47 + 80)+sourceStreamMaxFrameRate+Base64.toString(13 * 17, "")+frameRate);
					}
					
					// The native decoder is used only when the session has encoders. With none,
					// decoderInitPending stays true and every data frame returns below.
					if (this.sessionVideo.getEncoderCount() > 0)
					{
						if (this.decoderInitPending)
						{
							// On the first config packet: buffers are allocated only when the
							// display size is known.
							createDecoder(videoCodec);
							
							if (width > 0 && height > 0)
							{
								allocateEncoderBuffers(width,height);
							}
							
							this.decoderInitPending = false;
						}
		    			 
						// Every config packet is fed to the decoder, later ones included. A
						// failure returns before encoder set-up, so a later config packet can
						// still complete it.
						ret = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj,data, videoCodecConfigCopyOffset, size-videoCodecConfigCopyOffset);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -24 - 60)+ ret); 
							return;
						}
					}

					// Runs once. A later config packet with a different size does not reach the
					// encoders again.
					if (this.encoderSetupPending == true)
					{
						for (TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers())
						{
							encoderWorker.setSourceVideoParams(width,height,frameRate);
							encoderWorker.setupEncoder();
						}
						this.encoderSetupPending = false;
					}
				}

				// Frames are submitted only when they must be copied, are not config data, and
				// both the decoder and the encoders are ready.
				if (!copyPacket || isVideoCodecConfigFrame || this.decoderInitPending || this.encoderSetupPending)
					return;

				// frameCount passes its pre-increment value to both hooks.
				this.sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
				
				decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				// The record is appended before submission so that the output step below can find
				// it.
				this.decodedFrames.add(decodedFrame);
				this.nativeSession.videoDecoderAddFrame(this.nativeObj,data, videoCodecConfigCopyOffset, size-videoCodecConfigCopyOffset, timecode, frameType);
				doNativeLogging();
				
				// Cleared only when the decoder reports its input consumed. Until then, run pops
				// no new packets.
				this.sessionVideo.setPacketInProcess(true);
			
				this.sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
				frameCount++;
			}
			
			TranscoderLongByReference decoderStatusByRef= new TranscoderLongByReference();
			boolean decodeLoop = true;
			
			do
			{
				decoderStatusByRef.value = 0;
				
				// Decoder slots form a ring. For example, 4 total frames and frame 9 give slot 1.
				this.nativeSession.videoDecoderDecode(this.nativeObj,currentDecodeFrame%decoderTotalFrames, decoderStatusByRef);
				doNativeLogging();

				TranscoderDecodedFrame decodedFrame = null;
				
				// Bit 0x01 means the input packet has been consumed.
				if ((decoderStatusByRef.value & 0x01) == 0x01)
				{
					this.sessionVideo.setPacketInProcess(false);
					
					decodeLoop = false;
				}
				
				boolean gotFrame = false;
				boolean lastDecodedFrame = false;
				// Bits 0x02 and 0x04 together mark an output frame, and the oldest record is
				// paired with it. If the FIFO is empty, the frame is neither counted nor
				// forwarded.
				if ((decoderStatusByRef.value & 0x02) == 0x02 && (decoderStatusByRef.value & 0x04) == 0x04)
				{
					gotFrame = true;
					//frame was decoded
					if (this.decodedFrames.size() > 0)
						decodedFrame = this.decodedFrames.remove(0);
					if ((decoderStatusByRef.value & 0x08) == 0x08)
						lastDecodedFrame = true;
					
					decodeLoop = false;
				}

		    	// The lock guards the session counters and the scaler hand-off.
		    	synchronized(this.lock)
		    	{

					if (gotFrame)
			    	{
			    		if (decodedFrame != null)
			    		{
			    			this.sessionVideo.incDecoderSentFrames();
			    			
			    			//add decoded frame to queue
			    			if (this.videoScaler != null)
			    			{
			    				// Tags the frame with the decode frame counter whose slot it was
			    				// decoded into.
			    				decodedFrame.decoderNextFrame = currentDecodeFrame;
			    				this.videoScaler.addDecodedFrame(decodedFrame);
			    			}
			    		}
	
			    		decodeLoop = false;
			    	}
				}
		    	
		    	
			}while(decodeLoop);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(21 * 39, "") + e.toString()); 
			e.printStackTrace();
		}	    
	}
}
