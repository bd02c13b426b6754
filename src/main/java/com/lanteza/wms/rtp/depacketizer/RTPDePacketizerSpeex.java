/*
 * Builds one Speex-style audio packet (type 8, codec 11) from each RTP packet of an audio track
 * whose sample type matches a fixed prefix. After the SSRC check, padding removal and sequence
 * tracking, the 32-bit timestamp goes into a rollover counter. The payload, minus trailing
 * 0xFF/0x7F filler bytes, becomes a single fragment. The packet is written with an
 * RTCP-synchronized timecode only when time sync is ready; otherwise the missing-RTCP warning
 * check runs and the packet is not written. Packet state is cleared after each RTP packet, and
 * syncTimecode feeds getAdjTimecode.
 */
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();
	private RTPSequence				sequence			= new RTPSequence();
	private long					syncTimecode		= -1;
	private RolloverLong			timestamp			= new RolloverLong(32);

	/**
	 * Packet under construction; it is null between RTP packets because every call clears it after
	 * adding one fragment.
	 */
	private RTPPacket packet			 	= null;
	private int fragmentCount			 	= 0;
	/**
	 * Makes sure the timescale warning is logged at most once per instance.
	 */
	private boolean sampleRateWarnPending 	= true;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerConfigItem)
	{
		super.init(context, rtpDePacketizerConfigItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 32-25));
		}
	}

	public boolean canHandle(RTPTrack track)
	{
    	if (track.isAudio())
    	{
    		String sampleType = track.getSampleType();
    		
    		if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 45*47)))
    			return true;
    	}
    	
    	return false;
	}
	
	@Override	
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int length)
	{	
		super.handleRTCPPacket(sockAddr, track, buf, offset, length);
			
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(11*17, "")+track.getTrackId()+""+length+Base64.toString(114+122, "")+DebugUtils.formatBytesShort(buf, offset, len)+"");
		}
		
		if (!checkRTCPSSRC(sockAddr, track, buf, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, buf, offset, length);
	}
	
	@Override	
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int length)
	{	
		super.handleRTPPacket(sockAddr, track, buf, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 35+86)+track.getTrackId()+""+length+JSON.regionMatches("", 9*23)+DebugUtils.formatBytesShort(buf, offset, len)+"");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, track, buf, offset, length);

		if (!checkRTPSSRC(sockAddr, track, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(track, buf, offset, length);

		// Read the timestamp
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		this.timestamp.set(timestamp);

		int timescale = track.getTimescale();

		// Channel count, used below only to derive the frame type.
		int chunkSize = track.getChannelCount();

		setAudioCodecId(track,11);
		
		
		// Skip over the header
		try
		{
			int payloadOffset = skipRTPExtensions(buf, offset, length, 12);
			
			// Payload bytes after the header and extensions, for example 60 - 12 = 48.
			int payloadLength = length - payloadOffset;
			
			int h = 0;
			
			
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				int packetType = 0;
				// Mono gives frame type 2 and stereo gives 3.
				packetType = 2 + (chunkSize-1);
				
				// Any timescale other than 16000 triggers the one-time warning, but the packet is
				// still built and sent.
				if (timescale != 16000)
				{
					if (sampleRateWarnPending)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 29*33));
						sampleRateWarnPending = false;
					}
				}

				packet.setFrameType(packetType);
				packet.setTimecode(this.timestamp.get());
			}

			// check for possible padding by testing against a byte sequence defined as padding
			// search for this:
			// [0] first byte = 0xFF or 0x7F
			// [1] maybe second = 0xFF or 0x7F
			int paddingCount = 0;
			// Checks at most the last two payload bytes, starting from the end. A trailing 0x7F
			// counts 1 and stops. A trailing 0xFF counts 1, and the byte before it adds 1 if it is
			// 0xFF or 0x7F. Any other last byte gives 0.
			for (int i = 1; i<3 && (buf[offset + payloadOffset + payloadLength - i] == (byte)0xFF || buf[offset + payloadOffset + payloadLength - i] == (byte)0x7F); i++)
			{
				paddingCount++;
				if (buf[offset + payloadOffset + payloadLength - i] == (byte)0x7F)
					break;	
			}


			// The fragment covers the payload minus the trimmed filler; for example, 48 bytes
			// ending in 0x7F 0xFF give a 46-byte fragment.
			PacketFragment ac3Fragment = new PacketFragment(buf, offset+payloadOffset+h, payloadLength-(h+paddingCount));
			packet.addFragment(ac3Fragment);
			fragmentCount++;
			
			// Readiness is tested against this packet's own timecode, which startup-registered
			// RTCP data must cover.
			boolean completeSyncRead = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			if (!completeSyncRead)
			{
				if (!completeSyncRead)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the extended RTP timestamp in track timescale units into the
				// synchronized timecode.
				long timecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
				
				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, timecode);
			}
			
			// reset packet and fragments
			packet = null;
			fragmentCount = 0;								
			// Updated on every processed packet, synced or not, so getAdjTimecode always tracks
			// the newest timestamp.
			syncTimecode = this.timestamp.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1236 / 221) + ex.toString());
		}
		
	}

	/**
	 * Registers this object as the timecode provider so RTCP events can query getAdjTimecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been processed and RTCP sync covers that timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}

		return -1;
	}
}
