/*
 * Transcodes a batch of on-demand FLV-style AMF video packets into re-encoded H.264 through a
 * native transcoder session, writing the new data back into the same packet objects. transcode2
 * runs init lazily on its first call. On a codec config packet it reads the AVC configuration into
 * videoCodecInfo, then sets up the decoder and the encoder once each, guarded by the needs* flags.
 * Each later frame goes to the native decoder, decoded frames go to the encoder, and encoded
 * output replaces the data of the queued input packets in arrival order. After most native calls
 * doNativeLogging drains native log statements into the server logger. Each call also dumps the
 * input video as an Annex B byte stream to a numbered file.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNativeStandIn;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class TranscoderVODDestination
{
	/**
	 * Used as the suffix of getContextStr and in the encoder warnings of setupEncoder and
	 * transcode2.
	 */
	private String name = JSON.regionMatches("", -40 - -36);
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;

	/**
	 * transcode2 clears each flag after the first init, decoder setup and encoder setup, whether
	 * or not that step succeeded, so it never runs them again for this destination.
	 */
	private boolean needsInit = true;
	private boolean needsDecoderSetup = true;
	private boolean needsEncoderSetup = true;

	private TranscoderSessionNativeStandIn nativeSession = null;
	/**
	 * Native instance id from createInstance; zero means no instance, which shutdown checks before
	 * destroying.
	 */
	private long instanceHandle = 0;

	/**
	 * Filled by videoEncoderBufferAdd in allocateEncoderBuffers.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference bufferRef = new TranscoderLongByReference();

	/**
	 * Set from each decodable AVC config packet in transcode2; setupEncoder reads its frame rate,
	 * so it must be set before encoder setup.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Incremented once per transcode2 call and used to number that call's dump file.
	 */
	int transcodeCount = 0;


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Needs session to be set; a null session throws NullPointerException here, and every log line
	 * that carries the context string goes through this.
	 */
	public String getContextStr()
	{
		return session.getContextStr() + "" + name;
	}

	/**
	 * Uses nativeSession and instanceHandle, so it only works after init has created the native
	 * session.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, statements);
		// No pending native statements means nothing to log, and no logger is looked up.
		if (statements.size()<=0)
			return;

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		for(TranscoderLogStatement statement : statements)
		{
			String contextStr = JSON.regionMatches("", -50 - -13);
			// A negative contextType keeps the default context text; any other value substitutes
			// this destination's context.
			if (statement.contextType>=0)
				contextStr = getContextStr();

			// Every occurrence of the placeholder text in the native message is replaced by the
			// chosen context.
			statement.statement = JSON.regionMatches("", 23 - 32) + statement.statement.replace(Base64.toString(95 - 25, ""), contextStr);

			// Levels 5 down to 1 map to fatal, error, warn, info and debug; any other level is
			// silently dropped.
			switch(statement.level)
			{
				case 5:
					logger.fatal(statement.statement);
					break;
				case 4:
					logger.error(statement.statement);
					break;
				case 3:
					logger.warn(statement.statement);
					break;
				case 2:
					logger.info(statement.statement);
					break;
				case 1:
					logger.debug(statement.statement);
					break;
			}
		}
	}

	public void shutdown()
	{
		try
		{
			// Destroys only a live instance and then zeroes the handle, so a second shutdown does
			// nothing; if destroyInstance throws, the handle keeps its value and the error is only
			// logged.
			if (instanceHandle!=0)
				nativeSession.destroyInstance(instanceHandle);

			instanceHandle=0;
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			logger.error(JSON.regionMatches("", 37 * 33)+getContextStr()+JSON.regionMatches("", 791 / 122)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Failures are logged, never thrown, so the caller cannot tell whether the instance is usable;
	 * transcode2 clears needsInit either way.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNativeStandIn();
			if (nativeSession==null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(JSON.regionMatches("", 481 / 88)+getContextStr()+JSON.regionMatches("", 398 / 103));
				return;
			}

			instanceHandle = nativeSession.createInstance();
			// Logging runs before the zero check so native messages from a failed creation are
			// still reported.
			doNativeLogging();
			// A zero handle means no instance; returning here skips the native library path and
			// initInstance.
			if (instanceHandle==0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(JSON.regionMatches("", 50 - 48)+getContextStr()+JSON.regionMatches("", 597 / 123));
				return;
			}

			String networkAddress = (String)MediaStreamBase.sinfo.get("");
			String addressHex = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), networkAddress);
			int m = addressHex.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 80 - 20))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
			// The license challenge is answered only when the search above finds its text; indexOf
			// gives -1 otherwise.
			if(m>=0)
			{
				TranscoderLongByReference keyRef = new TranscoderLongByReference();

				// The native session fills keyRef.value with a 64-bit challenge, which is turned
				// into 8 bytes below.
				nativeSession.getLicenseChallenge(instanceHandle, keyRef);

				byte[] xorBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] key = BufferUtils.longToByteArray(keyRef.value);

				// Unsigned bytes 3 and 5 of the challenge pick the starting offsets into the key
				// and into xorBytes.
				int k1 = key[3]&0xff;
				int k2 = key[5]&0xff;

				// Sixteen passes over an 8-byte key XOR each key byte twice; for example with
				// k1=10 and k2=3, pass 0 changes key[2] with xorBytes[3] and pass 8 changes key[2]
				// again with xorBytes[11]. xorBytes needs at least 16 bytes, or the loop throws
				// into the catch below.
				for(int i = 0; i < 16; i++)
				{
					key[(k1+i)%8] = (byte)(key[(k1+i)%8]^xorBytes[(k2+i)%16]);
				}

				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(key));
			}

			// The native library path is set before initInstance, which comes last.
			nativeSession.setNativeLibPath(instanceHandle,Bootstrap.getNativeLibPath());

			nativeSession.initInstance(instanceHandle);

		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			logger.error(JSON.regionMatches("", 92 + 109)+getContextStr()+JSON.regionMatches("", -5 - 19)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the decoder, sets its GPU id, initializes it and creates one buffer set; a nonzero
	 * result at any step is logged as a warning but the later steps still run.
	 */
	private final void setupDecoder(int videoCodecId)
	{
		try
		{
			long result = 0;

			// The same format constant is passed to videoEncoderBufferAdd, so decoder output and
			// encoder buffer use one format.
			result = nativeSession.videoDecoderCreate(instanceHandle, videoCodecId, 0, 0x32315659);
			doNativeLogging();
			if (result!=0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(404 / 77, "")+result);

			// -1 is also the GPU id setupEncoder passes.
			result = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();
			if (result!=0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(27 - -45, "")+result);

			result = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (result!=0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(83 - 47, "")+result);

			result = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			doNativeLogging();
			if (result!=0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -45 - 4)+result);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.error(Base64.toString(9 * 25, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	public void allocateEncoderBuffers()
	{
		long result = 0;

		try {
			// If this call throws, result stays 0 and the buffer add below is still attempted.
			result = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.regionMatches("", 33 * 45)+ex.toString());
		}
		// A nonzero result from creating the buffer set skips adding the buffer.
		if (result!=0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(JSON.regionMatches("", 43 * 51));
			return;
		}

		try {
			// Reset before each add, so it holds -1 unless the native call writes a buffer id.
			encoderBufferRef.value=-1;
			try {
				// 800x600 matches the frame size set in setupEncoder.
				nativeSession.videoEncoderBufferAdd(instanceHandle, 800, 600, 5, 0x32315659, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.regionMatches("", 57 * 37)+ex.toString());
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.toString(95 + 82, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs the encoder steps in order; the first nonzero result logs a warning with the name and
	 * codec and returns, leaving the encoder only partly configured.
	 */
	public void setupEncoder(int videoCodecId)
	{
		long result = 0;

		try
		{
			TranscoderLongByReference bufferSetRef = new TranscoderLongByReference();

			result = nativeSession.videoEncoderAdd(instanceHandle, videoCodecId, 0, bufferSetRef);
			if (result!=0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 25 * 41)+name+JSON.regionMatches("", 189 / 33)+FLVUtils.videoCodecToString(videoCodecId));
				return;
			}
			else
			{
				// The buffer set id returned by videoEncoderAdd is passed to every later encoder
				// setter.
				long bufferSet = bufferSetRef.value;
				doNativeLogging();

				result = nativeSession.videoEncoderSetDefaults(instanceHandle, bufferSet, 0, 0);					
				doNativeLogging();
				if (result!=0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 112 - 19) + name + Base64.toString(1037 / 191, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.toString(407 / 60, "") + result);
					return;
				}

				{

					// With videoCodecInfo still null this throws NullPointerException, which the
					// catch below logs as a warning.
					result = nativeSession.videoEncoderSetFrameRate(instanceHandle, bufferSet, videoCodecInfo.getFrameRate());
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -6 - -53)+name+JSON.regionMatches("", 1211 / 202)+FLVUtils.videoCodecToString(videoCodecId)+Base64.toString(10 - 5, "")+result);
						return;
					}

					// Bitrate, frame size, header repeat and GPU id are fixed here rather than
					// taken from the source stream.
					result = nativeSession.videoEncoderSetBitrate(instanceHandle, bufferSet, 800000);
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -51 - 14)+name+JSON.regionMatches("", 99 + 107)+FLVUtils.videoCodecToString(videoCodecId)+Base64.toString(5 * 3, "")+result);
						return;
					}

					int width = 800;
					int height = 600;
					boolean repeatHeaders = true;
					long gpuId = -1;

					result = nativeSession.videoEncoderSetFrameSize(instanceHandle, bufferSet, width, height);
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 3 * 45)+name+Base64.toString(3 * 53, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.toString(49 * 39, "")+result);
						return;
					}

					result = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, bufferSet, repeatHeaders?1:0);
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 15 * 31)+name+Base64.toString(29 * 47, "")+FLVUtils.videoCodecToString(videoCodecId)+JSON.regionMatches("", 1178 / 186)+result);
						return;
					}

					result = nativeSession.videoEncoderSetGPUID(instanceHandle, bufferSet, gpuId);
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(1112 / 225, "")+name+JSON.regionMatches("", 21 * 17)+FLVUtils.videoCodecToString(videoCodecId)+Base64.toString(13 * 45, "")+result);
						return;
					}

					// Initialization comes last, after every setting has been applied.
					result = nativeSession.videoEncoderInitialize(instanceHandle, bufferSet);
					doNativeLogging();
					if (result!=0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -10 - -37)+name+Base64.toString(-57 - 20, "")+FLVUtils.videoCodecToString(videoCodecId)+JSON.regionMatches("", 1061 / 202)+result);
						return;
					}
				}
			}
		}

		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			// result holds the value of the last native call that ran before the exception.
			logger.warn(JSON.regionMatches("", -21 - 3)+name+JSON.regionMatches("", 3 * 15)+result);
			ex.printStackTrace();
		}
	}

	/**
	 * Only FLV video packets (type 9) are handled; other types pass through untouched. Errors stop
	 * the rest of the batch but are only logged, and the dump file is closed in every case.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		// 7 is the FLV codec id for AVC, used for the native calls and the rebuilt packet headers.
		int videoCodecId = 7;
		
		List<AMFPacket> outPackets = new ArrayList<AMFPacket>();
		
		String transcodeInputFileName = Base64.toString(32 - 54, "");
		
		transcodeCount++;
		
		long millis = System.currentTimeMillis();
		
		AMFPacket codecConfigPacket = null;

		byte[] configData = null;
		RandomAccessFile outFile = null;
		
		try
		{
			// One dump file per call, named from the base name, transcodeCount and a suffix.
			outFile = new RandomAccessFile(transcodeInputFileName+Base64.toString(72 + 42, "")+transcodeCount+Base64.toString(198 / 61, ""), JSON.regionMatches("", 28 - -58));

			if (needsInit)
			{
				// init runs before any packet so the native instance exists for the decoder and
				// encoder calls.
				init();
				needsInit = false;
			}

			for(AMFPacket packet : packets)
			{
				int type = packet.getType();
				long timecode = packet.getAbsTimecode();
				int dataLen = packet.getSize();
				byte[] data = packet.getData();

				switch(type)
				{
					case 9:
						long decoderPacketHandle = 0;
						
						long encoderBufferSet = 0;
						long encoderPacketHandle = 0;

						if (FLVUtils.isVideoCodecConfig(packet))
						{
							codecConfigPacket = packet;

							if(outFile!=null)
							{
								// The AVCC record starts after the 5-byte FLV video header:
								// codec/frame byte, packet type and a 3-byte composition time.
								H264CodecConfigParts ccp = H264Utils.breakApartAVCC(data, 5, dataLen-5);
								if(ccp!=null)
								{
									// Only the first PPS is written to the dump.
									byte[] pps = ccp.ppss.get(0);
									
									// access unit delimiter, then SPS and PPS, each behind a 4-byte start code
									configData = new byte[4+1+1+4+ccp.sps.length+4+pps.length];
									
									// Layout for a 20-byte SPS and 4-byte PPS (38 bytes): start
									// code 0..3, access unit delimiter 4..5, start code 6..9, SPS
									// 10..29, start code 30..33, PPS 34..37.
									int p = 0;

									// A new array is zero-filled, so setting the fourth byte
									// yields the 00 00 00 01 start code.
									configData[p+3] = 1;p+=4;
									configData[p] = 0x09;p+=1;
									configData[p] = 0x00;p+=1;
									
									configData[p+3] = 1;p+=4;
									System.arraycopy(ccp.sps, 0, configData, p, ccp.sps.length);p+=ccp.sps.length;
									configData[p+3] = 1;p+=4;
									System.arraycopy(pps, 0, configData, p, pps.length);p+=pps.length;
								}
							}

							// If the AVCC cannot be decoded, videoCodecInfo keeps its previous
							// value, which may still be null.
							H264CodecConfigInfo cci = H264Utils.decodeAVCC(data, 5);
							if (cci!=null)
							{
								videoCodecInfo = new MediaCodecInfoVideo();

								// The copy runs to the end of the data array, not to dataLen.
								byte[] codecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);

								videoCodecInfo.setCodecId(videoCodecId);
								videoCodecInfo.setVideoLevel(cci.levelIDC);
								videoCodecInfo.setVideoProfile(cci.profileIDC);
								videoCodecInfo.setVideoWidth(cci.width);
								videoCodecInfo.setVideoHeight(cci.height);
								videoCodecInfo.setDisplayWidth(cci.displayWidth);
								videoCodecInfo.setDisplayHeight(cci.displayHeight);
								videoCodecInfo.setFrameRate(cci.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
							}

							// Setup happens on the first config packet only; later config packets
							// update videoCodecInfo and reach the decoder but do not reconfigure
							// the encoder.
							if (needsDecoderSetup)
							{
								setupDecoder(videoCodecId);
								needsDecoderSetup = false;
							}
							if (needsEncoderSetup)
							{
								// The encoder buffer set is created before the encoder is added
								// and configured.
								allocateEncoderBuffers();
								setupEncoder(videoCodecId);
								needsEncoderSetup = false;
							}
							
							long rc2 = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, data, 5, dataLen-5);
							doNativeLogging();
							if (rc2!=0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(37 - 57, "")+getContextStr()+JSON.regionMatches("", 35 * 19)+rc2);
							}
						}
						else
						{
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							int frameType = FLVUtils.getVideoFrameType(packet); 

							// configData is local, so frames are dumped only after a config packet
							// earlier in this same call.
							if(configData!=null && outFile!=null)	
							{
								// Byte 5 is the delimiter's payload byte; frame types 1, 2 and 3
								// set it, and any other type leaves the last value.
								switch(frameType)
								{
									case 1:
										configData[5] = 0x10;
										break;
									case 2:
										configData[5] = 0x30;
										break;
									case 3:
										configData[5] = 0x50;
										break;
								}
								// The delimiter, SPS and PPS are written again before every frame.
								outFile.write(configData);
								
								// Walks the 4-byte length-prefixed NAL units after the 5-byte
								// header; with dataLen 30 and a first length of 10, the unit at
								// 9..18 is written and p moves to 19, and a length that runs past
								// dataLen ends the walk.
								int p = 5;
								while(p+4<=dataLen)
								{
									int nalLen = BufferUtils.byteArrayToInt(data, p, 4);
									p+=4;
									
									if(p+nalLen<=dataLen)
									{
										// The first four bytes of configData are the start code
										// put in front of each NAL unit.
										outFile.write(configData, 0, 4);
										outFile.write(data, p, nalLen);
									}
									else
									{
										break;
									}
									
									p+=nalLen;
								}
							}

							List<TranscoderPacket> outList = new ArrayList<TranscoderPacket>();

							long rc = 0;
							
							nativeSession.videoDecoderAddFrame(instanceHandle, data, 5, dataLen-5, timecode, frameType);
							doNativeLogging();
							
							// Input packets wait here in arrival order until encoded data is
							// written into them.
							outPackets.add(packet);
										
							TranscoderLongByReference flagsRef = new TranscoderLongByReference();

							boolean waitForHeaders = true;
							boolean gotFrame = false;

							// The loop repeats until a decode call reports flag bit 1; in any pass
							// with bits 2 and 4 set, a decoded frame is transferred and encoded.
							do
							{
								// Cleared before each decode so the bits reflect only that call.
								flagsRef.value = 0;
								nativeSession.videoDecoderDecode(instanceHandle, decoderPacketHandle, flagsRef);
								doNativeLogging();

								if ((flagsRef.value&1)==1)
								{
									waitForHeaders = false;
									gotFrame = true;
								}

								if ((flagsRef.value&2)==2 && (flagsRef.value&4)==4)
								{
									boolean isKeyFrameDecoded = (flagsRef.value&8)==8;
									
									FLVUtils.isVideoKeyFrame(outPackets.get(0));
									// 1 for a key input frame and 2 otherwise, taken from the
									// current input packet and passed to the encoder.
									int keyFrameTimecode = isKeyFrame?1:2;

									try
									{
										nativeSession.videoDecoderTransferFrame(instanceHandle, decoderPacketHandle, decoderPacketHandle);
										doNativeLogging();
									}
									catch (Exception ex)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", -13 + 65)+ex.toString());
									}
									rc = nativeSession.videoEncoderAddFrame(instanceHandle, encoderBufferSet, decoderPacketHandle, encoderPacketHandle, keyFrameTimecode);
									doNativeLogging();
									if (rc!=0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", -18 - -6)+name+JSON.regionMatches("", 89 - 30)+rc);
									}

									// Encoded frames from every pass collect in outList for this
									// input packet.
									rc = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderBufferSet, outList);
									doNativeLogging();
									if (rc!=0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 742 / 126)+name+JSON.regionMatches("", 1244 / 235)+rc);
									}

									gotFrame = true;
								}
							}
							while(waitForHeaders || !gotFrame);

							for(TranscoderPacket transcoderPacket : outList)
							{
								if (codecConfigPacket!=null)
								{
									if (transcoderPacket.buffer!=null && transcoderPacket.len>0)
									{
										// The parameter sets inside the first encoded frame are
										// used to rebuild the config packet for the new stream.
										RTPPacketCodecConfigInfo configParts = H264Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
										if (configParts!=null)
										{
											byte[] avcc = H264Utils.codecConfigInfoToAVCC(configParts);
											if (avcc!=null)
											{
												H264CodecConfigInfo cci = H264Utils.decodeAVCC(avcc, 0);
												if (cci!=null)
												{
													MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();

													mediaCodecInfo.setCodecId(7);
													mediaCodecInfo.setVideoLevel(cci.levelIDC);
													mediaCodecInfo.setVideoProfile(cci.profileIDC);
													mediaCodecInfo.setVideoWidth(cci.width);
													mediaCodecInfo.setVideoHeight(cci.height);
													mediaCodecInfo.setDisplayWidth(cci.displayWidth);
													mediaCodecInfo.setDisplayHeight(cci.displayHeight);
													mediaCodecInfo.setFrameRate(cci.frameRate);
													mediaCodecInfo.setCodecConfig(avcc);
													
													int dts = 0;

													int len = avcc.length;
													byte[] newData = new byte[5+len];
													// 7+16 gives 0x17, a key frame with the AVC codec;
													// byte 1 of 0 marks a sequence header, and the
													// composition time is 0.
													newData[0] = (byte)(videoCodecId+16);
													newData[1] = 0;
													newData[2] = (byte)((dts>>16)&0xff);
													newData[3] = (byte)((dts>>8)&0xff);
													newData[4] = (byte)(dts&0xff);

													System.arraycopy(avcc, 0, newData, 5, avcc.length);

													codecConfigPacket.setDataBuffer(newData);
												}
											}
										}
									}
									// Cleared after the first encoded frame whether or not its
									// config was found, so the config packet is rewritten at most
									// once per call.
									codecConfigPacket = null;
								}
								
								if (transcoderPacket.buffer!=null && transcoderPacket.len>0 && outPackets.size()>0)
								{
									int dts = 0;

									int len = transcoderPacket.buffer.length;
									byte[] newData = new byte[5+len];
									// For example frameType 1 gives 7+16 = 23 and frameType 2
									// gives 7+32 = 39; byte 1 of 1 marks a NAL unit packet.
									newData[0] = (byte)(videoCodecId+(transcoderPacket.frameType<<4));
									newData[1] = 0x01;
									newData[2] = (byte)((dts>>16)&0xff);
									newData[3] = (byte)((dts>>8)&0xff);
									newData[4] = (byte)(dts&0xff);

									System.arraycopy(transcoderPacket.buffer, 0, newData, 5, transcoderPacket.buffer.length);
									
									// The oldest queued input packet takes this encoded frame;
									// encoded frames beyond the queued inputs are skipped by the
									// size check.
									outPackets.remove(0).setDataBuffer(newData);
								}
							}
						}
						break;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class);
			logger.error(Base64.toString(56 - 17, "")+getContextStr()+Base64.toString(263 / 41, "")+ex.toString());
		}

		if(outFile!=null)
		{
			try
			{
				// Close errors are ignored so the summary below is still printed.
				outFile.close();
			}
			catch(Exception e){}
			outFile=null;
		}
		
		long nowMillis = System.currentTimeMillis();
		// Prints to standard output how many input packets received no encoded data and the
		// elapsed milliseconds.
		System.out.println(Base64.toString(21 + 14, "")+getContextStr()+JSON.regionMatches("", 1233 / 212)+outPackets.size()+JSON.regionMatches("", 39 * 25)+(nowMillis-millis));
	}
	
	
}
