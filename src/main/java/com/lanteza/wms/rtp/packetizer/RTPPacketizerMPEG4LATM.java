/*
 * Turns FLV-style AAC audio packets into RTP packets with LATM framing, and builds the SDP
 * description for that audio. handleAMFPacket sends RTCP first and reads the sample rate, channels
 * and frame sample count from the stream's codec config the first time it needs them. It then maps
 * the millisecond timestamp onto a sample-accurate frame grid, puts a LATM length header in front
 * of the raw frame and writes the queued RTP blocks. getDescribeInfo resets and rebuilds the same
 * timescale, channels and sampleCount fields from the RTP stream rate, the audio config packet and
 * the track info. Calling it therefore changes how later packets are timestamped.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * A negative value means the rate is not known yet; handleAMFPacket loads it from the codec
	 * config only while the value is negative.
	 */
	protected int timescale = -1;
	protected int channels = -1;
    /**
     * Samples per AAC frame, used to predict the next frame's timecode; the codec config replaces
     * it, and getDescribeInfo can double it.
     */
    protected int sampleCount = 1024;
    /**
     * Rate and last timecode, in sample units, from the previous frame; they drive the prediction
     * that keeps timestamps on exact frame boundaries.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    
    public RTPPacketizerMPEG4LATM()
    {
    	sdpTypeId = 96;
    }
    
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long ts)
	{
		int ret = 0;
		// RTCP goes out before the data, and its byte count is included in the returned total.
		ret += rtcpSender.sendRTCP(outStream, this, stream, track, packet, ts);
		
		try
		{
			if (packet.getSize() >= 4)
			{
				
				// Holds the FLV audio tag byte despite the variable name; packets of any codec
				// other than 10 are not filtered and are packetized as they are.
				int videoFormat = packet.getFirstByte();
				int aacPacketType = packet.getSecondByte();
				
				// AAC packets other than raw frames (codec config) are skipped
				if (FLVUtils.getAudioCodec(videoFormat) == 10 && aacPacketType != 1)
					return ret;
				
				if (timescale<0)
				{
					// If there is no usable config packet, timescale stays negative, this packet
					// is dropped, and the next packet tries again.
					AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(ts);
					if (aacConfigPacket!=null && aacConfigPacket.getSize()>=4)
					{
						AACFrame configframe = AACUtils.decodeAACCodecConfig(aacConfigPacket.getData(), 2);
						if (configframe != null)
						{
							timescale = configframe.getSampleRate();
							channels = configframe.getChannels();
							sampleCount = configframe.getSampleCount();
						}
					}
				}
				if (timescale>0)
				{
					// Milliseconds to sample units, e.g. ts=1000 at 44100 Hz gives 44100.
					long tsConverted = Math.round(ts*timescale/1000.0);

					// convert reported timecodes to rounded timecodes based on sample rate
		            if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
		            {
		            	// Example at 44100 Hz with 1024 samples: last 44100 predicts 45124, which
		            	// rounds to 1023 ms. A reported ts of 1022 to 1024 snaps to 45124;
		            	// anything else resyncs from ts.
		            	long predictedTC = lastAACTimecode + sampleCount;
		            	long roundedPredictedTC = Math.round((double)predictedTC*1000/lastAACSampleRate);
		            	long diff = Math.abs(roundedPredictedTC-ts);
		            	if (((int)diff)<=1)
		            	{
		            		tsConverted = predictedTC;
		            		lastAACTimecode = tsConverted;
		            	}
		            	else
		            	{
		            		// The prediction missed, so the grid resyncs from the reported time;
		            		// tsConverted keeps the value computed from ts above.
		            		lastAACTimecode = Math.round(ts*lastAACSampleRate/1000.0);
						}
					}
					else
					{
						// This is the first frame, or the rate changed, so the prediction state
						// restarts from the reported time.
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(ts*lastAACSampleRate/1000.0);
					}
		            
					byte[] aacData = packet.getData();
					int offset = 2;
					// Skips the two FLV header bytes; the rest is the raw AAC frame.
					int frameSize = packet.getSize() - offset;
					
					byte[] aacLatmHeader = new byte[6];
					int aacLatmHeaderPos = 0;
					int aacLatmFrameLen = frameSize;
					
					// frame length header: one 0xFF byte per 255 bytes, then the remainder
					while (aacLatmFrameLen > 255)
					{
						// Example: 600 bytes gives FF FF 5A (600-510=90). A remainder of exactly
						// 255 needs a trailing 00, so 510 gives FF FF 00.
						aacLatmHeader[aacLatmHeaderPos] = (byte) 0xFF;
						aacLatmHeaderPos++;
						aacLatmFrameLen -= 255;
					}
					if (aacLatmFrameLen == 255)
					{
						aacLatmHeader[aacLatmHeaderPos] = (byte) 0xFF; aacLatmHeaderPos++;
						aacLatmHeader[aacLatmHeaderPos] = (byte) 0x00; aacLatmHeaderPos++;
					}
					else
					{
						aacLatmHeader[aacLatmHeaderPos] = (byte) aacLatmFrameLen;
						aacLatmHeaderPos++;						
					}
					
					// 12 byte RTP header in front of the payload
					int packetLen = 12 + aacLatmHeaderPos + frameSize;
					byte[] pData = new byte[packetLen];
					// The block is queued first, and its array is filled below before
					// writePendingBlocks runs; bytes 0-11 are left for the RTP header.
					addPendingBlock(new PendingBlock(pData, packetLen, tsConverted));
					
					// write LATM length header to packet
					int header_offset = 12;
					System.arraycopy(aacLatmHeader, 0, pData, header_offset, aacLatmHeaderPos);
					header_offset += aacLatmHeaderPos;

					// write raw AAC frame after the LATM length header
					System.arraycopy(aacData, offset, pData, header_offset, frameSize);
					
					ret += writePendingBlocks(outStream, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and printed, and the bytes already counted are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.toString(21 * 19, "")+e.toString());
			e.printStackTrace();
    	}
    	
    	return ret;
	}

	/**
	 * Each packet is written as soon as it is handled, so this returns 0 without writing anything.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket priorityVideoAMFPacket, AMFPacket priorityAudioAMFPacket, int lastTimecodeMS, int rtpStreamTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		// These are shared fields, so the reset also affects handleAMFPacket. If
		// rtpStreamTimescale is not positive, timescale comes from the config packet below.
		channels = 0;
		timescale = rtpStreamTimescale;
		
		try
		{
			long ts = priorityVideoAMFPacket==null?0:priorityVideoAMFPacket.getAbsTimecode();
			
	        // Defaults for the generated mux config, used when there is no audio config packet.
	        int profile = 2;
	        int sampleRateIndex = 4;
	        int channelConfig = 2;
	        int frameLength = 0;
	        int gaSpecificFlags = 0;
	        int latmBufferFullness = 255;
	        
			// A value of -1 in these settings means the parameter is left out of the SDP format
			// list; configStr stays null unless track info supplies it.
			int streamMuxConfig = 15;
			int frameLengthType = 2;
			String configStr = null;
			int indidationType = -1;
			int channelsRequested = -1;
			int timescaleRequested = -1;
	        
			if (stream!=null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream!=null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack!=null)
					{
						// Track info is read only when the mode entry matches a fixed string,
						// case-insensitively. A missing key sets its value to -1, and an
						// unparsable one keeps its default because the exception is swallowed.
						String mode = audioTrack.getTrackInfo(JSON.regionMatches("", 776 / 195));
						if (mode!=null && mode.equalsIgnoreCase(Base64.toString(-71 + 113, "")))
						{
							String frameLengthStr = audioTrack.getTrackInfo(Base64.toString(4 - -11, ""));
							if (frameLengthStr!=null)
							{
								try
								{
									frameLength = Integer.parseInt(frameLengthStr);
								}
								catch(Exception e){};
							}
							else
								frameLength = -1;
							
							String logicalConfig = audioTrack.getTrackInfo(Base64.toString(213 / 33, ""));
							if (logicalConfig!=null)
								configStr = logicalConfig;

							String indexStr = audioTrack.getTrackInfo(JSON.regionMatches("", 53 + 10));
							if (indexStr!=null)
							{
								try
								{
									indidationType = Integer.parseInt(indexStr);
								}
								catch(Exception e){};
							}
							else
								indidationType = -1;

							String sizeLengthStr = audioTrack.getTrackInfo(Base64.toString(723 / 178, ""));
							if (sizeLengthStr!=null)
							{
								try
								{
									streamMuxConfig = Integer.parseInt(sizeLengthStr);
								}
								catch(Exception e){};
							}
							else
								streamMuxConfig = -1;

							String indexLengthStr = audioTrack.getTrackInfo(Base64.toString(-61 - -48, ""));
							if (indexLengthStr!=null)
							{
								try
								{
									frameLengthType = Integer.parseInt(indexLengthStr);
								}
								catch(Exception e){};
							}
							else
								frameLengthType = -1;
							
							// Requested rate and channels from the audio track; they override the
							// detected values further down.
							timescaleRequested = audioTrack.getTimescale();
							channelsRequested = audioTrack.getChannelCount();
						}
					}
				}
			}
			
			byte buf[] = new byte[1];

	        if (priorityAudioAMFPacket!=null && priorityAudioAMFPacket.getSize()>=4)
			{
	        	// Copies the packet without its two FLV header bytes so the config decodes from
	        	// offset 0. Channels are always taken from it, and timescale only if it is still
	        	// unset.
	        	byte[] modData = new byte[priorityAudioAMFPacket.getSize()-2];
	        	System.arraycopy(priorityAudioAMFPacket.getData(), 2, modData, 0, modData.length);
	        	AACFrame configframe = AACUtils.decodeAACCodecConfig(modData, 0);
	        	if (configframe != null)
	        	{
	        		if (timescale <= 0)
	        			timescale = configframe.getSampleRate();
	        		channels = configframe.getChannels();

	                profile = configframe.getProfileObjectType();
	                sampleRateIndex = configframe.getRateIndex();
	                channelConfig = configframe.getChannelIndex();
				}
			}
	        
	        if (configStr == null)
	        {
				// set up default stream mux config
	        	byte[] config = new byte[6];	        
		        // The fields add up to 48 bits, exactly the six bytes. If written most significant
		        // bit first, the defaults give 40 00 24 20 3F C0.
		        BitWriter output = new BitWriter(config);

		        //audioMuxVersion = 1 bit
		        output.putInt(1, 0);
		        
		        //allStreamsSameTimeFraming = 1 bit
		        output.putInt(1, 1);
		        
		        //numSubFrames = 6 bits
		        output.putInt(6, 0);
		        
		        //numProgram = 4 bits
		    	output.putInt(4, 0);

		        //numLayer = 3 bits
		    	output.putInt(3, 0);
		    	
		        //audioObjectType = 5 bits
			    output.putInt(5, profile);
		        //audioSamplingFrequencyIndex = 4 bits
			    output.putInt(4, sampleRateIndex);
		    	// channel configuration = 4 bits
		        output.putInt(4, channelConfig);

		        //frameLengthFlag, dependsOnCoreCoder, extensionFlag = 3 bits
		        output.putInt(3, gaSpecificFlags);
			        
		        //frameLengthType = 3 bits
		        output.putInt(1, 0);
		        output.putInt(1, 0);
		        output.putInt(1, 0);

		        //latmBufferFullness = 8 bits
		        output.putInt(8, latmBufferFullness);
		        
		        //otherDataPresent, crcCheckPresent and padding = 6 bits
		        output.putInt(6, 0);
		        
		        configStr = BufferUtils.encodeHexString(config);
	        }
	        
	        if (timescaleRequested > 0)
	    	{
	    		// A requested rate above the detected one doubles the per-frame sample count, e.g.
	    		// 1024 to 2048. The doubling is applied to the field, so it builds up across calls
	    		// that take this branch.
	    		if (timescaleRequested > timescale)
	    			sampleCount <<= 1;
	    		
	    		timescale = timescaleRequested;
	    		channels = channelsRequested;
			}	        

	        // First SDP line: payload type plus timescale/channels.
	        sdpStr.append(Base64.toString(38 + 35, "") + sdpTypeId + Base64.toString(1219 / 190, "")+timescale+"/"+channels+JSON.regionMatches("", 23 - -55));
	        
	        // Each parameter that is present adds its own prefixed entry; the config hex is
	        // upper-cased.
	        String cfgListStr = "";
	        if (streamMuxConfig>=0)
	        	cfgListStr+=Base64.toString(120 + 45, "")+streamMuxConfig;
	        if (frameLengthType >= 0)
	        	cfgListStr+=Base64.toString(335 / 66, "")+frameLengthType;
	        if (frameLength >= 0)
	        	cfgListStr+=JSON.regionMatches("", 59 * 31)+frameLength;
	        if (configStr != null)
	        	cfgListStr+=JSON.regionMatches("", 23 * 17)+configStr.toUpperCase();
	        if (indidationType>=0)
	        	cfgListStr+=JSON.regionMatches("", 894 / 179)+indidationType;
	        
	        // drop the leading separator
	        if (cfgListStr.length() > 0)
	        	cfgListStr = cfgListStr.substring(1);
	        sdpStr.append(Base64.toString(49 * 29, "")+sdpTypeId+" "+cfgListStr+Base64.toString(732 / 207, ""));
	        
		}
		catch(Exception e)
		{
			// On failure the SDP text may be partial, but the describe info is still built from
			// the current fields.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 932 / 150)+e.toString());
		}

		RTPDescribeInfo rdi = new RTPDescribeInfo();
		rdi.setSDPStr(sdpStr.toString());
		rdi.setTimescale(timescale);
		rdi.setChannels(channels);
		rdi.setSDPTypeId(sdpTypeId);
		
		return rdi;
	}
}
