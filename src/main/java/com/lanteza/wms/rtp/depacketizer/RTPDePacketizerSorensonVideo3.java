/*
 * Receives RTP and RTCP packets for a video track whose sample type matches a fixed prefix, and
 * turns RTP timestamps into a synchronized timecode. Each RTP packet passes the SSRC check, has
 * its padding removed, updates the sequence tracker and feeds its 32-bit timestamp to a rollover
 * counter, whose value is kept as syncTimecode. startup registers this object as the timecode
 * provider for RTCP events. getAdjTimecode converts syncTimecode once RTCP time sync is ready, and
 * returns -1 until then.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence						sequence = new RTPSequence();
														
	/**
	 * -1 until the first accepted RTP packet; getAdjTimecode returns -1 while it stays unset.
	 */
	private long							syncTimecode   		  = -1;
	private RTCPEventHandlerGeneric			rtcpEventHandler	  = new RTCPEventHandlerGeneric();
	private RolloverLong					timestamp			  = new RolloverLong(32);
	private boolean							waitForFirstEnd		  = false;
														
	@Override											
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerConfigItem)
	{													
		super.init(context, rtpDePacketizerConfigItem);	
													
		if (debugLog)
		{												
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(41 + 60, ""));
		}												
	}													
														
	/**
	 * True only for video tracks whose lowercased sample type starts with the fixed prefix; a null
	 * sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
    	if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		
    		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.toString(923/141, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(3+13, "")+track.getTrackId()+""+length+JSON.regionMatches("", 19*51)+DebugUtils.formatBytesShort(buf, offset, len)+"");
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
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 116+65)+track.getTrackId()+""+length+Base64.toString(9*11, "")+DebugUtils.formatBytesShort(buf, offset, len)+"");
		}

		// The receiver report handler sees every packet before the SSRC check, so its counts
		// include packets that are rejected afterwards.
		receiverReportHandler.handleRTPPacket(sockAddr, track, buf, offset, length);

		if (!checkRTPSSRC(sockAddr, track, buf, offset, length))
			return;

		// Padding is stripped first so that the sequence tracker and payload parsing see only real
		// payload bytes.
		length = removeRTPPadding(buf, offset, length);
		
		sequence.handleRTPPacket(track, buf, offset, length);
		
		// Read the timestamp
		long timestamp = BufferUtils.byteArrayToLong(buf, offset +4, 4);
		this.timestamp.set(timestamp);
		syncTimecode = this.timestamp.get();
		
		int timescale = track.getTimescale();

		setVideoCodecId(track, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(buf, offset, Math.min(length, 128)));
			System.out.println(Base64.toString(94+23, "") + this.timestamp.get() + Base64.toString(122-117, "") +length +JSON.regionMatches("", 3+104) + sequence.longValue());
			// The payload offset is relative to offset: 12 header bytes plus any header extension.
			int payloadOffset = skipRTPExtensions(buf, offset, length, 12);

			int h = 0;

			// Read the leading header bits of the payload
			BitReader bitReader = new BitReader(buf, length + offset);
			// The reader works in bits and is bounded at absolute index offset + length, so the
			// absolute byte start of the payload is shifted left by 3 (byte 20 becomes bit 160).
			bitReader.skip(((offset + payloadOffset + h) << 3));
			
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		}
		catch(Exception ex)
		{
			// Parse errors are logged and not rethrown, so one malformed packet does not stop
			// later packets.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 69-43) + ex.toString());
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
	
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		
		return -1;
	}
}
