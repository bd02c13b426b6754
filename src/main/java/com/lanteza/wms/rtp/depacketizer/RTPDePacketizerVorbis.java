/*
 * Reassembles audio RTP packets into RTPPacket frames and hands each finished frame to sendPacket.
 * Each packet passes the SSRC check, has its padding removed and its sequence and timestamp
 * recorded. One payload byte is then skipped and the rest is appended as a fragment to the current
 * packet, which is sent when the RTP marker bit is set. A forward sequence gap, or more than 30
 * gaps in a row, drops the partial frame and discards packets until the next marker packet. The
 * RTP timestamp of the latest accepted packet is the anchor that getAdjTimecode converts through
 * RTCP time sync, which startup wires up by registering this object as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Sequence tracker; its longValue for the current packet is compared with lastSequenceNumber
	 * to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being assembled; null between frames, created lazily by startPacket and cleared after
	 * it is sent or when loss is detected.
	 */
	private RTPPacket currentPacket = null;

	private byte[] pendingBytes = null;
	private byte[] lastBytes = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the most recently accepted packet; while it is -1, getAdjTimecode returns
	 * -1.
	 */
	private long anchorTimecode = -1L;
	/**
	 * -1 means no packet has been accepted yet, so the first packet never counts as a gap.
	 */
	private long lastSequenceNumber = -1L;
	/**
	 * When true, packets are discarded until one carrying the marker bit arrives; the initial
	 * value comes from the track in startup.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean hasLoss = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean unusedFlag = false;
	private long lastTimecode = -1;
	private long lastAdjTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts sequence gaps since the last in-order packet; only an accepted packet resets it to
	 * zero.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(10 + 17, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sdpCodecName = track.getSampleType();
			if(sdpCodecName != null && sdpCodecName.toLowerCase().startsWith(JSON.regionMatches("", 53 + 71)))
				return true;
		}

		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(93 + 69, "") + track.getTrackId() + "" + length + Base64.toString(13 * 13, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
		
		if(!checkRTCPSSRC(remoteAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
	}
	
	/**
	 * Creates a packet only when none is in progress, so every fragment of a frame shares the
	 * timecode of the frame's first packet.
	 */
	private final void startPacket(long timecode)
	{
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);	
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (or a default when the track is null) and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = Base64.toString(492 / 125, "");
		
		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 243 / 37), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		if (rtpTrack != null)
			streamName = rtpTrack.getStream().getStreamName();
		
		String timeContext = streamName + JSON.regionMatches("", 34 + 24) + dateFormat.format(date) + JSON.regionMatches("", 61 * 57);

		return timeContext;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, offset, length);
		if(debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 848 / 228) + track.getTrackId() + "" + length + Base64.toString(31 * 3, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Receiver reports see every packet, including ones the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, offset, length);

		if(!checkRTPSSRC(remoteAddress, track, buffer, offset, length))
			return;
		
		// The trimmed length keeps padding bytes out of the appended audio fragment.
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timeStamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rtpTimestamp.set(timeStamp);

		setVideoCodecId(track, 8);

		try
		{
			// cursor is relative to offset and starts after the fixed 12 byte RTP header
			int cursor = 12;
			// test for header extension
			cursor = skipRTPExtensions(buffer, offset, length, cursor);
			
			// 	The RTP header has a marker bit that signals the end of a frame.  This can be used to partition the stream for the depacketizer.  
			// 	This is a binary value (0/1) and it is the 8th bit of the second byte of the RTP header:
			//
			// only get bit 7 from second byte
			
			boolean endsFrame = ((buffer[offset+1] >> 7) & 0x01) == 1;
			
			// Every packet is dropped in this state; the marker packet itself is also dropped but
			// sets the anchor and expected sequence, so the following packet starts a clean frame.
			if(waitForFirstEnd)
			{
				// wait for endsFrame
				if(endsFrame)
				{
					anchorTimecode = rtpTimestamp.get();
					lastSequenceNumber = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				currentPacket = null;
				
				if (debugLog) 
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 7 * 57) + frameCount);
				
				return;
			}
				
			// test for sequence loss
			long curSequenceNumber = sequence.longValue();
			// Example with last accepted 100: current 101 passes, 102 enters the wait state, 99 is
			// dropped as late without changing state; once more than 30 gaps accumulate without an
			// accepted packet, even a late packet forces the wait state.
			if(lastSequenceNumber != -1 && (lastSequenceNumber+1) != curSequenceNumber)
			{
				if((++gapCount) > 30)
				{
					waitForFirstEnd = true;
					frameCount = 0;
					if(debugLog) 
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 1237 / 177) + curSequenceNumber + Base64.toString(-8 - -12, "") + lastSequenceNumber + Base64.toString(646 / 110, "") + gapCount);
				}
				else if(curSequenceNumber <= lastSequenceNumber)
				{
					if(debugLog) 
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.toString(1123 / 204, "") + curSequenceNumber + JSON.regionMatches("", -37 - 5) + lastSequenceNumber + JSON.regionMatches("", 5 * 3) + gapCount);

					return;
				}
				else
				{
					waitForFirstEnd = true;
					frameCount = 0;
					if(debugLog) 
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.toString(23 + 77, "") + curSequenceNumber + JSON.regionMatches("", 26 + 90) + lastSequenceNumber + Base64.toString(320 / 94, "") + gapCount);

				}

				if(waitForFirstEnd)
				{
					currentPacket = null;
					// Recording the current number keeps the next packet from being measured
					// against the stale number.
					lastSequenceNumber = sequence.longValue();
					
					return;
				}
			}

			anchorTimecode = rtpTimestamp.get();
			lastSequenceNumber = sequence.longValue();
			gapCount = 0;
			
			int dataLength = 0;
			int dataOffset = 0;

			// read fragment
			if(cursor < length)
			{
				// One byte is consumed as a payload header; if no data follows it, nothing is
				// appended, though the anchor and sequence have already advanced.
				int payloadHeader = buffer[offset+cursor++];

				if(cursor >= length)
					return;
				
				// start a packet unless one is already in progress
				
				startPacket(rtpTimestamp.get());
				dataLength = length-cursor;
				dataOffset = cursor;
					
				if(dataLength > 0)
				{
					PacketFragment fragment = new PacketFragment(buffer, offset+dataOffset, dataLength);
					currentPacket.addFragment(fragment);
				}
				
				// The marker bit closes the frame, so the next packet starts a new one with its
				// own timecode.
				if(endsFrame)
				{
					if(currentPacket != null)
						sendPacket(track, currentPacket, false);
					
					currentPacket=null;
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions are logged and not rethrown, so one bad packet does not stop the caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.toString(688 / 198, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Must run before packets arrive so the RTCP handler can ask this object for timecodes.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready
		// for that timestamp.
		if(anchorTimecode != -1 && rtcpHandler.isTimeSyncReady(track, anchorTimecode))
			return rtcpHandler.convertTimeSyncTimecode(anchorTimecode, track.getTimescale());

		return -1;
	}
}
