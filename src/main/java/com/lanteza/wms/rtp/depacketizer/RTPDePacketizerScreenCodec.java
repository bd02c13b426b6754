/*
 * Reassembles a screen-video RTP stream whose payloads each begin with a flag byte carrying start,
 * end, frame-type and codec-type bits, followed by one skipped byte. Payload after those two bytes
 * is appended to currentPacket, but only once a start-flagged packet arrives after continuous
 * sequence numbers; any gap discards the partial frame until the next start. On the end flag, the
 * frame is written with an RTCP-converted timecode, or dropped with a warning if time sync is not
 * ready. startup registers this object as the timecode provider, and getAdjTimecode reports the
 * last timestamp through the RTCP handler.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timestamp of the last processed packet, -1 before the first one.
	 */
	private long adjTimecodeBase = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitForFirstEnd = false;
    private RTPPacket currentPacket = null;
    private long lastSequenceNumber = -1;
    /**
     * Starts true, so the stream begins at a start-flagged packet.
     */
    private boolean waitingForStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",3));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String mediaCodec = rtpTrack.getSampleType();
			// The sample type is lowercased before the prefix test, so the match ignores case.
			if (mediaCodec != null
					&& (mediaCodec.toLowerCase().startsWith(Base64.toString(1159,""))))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtcpBuffer, int index, int rtcpLength)
	{
		super.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength);
		
		if (debugLog)
		{
			int len = Math.min(rtcpLength, 16);
			String debugStr = Base64.toString(95,"") + rtpTrack.getTrackId() + "" + rtcpLength
					+ Base64.toString(96,"") + DebugUtils.formatBytesShort(rtcpBuffer, index, len)
					+ "";
			WMSLoggerFactory.getLogger(null).debug(debugStr);
		}
		
		// check SSRC to verify we're receiving from the verified sender
		if (!checkRTCPSSRC(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength);
	}
	
	private final void clearPacket()
	{
		// Dropping the reference discards any queued fragments unsent.
		currentPacket = null;
	}

	/**
	 * The timecode and frame type come from the frame's first packet only; codecType 0 maps to
	 * codec 3, any other value to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode,int codecType,int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecType==0?3:6); 
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtpBuffer, int index, int rtpLength)
	{
		super.handleRTPPacket(sockAddr, rtpTrack, rtpBuffer, index, rtpLength);
		
		if (debugLog)
		{
			int len = Math.min(rtpLength, 16);
			String debugStr = JSON.regionMatches("",-14) + rtpTrack.getTrackId() + "" + rtpLength
					+ JSON.regionMatches("",55) + DebugUtils.formatBytesShort(rtpBuffer, index, len)
					+ "";
			WMSLoggerFactory.getLogger(null).debug(debugStr);
		}
		
		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack,  rtpBuffer, index, rtpLength);

		// check SSRC to verify we're receiving from the verified sender
		if (!checkRTPSSRC(sockAddr, rtpTrack, rtpBuffer, index, rtpLength))
			return;

		rtpLength = removeRTPPadding(rtpBuffer,index,rtpLength);

		sequence.handleRTPPacket(rtpTrack, rtpBuffer, index, rtpLength);
		
		long timecode = BufferUtils.byteArrayToLong(rtpBuffer, index + 4, 4);
		timestamp.set(timecode);
		int timescale = rtpTrack.getTimescale();

		try
		{
			int offset = 12;
			offset = skipRTPExtensions(rtpBuffer,index,rtpLength,offset); //12 - min rtp header length
			
	        // Example: flag byte 0x6A sets both start and end; frameType is (106 >> 3) & 3 = 1 and
	        // codecType is (106 >> 1) & 3 = 1.
	        boolean startFlag = (rtpBuffer[index+offset+0]&0x40)==0x40;
	        boolean endFlag = (rtpBuffer[index+offset+0]&0x20)==0x20;
	        int frameType = (rtpBuffer[index+offset+0]>>3)&0x03;
	        int codecType = (rtpBuffer[index+offset+0]>>1)&0x03;
	        offset++;
	        // The second header byte is skipped unread.
	        offset++; 
	        
	        setVideoCodecId(rtpTrack,codecType==0?3:6);

	        // This local shadows the field and stays null while waiting, so the end check below
	        // fires only for a frame being assembled.
	        RTPPacket currentPacket = null;
	        // Any gap or duplicate discards assembly; a start-flagged packet right after the gap
	        // resumes at once.
	        if((lastSequenceNumber==-1||lastSequenceNumber+1!=sequence.longValue()))
	            waitingForStart = true;
	        
	        if(waitingForStart && startFlag)
	            waitingForStart = false;
	        
	        if(waitingForStart)
	        {
	            clearPacket();
	        }
	        else
	        {
	            currentPacket = getOrCreatePacket(timestamp.get(),codecType,frameType);

	            PacketFragment packetFragment = new PacketFragment(rtpBuffer, index + offset, rtpLength - offset);
	            currentPacket.addFragment(packetFragment);
	        }

			if(currentPacket!=null && endFlag)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				if(!timeSyncReady)
				{
					clearPacket();

					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// The conversion uses this end packet's timestamp, while the readiness check
					// used the frame's first timecode.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						currentPacket.setDebugLog(true);
	                
					currentPacket.write(rtpTrack,adjTimecode);

					clearPacket();
				}
			}
			
			// Skipped when an exception occurs, so the next packet is then treated as a gap.
			lastSequenceNumber = sequence.longValue();
			adjTimecodeBase = timestamp.get();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.toString(1435,"") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (adjTimecodeBase != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecodeBase))
		{
			return rtcpHandler.convertTimeSyncTimecode(adjTimecodeBase, rtpTrack.getTimescale());
		}
		// Returns -1 until a packet has been processed and time sync is ready for its timestamp.
		return -1;
	}
}
