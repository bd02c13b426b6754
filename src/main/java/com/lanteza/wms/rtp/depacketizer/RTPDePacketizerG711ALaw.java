/*
 * Turns RTP audio into output packets for tracks whose sample type starts with either of two
 * recognized prefixes, mapped to codec ids 7 and 8. Each RTP packet is counted for receiver
 * reports, checked for sender address and SSRC, stripped of padding and passed to sequence
 * tracking, and its timestamp is fed to a rollover counter. Its payload after the header becomes
 * the single fragment of a new packet, which is written only once RTCP time sync is ready. startup
 * must run to register the RTCP event handlers that use this object as timecode provider, and
 * getAdjTimecode converts the last handled timecode.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence				rtpSequence						= new RTPSequence();
	/**
	 * Rollover-counter value of the last handled packet; -1 until one has been processed, which
	 * getAdjTimecode then reports as -1.
	 */
	private long					timecode						= -1;
	private RolloverLong			timecodeRollover				= new RolloverLong(32);

	/**
	 * Created for an RTP packet and cleared after the write attempt, so one packet's payload is
	 * not carried into the next.
	 */
	private RTPPacket				packet							= null;
	private int						fragmentCount					= 0;
	
	private boolean enabled = true;
	private int codecId = 0;
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 4 + 75));		
	}
	
	/**
	 * Besides answering, this records codecId from the matching prefix; non-audio tracks and a
	 * null sample type are refused.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String st = rtpTrack.getSampleType();
			if(st != null)
			{
				boolean isStart = false;
				if (st.toLowerCase().startsWith(Base64.toString(250 / 51, "")))
				{
					codecId = 7;
					isStart = true;
				}
				else if (st.toLowerCase().startsWith(Base64.toString(98 + 10, "")))
				{
					codecId = 8;
					isStart = true;
				}
				return isStart;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress receiveAddr, RTPTrack rtpTrack, byte rtcpData[], int offset, int size)
	{
		super.handleRTCPPacket(receiveAddr, rtpTrack,rtcpData, offset, size);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 80 + 8) + rtpTrack.getTrackId() + "" + size + JSON.regionMatches("", 120 - 60) + DebugUtils.formatBytesShort(rtcpData, offset, Math.min(size, 16)) + "");
		if(!checkRTCPSSRC(receiveAddr,rtpTrack,rtcpData,offset,size))
			return;

		// handle RTCP sync info
        rtcpHandler.handleRTCPPacket(receiveAddr,rtpTrack, rtcpData, offset, size);	
	}

	public void handleRTPPacket(SocketAddress receiveAddr, RTPTrack rtpTrack, byte rtpData[], int offset, int size)
	{
		// Runs the base RTP-Info time-sync seeding before the packet is checked.
		super.handleRTPPacket(receiveAddr, rtpTrack,rtpData, offset, size);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(148 / 31, "") + rtpTrack.getTrackId() + "" + size + Base64.toString(37 * 13, "") + DebugUtils.formatBytesShort(rtpData, offset, Math.min(size, 16)) + "");

		receiverReportHandler.handleRTPPacket(receiveAddr,rtpTrack, rtpData, offset, size);

		// Packets from the wrong address or SSRC are still counted above but go no further.
		if(!checkRTPSSRC(receiveAddr,rtpTrack,rtpData,offset,size))
			return;
		
		size = removeRTPPadding(rtpData, offset, size);

		rtpSequence.handleRTPPacket(rtpTrack, rtpData, offset, size);

		long rtpTimecode = BufferUtils.byteArrayToLong(rtpData, offset+4, 4);
		timecodeRollover.set(rtpTimecode);

		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		
		// A missing channel count is treated as mono.
		if(channels <= 0)
			channels = 1;

		setAudioCodecId(rtpTrack, codecId);
		
		try
		{
			// Payload starts after the 12-byte fixed header plus any header extension.
			int headerSize = skipRTPExtensions(rtpData, offset,size,12);
			
			// Recovers the codec id from the sample type when canHandle has not set it on this
			// instance.
			if (codecId <= 0)
			{
				String st = rtpTrack.getSampleType();
				if(st != null)
				{
					if (st.toLowerCase().startsWith(Base64.toString(391 / 97, "")))
					{
						codecId = 7;						
					}
					else if (st.toLowerCase().startsWith(Base64.toString(-26 - -30, "")))
					{
						codecId = 8;						
					}					
				}
			}			
			
			if(packet == null)
			{
		        packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(codecId);

				// Frame type: base 0x02, plus 0x01 for two or more channels, plus rate bits 0x0C
				// above 22050 Hz, 0x08 above 11025 Hz or 0x04 above 8000 Hz. 8000 Hz mono gives
				// 0x02, and 44100 Hz stereo gives 0x0F.
				byte frameType = 0x02;
				if(channels >= 2)
					frameType |= 0x01;

				// set the sample rate bits
				if(timescale > 22050)
					frameType |= (byte)0x0C;
				else if(timescale > 11025)
					frameType |= (byte)0x08;
				else if(timescale > 8000)
					frameType |= (byte)0x04;
				
				
				packet.setFrameType(frameType);
			
				packet.setTimecode(timecodeRollover.get());							
			}
			
			// add the codec info to the packet fragment
			PacketFragment packetFragment = new PacketFragment(rtpData,offset + headerSize ,size - headerSize);
			packet.addFragment(packetFragment);
				
			fragmentCount++;
			
			// Without sync the packet is dropped, and only the throttled missing-RTCP warning
			// runs.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack,packet.getTimecode());
			if(!isTimeSyncReady)
			{
				// do not send an RTP packet if we have no sync information
				if(!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{	
				// The rolled-over RTP timestamp is mapped through the RTCP sync at the track's
				// timescale.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
				
				if (debugLog)
					packet.setDebugLog(true);
					
				packet.write(rtpTrack,adjTimecode);
			}	
			
			// The packet is discarded whether or not it was written; the next RTP packet starts a
			// new one.
			packet = null;
			fragmentCount=0;
			timecode = timecodeRollover.get();
		}
		catch (Exception e)
		{
			// Exceptions are logged at debug level only.
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 106 + 99)+e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
        // Registers the generic RTCP event handler with this object as timecode source, then any
        // configured application listener.
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first packet, or until RTCP sync covers the last timecode.
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
			
		return -1;
	}
}
