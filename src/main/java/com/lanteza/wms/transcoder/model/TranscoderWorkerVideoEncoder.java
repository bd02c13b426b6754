/*
 * Queues work for one transcoding destination's video and drives it through a native encoder and
 * on to the output. init resolves the shared session objects by destination name and registers an
 * encoder frame size, and setupEncoder then builds and configures the native encoder step by step.
 * addEncoderFrame and addPassThroughPacket enqueue under the session video lock, and run drains
 * that queue. Each item is either encoded, with frame skipping, key frame forcing and frame grabs,
 * or forwarded unchanged. The codec config and encoded frames are handed to the session's packet
 * sorter when one exists, or else written straight to the destination publisher.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{

	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this destination's encoder buffer; it stays -1 until setupEncoder finds a frame
	 * size holder, and run passes it to every native add-frame and frame-grab call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; it is set only after videoEncoderAdd returns status 0, and it stays
	 * -1 otherwise.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed unchanged as the last argument of videoEncoderSetDefaults; nothing in this class
	 * changes it.
	 */
	private long defaultsValue = 0;
	private long videoProfileId = 0;
	/**
	 * FIFO of pending work shared by the enqueue methods and run. Each holder carries either a
	 * decoded frame to encode or a packet to forward, and every access is guarded by lock.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Both flags are copied from the destination in init. They decide whether an encoder frame
	 * size is registered, and disabled also makes run drop every decoded frame.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * Frames to drop between processed frames. It is added to the session encode's own skip count
	 * in run and also divides the target frame rate in setupEncoder and sendVP8CodecConfig.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastTimecode = -1;
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Used only when keyFrameIntervalFollowSource is false; run forces encoder frame type 1
	 * whenever the running frame count is a multiple of this value.
	 */
	private int keyFrameIntervalInterval = 60;
	/**
	 * Looked up by destination name in init and attached to every holder given to the packet
	 * sorter, so sorted packets are sent through it.
	 */
	private ITranscoderWorkerSorterSender sorterSender = null;

	/**
	 * Must run before any other method, because every later call reads the session objects, lock
	 * and destination settings captured here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		super.init(liveStreamTranscoder);

		destinationName = streamDestinationVideo.getDestination().getName();

		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);

		// Takes the session video lock as this worker's lock, so the frame queue and the session
		// video state are guarded by one monitor.
		lock = sessionVideo.getLock();

		passThrough = streamDestinationVideo.isPassThrough();
		disabled = streamDestinationVideo.isDisable();

		// Only destinations that really encode register a frame size. setupEncoder later looks up
		// the same videoFrameSize object, so pass-through and disabled destinations never get a
		// buffer index.
		if (!passThrough && !disabled)
		{
			// Codec 9 asks for buffer type 4 and every other codec asks for buffer type 2.
			int bufferType = 2;
			if (streamDestinationVideo.getCodec() == 9)
				bufferType = 4;
			videoFrameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight(),
					streamDestinationVideo.getFrameSizeFitMode(), streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc(),
					bufferType);
			sessionVideo.addEncoderFrameSize(videoFrameSize);
		}

		this.streamDestinationVideo = streamDestinationVideo;

		videoScaler = transcodingSession.getVideoScalerWorker();

		// The profile is converted to a numeric id once here and used later by
		// videoEncoderSetDefaults.
		videoProfileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
		codec = streamDestinationVideo.getCodec();
		skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameIntervalFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameIntervalInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores the decoder's size and rate on the shared session video under lock. setupEncoder
	 * reads the rate from there, so values set after setup do not reach the encoder's configured
	 * frame rate.
	 */
	public void setSourceVideoParams(int fWidth, int fHeight, double fps)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(fWidth);
			sessionVideo.setDecoderHeight(fHeight);
			sessionVideo.setDecoderFrameRate(fps);
		}
	}

	/**
	 * Configures the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame
	 * size, key-frame follow, GPU id, optional parameters, optional parameter logging, and
	 * initialize. Each step runs only if the one before returned status 0, and the first non-zero
	 * status is logged and ends the chain. Whatever happens, the session encode is then marked as
	 * set up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long status = 0;

		try
		{
			if (!streamDestinationVideo.isPassThrough() && !streamDestinationVideo.isDisable())
			{

				// A null holder means the frame size registered in init is unknown to the session.
				// The warning is logged and no encoder is created.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(videoFrameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 10 + 43) + destinationName + JSON.regionMatches("", 803 / 131) + videoFrameSize.toString());
				}
				else
				{
					frameSizeIndex = frameSizeHolder.getFrameIndex();
					streamDestinationVideo.setFrameSizeIndex(frameSizeIndex);

					int[] crop = streamDestinationVideo.getCrop();
					int[] srcRect = streamDestinationVideo.getSrcRect();

					// The target rate is the decoder rate divided by skipFrameCount + 1. For
					// example, 30 fps with a skip count of 2 gives 10 fps.
					double targetFrameRate = sessionVideo.getDecoderFrameRate();
					if (this.skipFrameCount > 0)
						targetFrameRate = targetFrameRate / (skipFrameCount + 1);

					// Crop takes precedence over the source rectangle, and only one of the two is
					// applied. Only the first four entries are copied, so either array must hold
					// at least four values.
					if (crop != null)
					{
						long[] cropRectLen = new long[4];
						for (int i = 0; i < 4; i++)
							cropRectLen[i] = (long) crop[i];

						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropRectLen);
					}
					else if (srcRect != null)
					{
						long[] srcRectLen = new long[4];
						for (int i = 0; i < 4; i++)
							srcRectLen[i] = (long) srcRect[i];

						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectLen);
					}

					// encoder add, setdefaults, init
					TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();

					// The handle comes back through encoderHandleRef; a non-zero status leaves
					// encoderHandle at -1.
					status = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), encoderHandleRef);
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class)
								.warn(JSON.regionMatches("", 93 - 72) + destinationName + Base64.toString(31 + 11, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
					}
					else
					{
						encoderHandle = encoderHandleRef.value;
						// Maps this encoder handle to the destination name in the session's log
						// context, and is followed by doNativeLogging.
						transcodingSession.addLogContextMap(Base64.toString(80 + 91, "") + encoderHandle, destinationName);

						doNativeLogging();

						// The defaults are applied before any other setting, so the rate, bitrate,
						// size and custom parameters that follow override them.
						status = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, videoProfileId, defaultsValue);
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									Base64.toString(112 - 66, "") + destinationName + JSON.regionMatches("", 641 / 114)
											+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.regionMatches("", 1119 / 160) + status);
						}
						else
						{
							status = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, targetFrameRate);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
										JSON.regionMatches("", 63 * 3) + destinationName + JSON.regionMatches("", -8 - 3)
												+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.regionMatches("", -32 - -63) + status);
							}
							else
							{
								status = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationVideo.getBitrate());
								doNativeLogging();
								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class)
											.warn(JSON.regionMatches("", 124 + 119) + destinationName + JSON.regionMatches("", 88 + 55)
													+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.toString(50 + 26, "") + status);
								}
								else
								{
									status = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (status != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class)
												.warn(JSON.regionMatches("", 55 * 51) + destinationName + JSON.regionMatches("", -43 - 20)
														+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.toString(-41 - -2, "") + status);
									}
									else
									{
										status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
										doNativeLogging();

										if (status != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class)
													.warn(JSON.regionMatches("", 407 / 66) + destinationName + JSON.regionMatches("", 53 * 13)
															+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.toString(1 - -8, "") + status);
										}
										else
										{
											status = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestinationVideo.getGPUID());
											doNativeLogging();

											if (status != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class)
														.warn(Base64.toString(125 / 39, "") + destinationName + Base64.toString(49 * 63, "")
																+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.regionMatches("", 85 - 83) + status);
											}
											else
											{
												// setting the encode parameters after defaults overrides
												// defaults
												Map<String, String> encodingParameters = streamDestinationVideo.getEncodingParameters();
												// The parameters are resolved against the codec and
												// implementation first. Nothing is sent when the map
												// is empty or when none of its entries resolve, and
												// a failure at this step is logged but does not stop
												// initialization.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List<TranscoderNativeParameterValue> encParams = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters,
															streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation());
													if (encParams != null && encParams.size() > 0)
													{
														TranscoderNativeParameterValue[] encParamsArray = encParams
																.toArray(new TranscoderNativeParameterValue[encParams.size()]);
														status = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, encParamsArray);
														doNativeLogging();
														if (status != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class)
																	.warn(JSON.regionMatches("", 1357 / 196)
																			+ destinationName + Base64.toString(-41 - 47, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.toString(51 * 39, "")
																			+ status);
														}
													}
												}

												// log the implementation specific parameters
												if (streamDestinationVideo.isLogEncodingParameters() == true)
												{
													// The list is filled by the native get call and then
													// logged entry by entry. The cast assumes every
													// returned value is a
													// TranscoderNativeParameterHolder.
													List<? extends TranscoderNativeParameterValue> encodeList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getCodec(),
															streamDestinationVideo.getImplementation(), true);
													if (encodeList != null && encodeList.size() > 0)
													{
														TranscoderNativeParameterValue[] encodeListArray = encodeList.toArray(new TranscoderNativeParameterValue[encodeList.size()]);
														status = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, encodeListArray);
														doNativeLogging();
														if (status != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class)
																	.warn(Base64.toString(850 / 242, "") + destinationName
																			+ Base64.toString(619 / 119, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.regionMatches("", 22 + 102) + status);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(JSON.regionMatches("", 31 - -27) + destinationName + JSON.regionMatches("", 67 + 57));
															for (int i = 0; i < encodeListArray.length; i++)
															{
																TranscoderNativeParameterHolder encodeItem = (TranscoderNativeParameterHolder) encodeListArray[i];
																logger.info(JSON.regionMatches("", 84 - 47) + encodeItem.dataTypeToString() + Base64.toString(55 + 53, "") + encodeItem.getDescription());

																logger.info(encodeItem.getGroupName() + "" + encodeItem.getVariableName() + JSON.regionMatches("", 5 * 57) + encodeItem.valueToString());
															}
														}
													}
												}

												// Initialize runs last, so every setting above has
												// been applied before the encoder starts.
												status = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
												doNativeLogging();
												if (status != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class)
															.warn(Base64.toString(50 - 30, "") + destinationName + Base64.toString(97 + 101, "")
																	+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.toString(370 / 90, "") + status);
												}
												else
												{
													// The session video lock is taken before the session
													// encode lock. The actual encoder size and target
													// rate are then published for other readers of the
													// session encode.
													synchronized (lock)
													{
														TranscoderSessionVideoEncode sessionEncode = sessionVideo.getEncode(destinationName);
														if (sessionEncode != null)
														{
															synchronized (sessionEncode.getLock())
															{
																sessionEncode.setEncoderWidth((int) frameSizeHolder.getActualWidth());
																sessionEncode.setEncoderHeight((int) frameSizeHolder.getActualHeight());
																sessionEncode.setEncoderFrameRate(targetFrameRate);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in the chain is only logged with the last status seen, and execution
			// falls through to the setup notification below.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(1135 / 225, "") + destinationName + Base64.toString(24 - 5, "") + status);
		}

		// This runs on success, on failure and after an exception, so listeners are always told
		// that setup finished, whatever the encoder state.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one summary line with the destination, bitrate and, if codec info exists, the codec,
	 * profile, level, sizes and frame rate.
	 */
	private final void reportCodecInfo()
	{
		MediaCodecInfoVideo info = sessionVideoEncode.getCodecInfo();

		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.toString(61 - 52, "") + destinationName + JSON.regionMatches("", -9 - -13));
		buffer.append(JSON.regionMatches("", 47 * 43) + streamDestinationVideo.getBitrate() + Base64.toString(4 + 1, ""));

		if (info != null)
		{
			buffer.append(JSON.regionMatches("", 3 - -8) + FLVUtils.videoCodecToString(info.getCodecId()) + JSON.regionMatches("", 25 * 37));
			// For codec 7 the profile and level are turned into names by H264Utils; for other
			// codecs their raw numbers are printed.
			buffer.append(Base64.toString(23 * 61, "") + (info.getCodecId() == 7 ? H264Utils.profileIDCToString(info.getVideoProfile()) : (info.getVideoProfile() + "")) + Base64.toString(424 / 88, ""));
			buffer.append(JSON.regionMatches("", 92 + 39) + (info.getCodecId() == 7 ? H264Utils.levelIDCToString(info.getVideoLevel()) : (info.getVideoLevel() + "")) + Base64.toString(9 * 17, ""));
			buffer.append(Base64.toString(21 * 21, "") + info.getVideoWidth() + "" + info.getVideoHeight() + JSON.regionMatches("", -1 - 6));
			buffer.append(Base64.toString(1265 / 213, "") + info.getDisplayWidth() + "" + info.getDisplayHeight() + Base64.toString(622 / 91, ""));
			buffer.append(JSON.regionMatches("", -35 - -30) + info.getFrameRate());
		}

		// Logs only while getAndSetLogStop returns false.
		if (!streamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buffer.toString(), null, Base64.toString(121 - 4, ""), "", 200,
					liveStreamTranscoder.getStreamName());
	}

	/**
	 * Passes the packet through unchanged. Enqueuing and the runIfNeeded call happen under the
	 * same lock that run holds while it decides to stop.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(packet));

			runIfNeeded();
		}
	}

	/**
	 * Enqueues a decoded frame for encoding under lock, in the same way as addPassThroughPacket.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderFrame)
	{
		synchronized (lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(decoderFrame));

			runIfNeeded();
		}
	}

	/**
	 * Reports no work while the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return encodeFrames.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	/**
	 * Changes only the name used for logs and sorter keys. The session destination, encode and
	 * sorter sender were resolved by the old name in init.
	 */
	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Writes a five-byte header and then the encoded payload. The header holds codec plus
	 * frameType shifted left by 4, a 1 in byte 1, and the low 24 bits of timecodeOffset. Empty or
	 * null buffers send nothing and return false.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long timecode = packet.timecodeOffset;

				byte[] firstByte = new byte[5];
				// The frame type goes in the high nibble and the codec in the low nibble. For
				// example, codec 7 with frameType 1 gives 7 + 16 = 0x17.
				firstByte[0] = (byte) (codec + (packet.frameType << 4));
				firstByte[1] = 1;
				// Bytes 2 to 4 hold timecodeOffset big-endian, truncated to 24 bits. For example,
				// 0x012345 is written as 0x01, 0x23, 0x45.
				firstByte[2] = (byte) ((timecode >> 16) & 0xFF);
				firstByte[3] = (byte) ((timecode >> 8) & 0xFF);
				firstByte[4] = (byte) (timecode & 0xFF);

				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					// With a packet sorter, the header and payload become two fragments of one
					// holder, stamped with the absolute timecode, and the sorter orders packets
					// per destination.
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
						holder.addFragment(firstByte, 0, firstByte.length);
						holder.addFragment(packet.buffer, 0, (int) packet.len);
						sorterSession.addVideoPacket(destinationName, holder);
					}
					else
					{
						// Without a sorter, the packet is written directly under the destination
						// lock as one video message: the total length is declared first and then
						// each piece is appended. If there is no publisher, the packet is dropped.
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();

							if (publisher != null)
							{
								publisher.startVideoData((int) (firstByte.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(firstByte, 0, firstByte.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}					
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(-40 - 3, "") + destinationName + Base64.toString(120 + 101, "") + e.toString());
				}

				// The result reflects only that the packet had data. A delivery exception caught
				// above is logged and still returns true.
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 9 + 38) + destinationName + Base64.toString(47 * 3, "") + e.toString());
		}

		return result;
	}

	/**
	 * Same delivery path as sendH264Frame, except that bytes 2 to 4 of the header are always zero
	 * and the timecode offset is not used.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] firstByte = new byte[5];
				firstByte[0] = (byte) (codec + (packet.frameType << 4));
				firstByte[1] = 1;
				firstByte[2] = 0;
				firstByte[3] = 0;
				firstByte[4] = 0;

				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
						holder.addFragment(firstByte, 0, firstByte.length);
						holder.addFragment(packet.buffer, 0, (int) packet.len);
						sorterSession.addVideoPacket(destinationName, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();

							if (publisher != null)
							{
								publisher.startVideoData((int) (packet.len + firstByte.length), packet.timecode);
								publisher.addVideoDataInc(firstByte, 0, firstByte.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}				
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(42 + 20, "") + destinationName + Base64.toString(755 / 114, "") + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 49 - 46) + destinationName + Base64.toString(-48 - -45, "") + e.toString());
		}

		return result;
	}

	/**
	 * The header is a single byte, frame type and codec, followed by the payload. Delivery is the
	 * same as for the other frame senders.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] firstByte = new byte[1];
				firstByte[0] = (byte) (codec + (packet.frameType << 4));
				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
						holder.addFragment(firstByte, 0, firstByte.length);
						holder.addFragment(packet.buffer, 0, (int) packet.len);
						sorterSession.addVideoPacket(destinationName, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();

							if (publisher != null)
							{
								publisher.startVideoData((int) (packet.len + firstByte.length), packet.timecode);
								publisher.addVideoDataInc(firstByte, 0, firstByte.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}				
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 64 + 108) + destinationName + Base64.toString(-63 - -54, "") + e.toString());
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(-61 - -54, "") + destinationName + JSON.regionMatches("", 2 + 86) + e.toString());
		}

		return result;
	}

	/**
	 * Forwards the original packet's bytes and absolute timecode without adding a header. It
	 * returns false only when delivery throws.
	 */
	public boolean sendPassThroughPacket(AMFPacket videoPacket)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, videoPacket.getAbsTimecode());
				holder.addFragment(videoPacket.getData(), 0, videoPacket.getSize());
				sorterSession.addVideoPacket(destinationName, holder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();

					if (publisher != null)
					{
						publisher.addVideoData(videoPacket.getData(), 0, videoPacket.getSize(), videoPacket.getAbsTimecode());
					}
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(203 / 58, "") + destinationName + JSON.regionMatches("", 1 + 116) + e.toString());
		}

		return result;
	}

	/**
	 * Sends nothing and returns true, so the caller treats the codec config as sent for this
	 * codec.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean result = true;

		return result;

	}

	/**
	 * Builds codec info for codec 8 from the actual encoder frame size and the derived frame rate,
	 * then stores it, notifies listeners and logs it before sending a config packet. Any
	 * exception, including a missing frame size holder, returns false, so run tries again on the
	 * next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSize = sessionVideo.getEncoderFrameSize(videoFrameSize);
			videoInfo.setCodecId(8);
			videoInfo.setVideoWidth((int) frameSize.getActualWidth());
			videoInfo.setVideoHeight((int) frameSize.getActualHeight());
			videoInfo.setDisplayWidth((int) frameSize.getActualWidth());
			videoInfo.setDisplayHeight((int) frameSize.getActualHeight());
			double frameRate = sessionVideo.getDecoderFrameRate();
			// The same rate derivation as setupEncoder. A non-positive result leaves the frame
			// rate unset in the codec info.
			if (this.skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);
			if (frameRate > 0)
				videoInfo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(videoInfo);

			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoInfo);
			reportCodecInfo();

			// Builds the track config from the info, and the header below overwrites bytes 0 to 4,
			// matching the offset 5 passed in.
			byte[] data = WebMUtils.videoCodecConfigToWebMTrack(videoInfo, 0, 5);
			data[0] = 0x18; // key frame, VP8
			data[1] = 0; // codec config
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;

			try
			{
				TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
					holder.addFragment(data, 0, data.length);
					sorterSession.addVideoPacket(destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();

						if (publisher != null)
						{
							publisher.startVideoData(data.length, packet.timecode);
							publisher.addVideoDataInc(data, 0, data.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(23 * 5, "") + destinationName + Base64.toString(87 - 76, "") + e.toString());
			}

			result = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 5 * 23) + destinationName + JSON.regionMatches("", 2 + 79) + e.toString());
		}

		return result;
	}

	/**
	 * Pulls the codec config out of the first encoded frame, converts it to AVCC, and decodes that
	 * to fill the codec info. If any of these steps yields null it returns false and sends
	 * nothing, so the flag stays set and the next packet is tried.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// The config is extracted from the encoder's own output frame. It is not taken
				// from the source stream.
				RTPPacketCodecConfigInfo codecConfigExtract = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfigExtract != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigExtract);
					if (codecConfig != null)
					{
						H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(codecConfig, 0);
						if (h264CodecConfig != null)
						{
							MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
							videoInfo.setCodecId(7);
							videoInfo.setVideoLevel(h264CodecConfig.levelIDC);
							videoInfo.setVideoProfile(h264CodecConfig.profileIDC);
							videoInfo.setVideoWidth(h264CodecConfig.width);
							videoInfo.setVideoHeight(h264CodecConfig.height);
							videoInfo.setDisplayWidth(h264CodecConfig.displayWidth);
							videoInfo.setDisplayHeight(h264CodecConfig.displayHeight);
							videoInfo.setFrameRate(h264CodecConfig.frameRate);
							videoInfo.setCodecConfig(codecConfig);
							sessionVideoEncode.setCodecInfo(videoInfo);

							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoInfo);
							reportCodecInfo();

							// Config packets carry a zero offset, so bytes 2 to 4 are all zero.
							int timecode = 0;

							byte[] data = new byte[5];
							// Frame type 1 with the codec in the low nibble, and byte 1 set to 0
							// where encoded frames use 1.
							data[0] = (byte) (codec + (1 << 4));
							data[1] = (byte) 0;
							data[2] = (byte) ((timecode >> 16) & 0xFF);
							data[3] = (byte) ((timecode >> 8) & 0xFF);
							data[4] = (byte) (timecode & 0xFF);

							try
							{
								TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
								if (sorterSession != null)
								{
									TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode);
									holder.addFragment(data, 0, data.length);
									holder.addFragment(codecConfig, 0, codecConfig.length);
									sorterSession.addVideoPacket(destinationName, holder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();

										if (publisher != null)
										{
											publisher.startVideoData(data.length + codecConfig.length, packet.timecode);
											publisher.addVideoDataInc(data, 0, data.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -48 - -49) + destinationName + Base64.toString(43 * 21, "")
										+ e.toString());
							}

							// Success is reported only after codec info was built and stored, even
							// if the delivery below threw and was logged.
							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(49 * 17, "") + destinationName + JSON.regionMatches("", 31 * 55) + e.toString());
		}

		return result;
	}

	/**
	 * Sets the published stream's video codec id under the destination lock; it does nothing when
	 * there is no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();

			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codec);
			}
		}
	}

	/**
	 * Drains the queue one item at a time, taking and removing each item under lock but doing the
	 * native work outside it. An exception in one item is logged and the loop moves on.
	 */
	public void run()
	{
		int frameCount = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;

				// take the next queued frame or stop
				synchronized (lock)
				{
					// A run ends when the worker goes inactive or after maxCycleCount + 1 frames.
					// isRunning is cleared and runIfNeeded called under the lock the enqueue
					// methods use.
					if (active == false || frameCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					if (encodeFrames.size() > 0)
					{
						// Items come off the front, so frames are encoded and forwarded in the
						// order they were added.
						encodeFrame = encodeFrames.remove(0);
						frameCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// WORK
				if (encodeFrame.encoderNextFrame != null)
				{
					// Whether the frame is encoded is decided under lock, because the skip counter
					// lives on the shared session encode.
					boolean process = true;

					synchronized (lock)
					{
						// check skipFrameCount
						int totalFrameSkip = this.skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						int currFrameSkipCount = sessionVideoEncode.getFramesSkipped();

						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						// In key-frames-only mode every non-key frame is dropped, and the skip
						// counter is reset.
						if (keyFramesOnly)
						{
							// 1 = key frame
							process = encodeFrame.encoderNextFrame.frameType == 1L;
							currFrameSkipCount = 0;
						}
						else if (totalFrameSkip > 0)
						{
							// Key frames are always kept and restart the skip count. With a total
							// skip of 2, non-key frames go skip, skip, keep, and the pattern then
							// repeats.
							if (encodeFrame.encoderNextFrame.frameType == 1L)
							{
								currFrameSkipCount = 0;
							}
							else
							{
								if (currFrameSkipCount < totalFrameSkip)
								{
									process = false;
									currFrameSkipCount++;
								}
								else
									currFrameSkipCount = 0;
							}
						}
						else
							currFrameSkipCount = 0;

						// A disabled destination still runs the skip bookkeeping but never
						// encodes.
						if (disabled)
							process = false;

						sessionVideoEncode.setFramesSkipped(currFrameSkipCount);
					}

					if (process)
					{
						try
						{
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							long encoderFrameType = 0;
							// incFrameCount is called only for frames that will be encoded, so
							// skipped frames do not advance the key-frame interval.
							long totalFrameCount = this.incFrameCount();

							// While following the source, encoderFrameType stays 0. With an
							// interval of 60, frames 60, 120 and so on are forced to type 1.
							if (!keyFrameIntervalFollowSource)
							{
								// 1 on every keyFrameIntervalInterval-th frame, else 2
								encoderFrameType = (totalFrameCount % keyFrameIntervalInterval == 0L) ? 1L : 2L;
							}

							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, totalFrameCount);

							// The frame number is reduced to a slot within the session's encoder
							// frame total. For example, frame 10 with 4 frames maps to slot 2.
							long status = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex,
									encoderFrameType);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
										.warn(JSON.regionMatches("", 44 - 5) + destinationName + Base64.toString(-47 - -42, "") + status);
							}

							// Collects whatever packets the encoder has ready. This may be none,
							// or more than one, for the frame just added.
							status = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packets);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
										.warn(JSON.regionMatches("", -7 - 30) + destinationName + JSON.regionMatches("", 34 - 47) + status);
							}

							// Pending grabs are copied from the same encoder buffer slot and
							// handed to the vhost handler thread pool. A grab whose copy returned
							// no bytes is dropped.
							if (streamDestinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = streamDestinationVideo.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder frameGrab : frameGrabs)
								{
									TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
									nativeFrame.setWidth(frameGrab.width);
									nativeFrame.setHeight(frameGrab.height);

									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nativeFrame);
									if (nativeFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, nativeFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, totalFrameCount);

							for (TranscoderPacket packet : packets)
							{
								// While the destination still needs a codec config, the publish
								// codec is set and a config is sent before the packet. If sending
								// fails, the flag stays set and the packet itself is not sent.
								boolean isSendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (isSendCodecConfig)
								{
									setPublishCodec(codec);

									boolean bSent = false;
									switch (codec)
									{
									case 7:
										bSent = sendH264CodecConfig(packet);
										break;
									case 8:
										bSent = sendVP8CodecConfig(packet);
										break;
									case 9:
										bSent = sendH263CodecConfig(packet);
										break;
									// Codecs without a config sender count as sent. Since the
									// frame switch below has no default, their packets are never
									// delivered.
									default:
										bSent = true;
										break;
									}

									if (bSent)
										isSendCodecConfig = false;

									sessionDestination.setSendPublisherCodecConfigVideo(isSendCodecConfig);
								}

								if (!isSendCodecConfig)
								{
									switch (codec)
									{
									case 7:
										sendH264Frame(packet);
										break;
									case 8:
										sendVP8Frame(packet);
										break;
									case 9:
										sendH263Frame(packet);
										break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 68 + 117) + destinationName + Base64.toString(939 / 142, "") + e.toString());
						}
					}

					// The frame is marked done with its unreduced number, whether it was encoded,
					// skipped or failed.
					videoScaler.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
				}

				// passthrough
				if (encodeFrame.packet != null)
				{
					// A pass-through item is forwarded as received, in queue order with the
					// encoded frames.
					sendPassThroughPacket(encodeFrame.packet);
				}

				// push any pending metadata update to the destination
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				// The loop does not exit on an unexpected exception; it logs the error and takes
				// the next item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(9 - 34, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
