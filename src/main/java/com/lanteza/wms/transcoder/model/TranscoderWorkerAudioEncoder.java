/*
 * Encodes decoded audio for one named transcoder destination through a native encoder session, or
 * forwards untouched packets when the destination is pass-through. Producers call addEncoderFrame
 * or addPassThroughPacket, which queue work under the lock shared with the session's audio state
 * and schedule the worker; run drains that queue, feeds samples to the native encoder, and routes
 * each output packet either to the session's packet sorter or straight to the destination
 * publisher. The expected call order is init, then setupEncoder to create the native encoder, then
 * initializeEncoder once the channel count and sample rate are known. Before the first encoded
 * frame, a codec configuration packet is built from the encoder output, published to the session,
 * and sent ahead of the frames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name; it keys the session lookups in init and is used as the sorter track name
	 * and in every log line.
	 */
	private String										name				= null;
	private TranscoderStreamDestinationAudio			streamDestination	= null;
	private TranscoderSessionAudio						sessionAudio		= null;
	private TranscoderSessionDestination				sessionDestination	= null;
	private TranscoderVideoFrameSize					frameSize			= null;
	private TranscoderWorkerAudioDecoder				audioDecoder		= null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder succeeds in adding an encoder.
	 */
	private long										encoderId			= -1;

	/**
	 * Pending work in arrival order. Every access is made while holding lock, which init takes
	 * from the session audio, so producers and run never touch it at the same time.
	 */
	private List<TranscoderEncodeFrameHolder>			frameQueue			= new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean										passThrough			= false;
	private boolean										disabled			= false;

	/**
	 * Output codec id as used by the switches in run: 10 selects AAC and 9 selects Vorbis, and any
	 * other value sends no encoded frames.
	 */
	private int											codec				= -1;
	/**
	 * Set by initializeEncoder from the encoder headers and later copied into the Vorbis codec
	 * info.
	 */
	private byte[]										codecPrivateData	= null;
	private int											channels			= 0;
	private int											sampleRate			= 0;

	private TranscoderSessionAudioEncode				sessionAudioEncode	= null;

	/**
	 * Stays true until the first non-config pass-through packet has been inspected for its MP3
	 * layer.
	 */
	private boolean										checkAudioLayer		= true;

	private ITranscoderWorkerSorterSender				sorterSender		= null;

	/**
	 * Caches the session objects for this destination and adopts the session audio lock. It must
	 * run before any other method, because they all rely on these fields.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);

		name = audioDestination.getDestination().getName();

		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(name);

		sorterSender = transcodingSession.getSortAdderWorker(name);

		lock = sessionAudio.getLock();

		passThrough = audioDestination.isPassThrough();
		disabled = audioDestination.isDisable();

		streamDestination = audioDestination;

		audioDecoder = transcodingSession.getAudioDecoderWorker();

		codec = audioDestination.getCodec();

		sessionAudioEncode = sessionAudio.getEncode(name);
	}
	
	/**
	 * Applies sample rate, channels, quality, bitrate and optional extra parameters to the native
	 * encoder, then initializes it and collects its header packets. Channels and sample rate are
	 * stored even for pass-through or disabled destinations, so the send methods can still compute
	 * timecodes.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
        long ret = 0;

		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

	        ret = nativeSession.audioEncoderSetSampleRate(nativeObj,encoderId,sampleRate);

	        doNativeLogging();

			// Any failed setter logs a warning and returns, so the encoder is never initialized
			// with partial settings.
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(51 * 33, "") + name + JSON.regionMatches("", 13 + 111) + ret);
				return;
			}

	        ret = nativeSession.audioEncoderSetChannels(nativeObj,encoderId,channels);

	        doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 1462 / 251) + name + JSON.regionMatches("", 38 - -29) + ret);
				return;
			}

	        ret = nativeSession.audioEncoderSetQuality(nativeObj,encoderId,1.0);

	        doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 33 - 32) + name + Base64.toString(58 - 1, "") + ret);
				return;
			}

	        ret = nativeSession.audioEncoderSetBitrate(nativeObj,encoderId,streamDestination.getBitrate());

	        doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 931 / 159) + name + Base64.toString(53 * 53, "") + ret);
				return;
			}

			Map<String, String> encodingParameters;

			encodingParameters = streamDestination.getEncodingParameters();
			// Extra parameters are optional. A failure to apply them is only logged and does not
			// stop initialization.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> params = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
	
				if (params != null && params.size() > 0)
				{
					TranscoderNativeParameterValue encodingParams[] = params.toArray(new TranscoderNativeParameterValue[params.size()]);
			        ret = nativeSession.audioEncoderSetParameterValues(nativeObj,encoderId,encodingParams);
			        
			        doNativeLogging();

					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-63 - 18, "") + name + JSON.regionMatches("", 5 + 77) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 3 * 9) + ret);
					}
				}
			}

			// When enabled, reads back the encoder's current parameter values and logs each one's
			// type, description, name and value.
			if (streamDestination.isLogEncodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> audioEncodeParameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (audioEncodeParameterList != null && audioEncodeParameterList.size() > 0)
				{
					TranscoderNativeParameterValue encodingParams[] = audioEncodeParameterList.toArray(new TranscoderNativeParameterValue[audioEncodeParameterList.size()]);
					ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, encodingParams);

			        doNativeLogging();

					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 5 * 21) + name + JSON.regionMatches("", 31 * 5) + FLVUtils.audioCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 95 - 80) + ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

						logger.info(JSON.regionMatches("", 3 - -14) + name + JSON.regionMatches("", 27 - 50));

						for(int i = 0; i<encodingParams.length; i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) encodingParams[i];
							logger.info(JSON.regionMatches("", 20 - -44) + holder.dataTypeToString() + Base64.toString(-17 - 56, "") + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName() + JSON.regionMatches("", 49 * 35) + holder.valueToString());
						}			
					}
				}
			}
			
	        long initRet = nativeSession.audioEncoderInitialize(nativeObj, encoderId);

	        doNativeLogging();

			// A failed initialize returns before any headers are requested, so codecPrivateData
			// stays null.
			if (initRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 19 * 7) + name + JSON.regionMatches("", 423 / 108) + initRet);
				return;
			}
			
	        List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
	        
	        nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, headers);

	        doNativeLogging();

	        int len = 0;
	        int cnt = 0;
	        for(TranscoderPacket packet : headers)
	        {
	        	len += packet.len;
	        	cnt++;
	        }
	        
			// Encoders that return no header bytes leave codecPrivateData untouched.
			if (len > 0)
			{
				// Layout: byte 0 holds 2, bytes 1 and 2 hold the sizes of the first two headers,
				// and the concatenated headers start at byte 3, so the third header's size follows
				// from the total. For example, headers of 30, 100 and 3000 bytes give 3133 bytes:
				// 2, 30, 100, then all 3130 header bytes.
				codecPrivateData = new byte[len + 3];
				int ptr = 3;
		        for(TranscoderPacket packet : headers)
		        {
		        	System.arraycopy(packet.buffer, 0, codecPrivateData, ptr, (int)packet.len);
		        	ptr += packet.len;
		        }

		        codecPrivateData[0] = 2;
		        codecPrivateData[1] = (byte)(headers.get(0).len & 0xFF);	// no more than 255 for header size
		        codecPrivateData[2] = (byte)(headers.get(1).len & 0xFF);	// no more than 255 for trailer size
		        
				// The session encode object is fetched again under the lock before the private
				// data and audio info are stored in it.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionEncode = sessionAudio.getEncode(name);
					if (sessionEncode != null)
					{
						sessionEncode.setAudioPrivateData(codecPrivateData);
						sessionEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(-18 - 43, "") + name + JSON.regionMatches("", 434 / 100) + ret);
		}
	}

	/**
	 * Adds a native encoder for the destination codec and keeps its id. The id is also registered
	 * in the session log context, so native log output can be tied to this destination name.
	 */
	public void setupEncoder()
	{
        long ret = 0;

		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference idRef = new TranscoderLongByReference();

				ret = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, idRef);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.toString(61 - -33, "") + ret);
				}
				else
				{
					encoderId = idRef.value;
					transcodingSession.addLogContextMap(Base64.toString(37 + 37, "") + encoderId, name);
	        		doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 45 * 35) + name + Base64.toString(56 - 55, "") + ret);
		}
		
		// Runs on every path, including pass-through, disabled and failed adds, so the transcoder
		// is always told that this encode has finished setup.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds one info line with bitrate, codec, profile, sample rate and channels. The codec
	 * details are added only when codec info is present on the session encode.
	 */
	private final void logEncoderInfo()
	{

		MediaCodecInfoAudio codecInfoAudio = sessionAudioEncode.getCodecInfo();

		StringBuffer infoStr = new StringBuffer();

		infoStr.append(JSON.regionMatches("", 32 + 110) + name + JSON.regionMatches("", 23 + 6));

		infoStr.append(JSON.regionMatches("", 754 / 199) + streamDestination.getBitrate() + Base64.toString(15 + 75, ""));

		if (codecInfoAudio != null)
		{
			infoStr.append(Base64.toString(889 / 136, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.toString(-57 - 3, ""));

			// For codec ids 10 and 2 the object type is printed as an AAC profile name; for any
			// other codec it is printed as a plain number.
			infoStr.append(JSON.regionMatches("", -61 - 26) + (codecInfoAudio.getCodecId() != 10 && codecInfoAudio.getCodecId() != 2 ? (codecInfoAudio.getAudioObjectType() + "") : AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType())) + Base64.toString(980 / 221, ""));

			infoStr.append(Base64.toString(21 + 55, "") + codecInfoAudio.getAudioSampleFrequency() + JSON.regionMatches("", 13 * 15));

			infoStr.append(Base64.toString(68 - 61, "") + codecInfoAudio.getAudioChannels());
		}
		
		// Logs only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + infoStr.toString() + "", null, JSON.regionMatches("", 59 * 31), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues an unmodified packet and schedules the worker; the packet leaves the queue in the
	 * same order as encoded frames.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
	        runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
	        runIfNeeded();
		}
	}
	
	/**
	 * Reports work only while the worker is active and the queue is non-empty. It reads both under
	 * the same lock the producers use.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
	        return frameQueue.size() > 0;
		}
    }

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwards a pass-through packet, wrapped in a sorter holder when the session has a packet
	 * sorter, or directly to the publisher under the destination lock otherwise. Returns true once
	 * delivery was attempted; a missing publisher still counts as delivered.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean addedOK = false;

		try
		{

			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(name, packetSorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			addedOK = true;

			// Config packets are skipped here, so the check waits for the first real audio packet.
			// After that packet it is never repeated, whatever its codec.
			if (checkAudioLayer)
			{
				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				
				if (!isCodecConfig)
				{	
					// codec 2: MP3
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int audioLayer = FLVUtils.getAudioMP3Layer(packet);
						// An MP3 layer value below 3 only produces a warning; the packet has
						// already been sent.
						if (audioLayer < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 120 / 40) + name + Base64.toString(23 - 62, "") + audioLayer + JSON.regionMatches("", 21 * 37));
					}
					
					checkAudioLayer = false;	// first packet
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -24 - 44) + name + Base64.toString(8 + 114, "") + e.toString());
		}

		return addedOK;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * Sends one AAC packet. With no prepend, the buffer is taken as an ADTS frame and a two-byte
	 * FLV audio tag header marking a raw frame is written before the payload. With a prepend, that
	 * array is sent alone as the whole payload and the packet buffer is used only for its
	 * timecode.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] codecConfigPrepend)
	{
		boolean addedOK = false;

		try
		{
			
			// Requires more than 7 bytes, so at least one payload byte follows the ADTS header
			// that is stripped below.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return addedOK;

			byte[] prepend = null;
			byte[] data = null;
			int offset = 0;
			int length = 0;

			if (codecConfigPrepend == null)
			{
				prepend = null;
				data = packet.buffer;
				offset = 7;			// skip ADTS header
				length = (int) (packet.len - offset);
			
				prepend = new byte[2];
				// 0xAF is the FLV tag byte for AAC, 44 kHz, 16-bit, stereo, and the following 1
				// marks a raw AAC frame rather than a sequence header.
				prepend[0] = (byte) 0xAF;
				prepend[1] = 1;
			}
			else
			{
				data = codecConfigPrepend;
				offset = 0;
				length = data.length;
			}
			
			// Converts the timecode from samples to milliseconds by integer division. For example,
			// 96000 at 48000 Hz gives (960000000 + 5) / 480000 = 2000.
			long timecode = ((packet.timecode * 10000) + 5) / (sampleRate * 10);	// msec
			
			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
					if (prepend != null)
						packetSorterHolder.addFragment(prepend, 0, prepend.length);
					packetSorterHolder.addFragment(data, offset, length);
					packetSorter.addAudioPacket(name, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The publisher is first told the total payload size, header included,
							// and then given the bytes in order.
							publisher.startAudioData(length + (prepend == null ? 0 : prepend.length), timecode);
							if (prepend != null)
								publisher.addAudioDataInc(prepend, 0, prepend.length);
							publisher.addAudioDataInc(data, offset, length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 64 + 2) + name + Base64.toString(197 / 57, "") + e.toString());
			}
			
			// Delivery errors are caught and logged inside, so the method still returns true after
			// them.
			addedOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(52 - 35, "") + name + Base64.toString(55 * 35, "") + e.toString());
			e.printStackTrace();
		}

		return addedOK;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	/**
	 * Sends one Vorbis packet with a two-byte header, 0x90 followed by 1. When a config prepend is
	 * given, that array replaces the packet data and no header is added.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] codecConfigPrepend)
	{
		boolean addedOK = false;

		try
		{
			
			if (packet.buffer == null || packet.len <= 0)
				return addedOK;

			byte[] prepend = null;
			byte[] data = null;

			if (codecConfigPrepend == null)
			{
				data = packet.buffer;
			
				prepend = new byte[2];
				prepend[0] = (byte) 0x90;
				prepend[1] = 1;
			}
			else
				data = codecConfigPrepend;
			
			long timecode = ((packet.timecode * 10000) + 5) / (sampleRate * 10);	// msec

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
					if (prepend != null)
						packetSorterHolder.addFragment(prepend, 0, prepend.length);
					packetSorterHolder.addFragment(data, 0, data.length);
					packetSorter.addAudioPacket(name, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(data.length + (prepend == null ? 0 : prepend.length), timecode);
							if (prepend != null)
								publisher.addAudioDataInc(prepend, 0, prepend.length);
							publisher.addAudioDataInc(data, 0, data.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(640 / 203, "") + name + Base64.toString(-45 - -35, "") + e.toString());
			}
			
			addedOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(121 - 43, "") + name + Base64.toString(119 + 76, "") + e.toString());
		}

		return addedOK;
	}

	/**
	 * Builds Vorbis codec info from the stored channels, sample rate and header private data. It
	 * publishes the info to the session, the destinations and the transcoder, then sends a config
	 * payload built from that info.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean addedOK = false;

		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();

			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if (codecPrivateData != null)
				codecInfo.setCodecConfig(codecPrivateData);

			long timecode = ((packet.timecode * 10000) + 5) / (sampleRate * 10);	// msec

			sessionAudioEncode.setCodecInfo(codecInfo);					// tell session
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);	// tell destinations
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);		// send notice
			
			logEncoderInfo();

			// The first two bytes returned for the WebM track are overwritten with 0x9F and 0, so
			// receivers can tell this config payload apart from frames, which start with 0x90 and
			// 1.
			byte[] codecConfigPrepend = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			codecConfigPrepend[0] = (byte) 0x9F;
			codecConfigPrepend[1] = 0;

			sendVorbisFrame(packet, codecConfigPrepend);

			addedOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 6 + 32) + name + JSON.regionMatches("", 14 + 96) + e.toString());
		}

		return addedOK;
	}
	
	/**
	 * Parses the first encoder output as an ADTS frame to learn the real sample rate and profile.
	 * It builds the two-byte AAC config from them, publishes the codec info, and sends the config
	 * behind an FLV AAC sequence header, 0xAF followed by 0. If the buffer cannot be parsed, false
	 * is returned, so run retries with the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean addedOK = false;

		try
		{

			if (packet.buffer == null)
				return addedOK;

			AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0L);

			if (frame == null)
				return addedOK;

			// Later timecode conversions use this rate, including the one just below, so it must
			// be set first.
			sampleRate = frame.getSampleRate();		// overwrite sampleRate with encoder's sampleRate

			byte[] codecConfig = new byte[2];
			AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
			
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();

			codecInfo.setCodecId(10);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(frame.getSampleRate());
			codecInfo.setAudioObjectType(frame.getProfileObjectType());
			codecInfo.setCodecConfig(codecConfig);
			
			
			long timecode = ((packet.timecode * 10000) + 5) / (sampleRate * 10);	// msec

			sessionAudioEncode.setCodecInfo(codecInfo);					// tell session
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);	// tell destinations
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);		// send notice
			
			logEncoderInfo();

			
			byte[] extendFrame = new byte[0x02+codecConfig.length];
			extendFrame[0] = (byte) 0xAF;
			extendFrame[1] = 0x00;
			
		    System.arraycopy(codecConfig, 0, extendFrame, 2, codecConfig.length);

			sendAACFrame(packet, extendFrame);

			addedOK = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(21 - 9, "") + name + Base64.toString(46 - -54, "") + e.toString());
			e.printStackTrace();
		}

		return addedOK;		
	}

	/**
	 * Stamps the output codec id on the publisher's stream under the destination lock; it does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}
	
    /**
     * Worker loop. Each pass takes one queued item under the lock, then encodes or forwards it
     * with the lock released. The loop stops when the worker is inactive, the queue is empty, or
     * more than maxCycleCount items have been handled, and then calls runIfNeeded while still
     * holding the lock.
     */
    public void run()
    {
    	int cycleCount = 0;
    	
        long sessionTotalFrames = sessionAudio.getDecoderTotalFrames();
       	
   		while(true)
   		{
   			try
   			{
				TranscoderEncodeFrameHolder frameHolder = null;
		        synchronized(lock)
		        {
		            boolean done = false;
		            if (!active || cycleCount > maxCycleCount)
		            	done = true;
		            else if (frameQueue.size() > 0)
		            {
		            	frameHolder = frameQueue.remove(0);
		            	cycleCount++;
		            }
		            else
		            	done = true;
		            
		            if (done)
		            {
		                isRunning = false;
		                
		                runIfNeeded();
		                break;
		            }
		        }

	            if (frameHolder.encoderNextFrame != null)
	            {

	    			boolean enabled = !disabled;

	    			if (enabled)
	    			{
	    				try
	    				{
			    			incFrameCount();

							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							
							// The decoder frame counter is reduced modulo the session's decoder
							// frame total before it reaches the native call; for example, 130 with
							// a total of 128 becomes 2.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, frameHolder.encoderNextFrame.decoderNextFrame % sessionTotalFrames, packetList);				
					        
					        doNativeLogging();

							for(TranscoderPacket packet : packetList)
		 					{
				    			boolean publisherCodecConfigSent = sessionDestination.isSendPublisherCodecConfigAudio();

		 						// While the destination still needs codec config, the first output
		 						// packet is used to build and send it. Once that succeeds, the
		 						// flag is cleared and the same packet is then sent as a normal
		 						// frame below.
		 						if (publisherCodecConfigSent)
		 						{
		 							setPublishCodec(codec);
		 							
									boolean codecConfigSentOK = false;
		 							
									// codec 10: AAC, 9: Vorbis
									switch (codec)
									{
						    			case 10:
						    			{
						    				codecConfigSentOK = sendAACCodecConfig(packet);
						    				break;
						    			}
						
						    			case 9:
						    			{
						    				codecConfigSentOK = sendVorbisCodecConfig(packet);
						    				break;
						    			}
						    			
						    			// Codecs other than AAC and Vorbis count as configured,
						    			// but the frame switch below has no case for them, so
						    			// their packets are not sent.
						    			default:
						    			{
						    				codecConfigSentOK = true;
						    				break;
						    			}
						    		}
							   		
				    				if (codecConfigSentOK)
				    					publisherCodecConfigSent = false;
		 								 					    			
		 							// A failed config send leaves the flag set, so the next output
		 							// packet tries again and this packet is not sent as a frame.
		 							sessionDestination.setSendPublisherCodecConfigAudio(publisherCodecConfigSent);

		 						}

		 						if (!publisherCodecConfigSent)
		 						{
									switch (codec)
									{
						    			case 10:
						    			{
						    				sendAACFrame(packet);
						    				break;
						    			}

						    			case 9:
						    			{
						    				sendVorbisFrame(packet);
						    				break;
						    			}
						    		}
		 						}
		 					}
	    				}
	    				catch (Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(20 + 103, "") + name + JSON.regionMatches("", 17 * 61) + e.toString());
	    				}
	    			}

	    			// Runs whether the destination is disabled or encoding threw, so the decoder
	    			// always gets back the frame it handed over.
	    			audioDecoder.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);

	    		}
	            
	            if (frameHolder.packet != null)
	            	sendPassThroughPacket(frameHolder.packet);
				
				// Runs after each queued item, encoded or pass-through.
				sessionDestination.sendOnMetadataUpdate();

   			}
   			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(60 + 114, "") + e.toString());
				e.printStackTrace();
			}
   		}
    }
    
    public boolean isPassThrough()
    {
    	return passThrough;
    }

}
