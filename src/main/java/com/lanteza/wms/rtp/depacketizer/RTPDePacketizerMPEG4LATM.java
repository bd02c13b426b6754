/*
 * Depacketizes RTP audio that carries AAC in LATM framing, splitting each packet's payload into
 * AAC frames and writing each one to the track with an RTCP-synchronized timecode. On the first
 * RTP packet, a hex format parameter from the track is parsed through readStreamMuxConfig,
 * readAudioSpecificConfig and readGASpecificConfig, which share one BitReader and consume bits in
 * stream order. A two-byte AAC codec config is then set on the track, or one is built from the
 * track's timescale and channel count if no parameter decodes. The parsed frame length type
 * decides how handleRTPPacket finds frame boundaries. Frames are only written once the RTCP
 * handler reports time sync, and startup registers this class as the timecode provider for RTCP
 * events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the track's codec config has been written once, which happens just before the
	 * first frame is written.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check and the packet is processed;
	 * getAdjTimecode returns -1 while it is -1.
	 */
	private long lastTimecode = -1;

	/**
	 * Set once on the first processed packet, by parsing or by the fallback, and never
	 * re-evaluated afterwards.
	 */
	private boolean codecConfigReady = false;
	private boolean usingFallbackConfig = false;
	/**
	 * Null until the first processed RTP packet; afterwards it is either the parsed config or a
	 * default one whose frameLengthType is 0.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with 32, the width of the RTP timestamp field. It is set from each packet's header and
	 * advanced per frame with setAbs.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

    /**
     * Fields parsed by readAudioSpecificConfig; toString only feeds debug logging.
     */
    class AudioSpecificConfig
    {
    	int audioObjectType = 0;
    	int extensionAudioObjectType = 0;
    	int samplingFrequencyIndex = 0;
    	int samplingFrequency = 0;
    	int extensionSamplingFrequencyIndex = 0;
    	int extensionSamplingFrequency = 0;
    	int channelConfiguration = 0;
    	int sbrPresentFlag = 0;
    	int frameLengthFlag = 0;
    	
    	GASpecificConfig gaSpecificConfig = null;

    	@Override
    	public String toString()
    	{
    		StringBuffer retStr = new StringBuffer();
    		retStr.append(Base64.toString(69 + 52, ""));
    		retStr.append(JSON.regionMatches("", 25 - -23) + audioObjectType);
    		retStr.append(JSON.regionMatches("", 105 + 75) + extensionAudioObjectType);
    		retStr.append(JSON.regionMatches("", 5 * 41) + samplingFrequencyIndex);
    		retStr.append(Base64.toString(17 * 45, "") + samplingFrequency);
    		retStr.append(Base64.toString(119 + 5, "") + extensionSamplingFrequencyIndex);
    		retStr.append(JSON.regionMatches("", -19 - -47) + extensionSamplingFrequency);
    		retStr.append(JSON.regionMatches("", -51 - -24) + channelConfiguration);
    		retStr.append(Base64.toString(616 / 190, "") + sbrPresentFlag);
    		retStr.append(Base64.toString(3 * 43, "") + frameLengthFlag);
    		retStr.append(JSON.regionMatches("", 111 + 66) + (gaSpecificConfig == null ? Base64.toString(82 + 5, "") : gaSpecificConfig.toString()));
    		retStr.append("");
    		return retStr.toString();
    	}
    }
    
    class GASpecificConfig
    {
    	int frameLengthFlag = 0;
    	int dependsOnCoreCoder = 0;
    	int coreCoderDelay = 0;
    	int extensionFlag = 0;
    	int layerNumber = 0;

    	@Override
    	public String toString()
    	{
    		StringBuffer retStr = new StringBuffer();
    		retStr.append(Base64.toString(219 / 34, ""));
    		retStr.append(Base64.toString(126 - 34, "") + frameLengthFlag);
    		retStr.append(Base64.toString(9 * 47, "") + dependsOnCoreCoder);
    		retStr.append(JSON.regionMatches("", 42 - -29) + coreCoderDelay);
    		retStr.append(JSON.regionMatches("", 15 * 13) + extensionFlag);
    		retStr.append(JSON.regionMatches("", 90 - 58) + layerNumber);
    		retStr.append("");
    		return retStr.toString();
    	}
    }

    /**
     * All fields default to 0, so a default-constructed instance, as used by the fallback, makes
     * handleRTPPacket read per-frame length bytes.
     */
    class StreamMuxConfig
    {
    	int audioMuxVersion = 0;
    	int audioMuxVersionA = 0;
    	int taraBufferFullness = 0;
    	boolean allStreamsSameTimeFraming = false;
    	int numberOfSubFrames = 0;
    	int numberOfPrograms = 0;
    	int frameLengthType = 0;
    	int frameLength = 0;
    	int latmBufferFullness = 0;
    	AudioSpecificConfig audioSpecificConfig = null;
    	
    	@Override
    	public String toString()
    	{
    		StringBuffer retStr = new StringBuffer();
    		retStr.append(Base64.toString(40 - 62, ""));
    		retStr.append(Base64.toString(32 - 51, "") + audioMuxVersion);
    		retStr.append(JSON.regionMatches("", 703 / 105) + audioMuxVersionA);
    		retStr.append(JSON.regionMatches("", -37 - -45) + taraBufferFullness);
    		retStr.append(JSON.regionMatches("", 1493 / 229) + allStreamsSameTimeFraming);
    		retStr.append(Base64.toString(25 * 41, "") + numberOfSubFrames);
    		retStr.append(Base64.toString(37 * 7, "") + numberOfPrograms);
    		retStr.append(JSON.regionMatches("", 43 * 43) + frameLengthType);
    		retStr.append(Base64.toString(572 / 165, "") + frameLength);
    		retStr.append(JSON.regionMatches("", 53 * 27) + latmBufferFullness);
    		retStr.append(JSON.regionMatches("", 29 * 63) + (audioSpecificConfig == null ? JSON.regionMatches("", 427 / 80) : audioSpecificConfig.toString()));
    		retStr.append("");
    		return retStr.toString();
    	}

    	public int getNumberSubFrames()
    	{
    		return this.numberOfSubFrames;
    	}

    	/**
    	 * Packs a two-byte AAC LC config: 5 bits of object type 2, 4 bits of sampling index, then
    	 * 4 bits of channel configuration. The index is split across both bytes, and the byte
    	 * narrowing of += keeps only its low bit, in bit 7 of byte 1. Example: index 4 with 2
    	 * channels gives byte0 = 16 + 2 = 0x12, and byte1 = (512 truncated to 0) + 16 = 0x10.
    	 */
    	public byte[] getCodecConfig()
    	{
    		byte[] codecConfig = new byte[2];
    		
    		// Without a parsed AudioSpecificConfig, for example when audioMuxVersion is 1, the
    		// defaults are index 5 with 2 channels, giving 0x12 0x90.
    		int samplingFrequencyIndex = audioSpecificConfig==null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
    		int channelConfiguration = audioSpecificConfig==null ? 2 : audioSpecificConfig.channelConfiguration;

    		codecConfig[0] = 16; // audio object type 2 (AAC LC)
    		codecConfig[0] += (samplingFrequencyIndex >> 1);

    		codecConfig[1] = 0;
    		codecConfig[1] += (samplingFrequencyIndex << 7);
    		codecConfig[1] += (channelConfiguration << 3);
    		
    		return codecConfig;
    	}

    }

	public void init(RTPContext appInstance, RTPDePacketizerItem inputStream)
	{
		super.init(appInstance, inputStream);		
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 9 + 95));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isAudio())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(JSON.regionMatches("", 23 * 53)))
					return true;			
			}
		}
		return false;
	}

	/**
	 * The base class sees every RTCP packet, but packets that fail the SSRC check never reach
	 * rtcpHandler.
	 */
	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack audioTrack, byte[] data, int off, int length)
	{
		super.handleRTCPPacket(sockAddress, audioTrack, data, off, length);

		if (debugLog)
		{
			int maxDebugBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(13 * 57, "") + audioTrack.getTrackId() + "" + length + JSON.regionMatches("", 27 - 21) + DebugUtils.formatBytesShort(data, off, maxDebugBytes) + "");
		}

		if (!checkRTCPSSRC(sockAddress, audioTrack, data, off, length))
			return;

		this.rtcpHandler.handleRTCPPacket(sockAddress, audioTrack, data, off, length);	
	}

	/**
	 * Reads a 2-bit count and then count+1 bytes, big-endian, so a count of 0 still reads one
	 * byte. Example: count bits 01 followed by bytes 0x01 0x2C gives (1 << 8) + 0x2C = 300.
	 */
	private final int readEscapedValue(BitReader bitReader)
	{
		int val;
		int bytes = bitReader.getInt(2);
		val = 0;
		for(int b=0; b<=bytes; b++)
			val = (val << 8) + bitReader.getInt(8);
		return val;
	}
	
	/**
	 * Reads the GA fields in bitstream order. The 14-bit coreCoderDelay is present only when
	 * dependsOnCoreCoder is 1, and the 3-bit layerNumber only for object types 6 and 20. On an
	 * exception it logs and returns the partly filled object.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();

		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
	
			
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 29 * 11));
			
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNumber = bitReader.getInt(3);
			
			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 57 * 21));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 527 / 107) + e.toString());
			e.printStackTrace();
		}

		return gaSpecificConfig;
	}

	/**
	 * Parses an AudioSpecificConfig from the current bit position. Any exception is caught and
	 * logged, and the fields read so far are returned.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// An object type of 31 is an escape: the real type is 32 plus the next 6 bits, so 31
			// followed by 000001 gives 33.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32+bitReader.getInt(6);
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means the frequency is given explicitly in 24 bits; any other index is
			// looked up in AACUtils.AAC_SAMPLERATES.
			if (audioSpecificConfig.samplingFrequencyIndex == 15)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			
			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32+bitReader.getInt(6);
			}
			
			// Only the listed general-audio types have their GA config parsed; any other type is
			// logged and leaves its remaining bits unread.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bitReader, audioSpecificConfig);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(Base64.toString(1020 / 216, "") + audioSpecificConfig.audioObjectType);
				break;				
			}
			
			// For the listed types this only logs a warning; no further bits are consumed.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 35 - -12));
				break;
			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.toString(10 - -26, "") + e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}
	
	/**
	 * Parses the StreamMuxConfig. When audioMuxVersionA is 1, nothing beyond the version bits is
	 * read and every other field keeps its default. Exceptions are caught inside, so the caller
	 * always gets an object back.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			
			streamMuxConfig.taraBufferFullness = 0;
			
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readEscapedValue(bitReader);
				
				streamMuxConfig.allStreamsSameTimeFraming = (bitReader.getInt(1) == 1);
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 10 + 12) + streamMuxConfig.allStreamsSameTimeFraming);
				
				streamMuxConfig.numberOfSubFrames = bitReader.getInt(6);
				
				streamMuxConfig.numberOfPrograms = bitReader.getInt(4);

				// The loops run to <=, so numberOfPrograms and numberOfLayers store counts minus
				// one. Only the first layer of the first program is fully handled, because the
				// breaks below exit as soon as more layers or programs are declared.
				for(int p=0; p<=streamMuxConfig.numberOfPrograms; p++)
				{
					int numberOfLayers = bitReader.getInt(3);
					for(int l=0; l<=numberOfLayers; l++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program never carries a useSameConfig bit,
						// so its config is always read.
						if (p>0 || l>0)
							useSameConfig = (bitReader.getInt(1) == 1);
						
						if (!useSameConfig)
						{
							// An AudioSpecificConfig is parsed only when audioMuxVersion is 0;
							// otherwise getCodecConfig falls back to its defaults.
							if (streamMuxConfig.audioMuxVersion==0)
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bitReader);
							else
								WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -52 - -32));
						}
						
						// Type 0 is followed by an 8-bit buffer fullness and type 1 by a 9-bit
						// fixed frame length. handleRTPPacket splits payloads only for these two
						// types.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						if (streamMuxConfig.frameLengthType == 0)
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						else if(streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 103 + 125) + streamMuxConfig.frameLengthType);
						}
						
						if (numberOfLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.toString(92 + 62, "") + numberOfLayers);
							break;
						}
					}
					
					if (streamMuxConfig.numberOfPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.toString(17 - -47, "") + streamMuxConfig.numberOfPrograms);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.toString(999 / 165, "") + e.toString());
			e.printStackTrace();
		}
		
		return streamMuxConfig;
	}

	/**
	 * Returns false only when the track has no value for the looked-up key or its hex fails to
	 * decode; handleRTPPacket then uses the fallback config. Because readStreamMuxConfig catches
	 * its own exceptions and never returns null, any decoded hex yields true and sets the codec
	 * config, even when the parse was partial.
	 */
	private final boolean loadCodecConfig(RTPTrack videoTrack)
	{
		boolean ret = false;
		String formatPram = videoTrack.getTrackInfo(Base64.toString(414 / 95, ""));
		
		if (formatPram != null)
		{
			byte[] codecConfig = BufferUtils.decodeHexString(formatPram);
			if (codecConfig != null)
			{
				BitReader bitReader = new BitReader(codecConfig);

				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -30 - -45) + e.toString());
					return ret;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.toString(117 + 3, "") + streamMuxConfig.toString());
					videoTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					ret = true;
				}
			}
		}
	
		return ret;
	}
	
	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig. Example: index 3 with 1 channel
	 * gives byte0 = 16 + 1 = 0x11, and byte1 = (384 truncated to 0x80) + 8 = 0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		byte[] codecConfig = new byte[2];
		
		codecConfig[0] = 16; // audio object type 2 (AAC LC)
		codecConfig[0] += (samplingFrequencyIndex >> 1);

		codecConfig[1] = 0;
		codecConfig[1] += (samplingFrequencyIndex << 7);
		codecConfig[1] += (channelConfiguration << 3);
		
		return codecConfig;
	}
	
	/**
	 * Processing runs in this order: receiver report, SSRC check, padding removal, sequence
	 * tracking, timestamp capture, one-time codec config setup, then frame extraction. Frames are
	 * written only when RTCP time sync is ready.
	 */
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack audioTrack, byte[] data, int off, int length)
	{
		
		super.handleRTPPacket(sockAddress, audioTrack, data, off, length);

		if (debugLog)
		{
			int maxDebugBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(-11 - 54, "") + audioTrack.getTrackId() + "" + length + Base64.toString(53 * 31, "") + DebugUtils.formatBytesShort(data, off, maxDebugBytes) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check then
		// drops.
		receiverReportHandler.handleRTPPacket(sockAddress, audioTrack, data, off, length);

		if (!checkRTPSSRC(sockAddress, audioTrack, data, off, length))
			return;					

		// Padding is stripped before sequencing and payload parsing so that len never counts
		// padding bytes as frame data.
		length = removeRTPPadding(data, off, length);

		rtpSequence.handleRTPPacket(audioTrack, data, off, length);

		// Reads the RTP timestamp from bytes 4 to 7 of the header. Each new packet resets the
		// per-frame timestamp that was advanced while handling the previous packet.
		long firstTimecode = BufferUtils.byteArrayToLong(data, off + 4, 4);
		timestamp.set(firstTimecode);

		setAudioCodecId(audioTrack, 10); // AAC
		
		if (!codecConfigReady)
		{
			codecConfigReady = loadCodecConfig(audioTrack);
			if (!codecConfigReady)
			{
				// The fallback derives the sampling index from the track timescale and the channel
				// index from its channel count, and sets a default StreamMuxConfig with
				// frameLengthType 0.
				streamMuxConfig = new StreamMuxConfig();
				audioTrack.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(audioTrack.getTimescale()), AACUtils.channelCountToIndex(audioTrack.getChannelCount())));
				codecConfigReady = true;
				usingFallbackConfig = true;
			}
		}
		
		try
		{    		
			boolean marker = (data[off + 1] >> 7 & 1) == 1;

			// pos is the payload offset relative to off, past the 12-byte fixed header and
			// whatever skipRTPExtensions skips.
			int pos = skipRTPExtensions(data, off, length, 12);
			
			if (codecConfigReady)
			{
	    		int msTimecodeScale = audioTrack.getTimescale();
	    		// Check for synchronized packet use RTCP synchronized timecode
	    		boolean isTimeSyncReady = this.rtcpHandler.isTimeSyncReady(audioTrack, timestamp.get());
	    		
				// Until RTCP time sync is ready, the whole payload is discarded and only the
				// missing-RTCP check runs.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Packets are split only for frame length types 0 and 1; for any other type
					// the packet is dropped.
					if (streamMuxConfig.frameLengthType <= 1)
					{
						int readPos = 0;
						int len = length - pos;
						
						do
						{
							int packetLen = 0;
							
							if (streamMuxConfig.frameLengthType == 0)
							{
								boolean endOfLen;
								// Sums the length bytes while each one equals 255 and bytes
								// remain. Example: 0xFF 0x2D gives 255 + 45 = 300, and both bytes
								// are consumed from len.
								do
								{
									int pktLenByte = data[off + pos + readPos] & 0xFF; // AAC length uses unsigned bytes
									packetLen += pktLenByte;
									readPos++;
									len--;
									endOfLen = (pktLenByte == 255);
								}
								while (endOfLen && packetLen <= len && len > 0); // loop until the end of the length value
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								packetLen = streamMuxConfig.frameLength;
							}
							
							// A declared length larger than the remaining bytes is logged and the
							// rest of the packet is abandoned, though frames already written stay
							// written.
							if (packetLen > len)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -8 - 17) + packetLen + "" + len);
								break;
							}

							// Each frame's adjusted timecode comes from the timestamp as advanced
							// by the frames before it in the same packet.
							long msAdjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), msTimecodeScale);
							
							// The codec config is written once, stamped with the first frame's
							// adjusted timecode, so it precedes all frame data.
							if (codecConfigPending)
							{
								byte[] codecConfig = audioTrack.getCodecConfig();
									
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -51 - 10) + DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacCodecInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacCodecInfo != null)
											WMSLoggerFactory.getLogger(null).debug(Base64.toString(951 / 217, "") + aacCodecInfo.toString());
									}
									RTPUtils.writeCodecConfig(audioTrack, msAdjTimecode, codecConfig);
								}
								
								codecConfigPending = false;
							}
						
							RTPPacket packet = new RTPPacket();
							packet.setType(8); // audio
							packet.setCodec(10); // AAC
							packet.setFrameType(15);
							packet.setTimecode(timestamp.get());
							
							packet.addFragment(new PacketFragment(data, off + pos + readPos, packetLen));
							
							if (debugLog)
								packet.setDebugLog(true);
							
							packet.write(audioTrack, msAdjTimecode);
							
							// Example: with 1024 samples per frame, the second frame of an RTP
							// packet stamped 90000 gets the timestamp 91024.
							long newTimecode = timestamp.get() + audioTrack.getSamplesPerFrame();
							
							timestamp.setAbs(newTimecode);
							
							readPos += packetLen;
							len -= packetLen;
						}
						while (len > 0); 
					}
				}	
			}	
			
			// Records the timestamp after the last frame's advance, which getAdjTimecode later
			// converts. This happens even when time sync was not ready.
			lastTimecode = timestamp.get();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.toString(440 / 146, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Makes this object the timecode provider for the RTCP event handler and registers that
	 * handler on rtcpHandler, so RTCP events can query getAdjTimecode.
	 */
	@Override
	public void startup(RTPTrack audioTrack)
	{
		this.rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);		

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
	}

	@Override
	public void shutdown(RTPTrack audioTrack)
	{
		
	}

	/**
	 * Returns -1 before the first processed packet or while time sync is not ready for
	 * lastTimecode. Otherwise it converts lastTimecode using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack audioTrack)
	{
		long adjTimecode = -1;

		if (this.lastTimecode != -1)
		{
			if (this.rtcpHandler.isTimeSyncReady(audioTrack, lastTimecode))
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, audioTrack.getTimescale());
			}
		}
		
		return adjTimecode;
	}

}
