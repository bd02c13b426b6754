package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric(); 

    private RTPSequence rtpSequence = new RTPSequence();
    
    private long lastTimecode = -1;
    private RolloverLong timestampRollover = new RolloverLong(32);
    private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
	private boolean started = true;
	
	@Override
	public void init(RTPContext streamContext,RTPDePacketizerItem depacketizerInstance)
	{
		super.init(streamContext,depacketizerInstance);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(86 + 4, ""));
	}

	public boolean canHandle(RTPTrack track)
	{		
		if (track.isAudio())
		{
			String codec = track.getSampleType();
			if (codec != null)
			{
				codec = codec.toLowerCase();
				if (codec.startsWith(Base64.toString(784 / 140, "")))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param clientAddr: Address the packet came from
	 * @param track: RTPTrack
	 * @param packetData: buffer holding the RTCP packet
	 * @param offset: offset to where the packet starts
	 * @param length: length of the packet
	 */
	@Override
	public void handleRTCPPacket(SocketAddress clientAddr,
															RTPTrack track,
															byte[] packetData,
															int offset,
															int length)
	{
		super.handleRTCPPacket(clientAddr, track, packetData, offset, length);
		
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 468 / 143)+track.getTrackId()+""+length+Base64.toString(119 + 63, "")+DebugUtils.formatBytesShort(packetData,offset,debugLen)+"");
		}
		
		// The following will return if it should continue, or not....
		if(!checkRTCPSSRC(clientAddr,track,packetData,offset,length))
		{
			// If not continue, just throw away the packet. Bad SSRC.
			return;
		}
		rtcpHandler.handleRTCPPacket(clientAddr, track, packetData, offset, length);
	}

	/**
	 * @param clientAddr: Address the packet came from
	 * @param track: RTPTrack
	 * @param packetData: buffer holding the RTP packet
	 * @param offset: offset to where the packet starts
	 * @param length: length of the packet
	 */
	@Override
    public void handleRTPPacket(SocketAddress clientAddr,
											   RTPTrack track,
											   byte[] packetData,
											   int offset,
											   int length)
    {
		super.handleRTPPacket(clientAddr, track, packetData, offset, length);
		
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 17 - -48)+track.getTrackId()+""+length+Base64.toString(36 + 54, "")+DebugUtils.formatBytesShort(packetData,offset,debugLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(clientAddr, track, packetData, offset, length);


		// The following will return if it should continue, or not....
		if(!checkRTPSSRC(clientAddr,track,packetData,offset,length))
		{
			// If not continue, just throw away the packet. Bad SSRC.
			return;
		}

		// remove padding
		length = removeRTPPadding(packetData,offset,length);
		
		rtpSequence.handleRTPPacket(track, packetData, offset, length);

		long rtpTimestampRollover = BufferUtils.byteArrayToLong(packetData, offset + 4, 4);
	    this.timestampRollover.set(rtpTimestampRollover);

        int sampleRate = track.getTimescale();
        int sampleChannels = track.getChannelCount();

        setAudioCodecId(track, 0);

		// Send the actual ADPCM packet
		try
		{
			int headerLen = skipRTPExtensions(packetData,offset,length,12);
			int masterHeaderLen = 0;
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();

				currentPacket.setType(8);
				currentPacket.setCodec(0); 
				
				// 16-bit samples, plus stereo flag from the channel count
				int codecType = 2 + (sampleChannels - 1);
				// Sample rate types: 0 = 5.5kHz, 1 = 11kHz, 2 = 22 kHz, 3 = 44kHz
				if (sampleRate > 22050)
				{
					codecType |= (3 << 2);	// 44khz
				}
				else if (sampleRate > 11025)
				{
					codecType |= (2 << 2);	// 22khz
				}
				else if (sampleRate > 8000)
				{
					codecType |= (1 << 2);	// 11khz
				}
				// else 5.5khz
				System.out.println(JSON.regionMatches("", 59 + 91)+sampleRate+""+sampleChannels+""+Integer.toHexString(codecType & 0xff));
				currentPacket.setFrameType(codecType);
				currentPacket.setTimecode(this.timestampRollover.get());
			}
			PacketFragment fragment = new PacketFragment(packetData, offset + headerLen + masterHeaderLen, length - (headerLen + masterHeaderLen));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			boolean timeSync = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!timeSync)
			{
				if (!timeSync)
					this.checkRTCPMissingWarning();				
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(this.timestampRollover.get(), sampleRate);
				if (debugLog)
					currentPacket.setDebugLog(true);				
				currentPacket.write(track,timecode);
			}

			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = this.timestampRollover.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(1369 / 200, "")+e.toString());
		}
    }

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);		
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}
}
