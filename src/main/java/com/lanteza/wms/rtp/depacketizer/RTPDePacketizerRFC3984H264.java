/*
 * Reassembles H.264 RTP payloads into one RTPPacket per RTP timestamp, with each NAL unit written
 * as a four-byte big-endian length followed by its bytes. handleRTPPacket flushes the packet being
 * built whenever the timestamp changes, then parses the new payload: single NAL units, STAP-A
 * aggregates and FU-A fragments are handled, and other types are only warned about. In fragment
 * mode the whole payload is appended unparsed. Sequence gaps either drop the late packet or start
 * a wait that discards packets until the timestamp changes. sendPacket holds each packet back by
 * one call so a later packet with an earlier timecode can pull it down. startup registers this
 * object as the timecode provider for the RTCP handler.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Access unit being built for lastTimestamp; null between frames and created lazily by
	 * createPacket, so every NAL with the same timestamp lands in one packet.
	 */
	private RTPPacket currentPacket = null;
	private byte[] spsBuffer = null;
	private byte[] pendingBuffer = null;
	private Object lock = new Object();
	
	/**
	 * RTP timestamp of the last accepted packet, -1 until one arrives; getAdjTimecode converts it.
	 */
	private long frameTimecode = -1;
	/**
	 * Sequence value of the last accepted packet; -1 means none yet, so the first packet is never
	 * treated as a gap.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, packets are dropped until one carries a new timestamp; the NAL type is never
	 * checked to end the wait.
	 */
	private boolean waitingForKeyFrame = false;
	private int droppedCount = 0;
	private boolean pendingFlag = false;
	/**
	 * Byte count of the FU-A NAL being rebuilt, including its reconstructed header byte;
	 * clearFuState writes it into fuHeaderBuffer.
	 */
	private int fragmentSize = 0;
	/**
	 * Five bytes already queued in currentPacket: four length bytes filled in later by
	 * clearFuState, then the rebuilt NAL header byte.
	 */
	private byte[] fuHeaderBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp read from header bytes 4 to 7.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Sticky flag: once the track reports codec config, the track is not asked again.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet passed to super.sendPacket, used to average a corrected
	 * timecode.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * One-packet delay slot for sendPacket; the held packet is emitted only when the next one
	 * arrives.
	 */
	private RTPPacket previousPacket = null;

	/**
	 * Count of consecutive out-of-sequence packets, reset by every in-order packet; above 30 a
	 * wait is forced.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	private boolean fragmentMode = false;
	/**
	 * Size cap for an access unit under construction; 0 disables the check.
	 */
	private long maxPacketSize = 0;

	public RTPDePacketizerRFC3984H264()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		// Both settings are read after super.init, and the current field values serve as defaults
		// when a property is absent.
		fragmentMode = properties.getPropertyBoolean(Base64.toString(2623,""),fragmentMode);
		maxPacketSize = properties.getPropertyLong(JSON.regionMatches("",3),maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",1431));
	}

	public boolean canHandle(RTPTrack rtpTracack)
	{
		// Accepts any video track without checking the codec.
		return rtpTracack.isVideo();
	}
	
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtcpBuffer, int index, int rtcpLength)
	{
		// The base class sees the packet first, then the SSRC filter, and only matching packets
		// feed the RTCP handler that getAdjTimecode and sendPacket depend on.
		super.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength);
		
		if (debugLog)
		{
			int len = Math.min(rtcpLength, 16);
			String debugStr = JSON.regionMatches("",4) + rtpTrack.getTrackId() + "" + rtcpLength
					+ Base64.toString(6,"") + DebugUtils.formatBytesShort(rtcpBuffer, index, len)
					+ "";
			WMSLoggerFactory.getLogger(null).debug(debugStr);
		}
		
		// check SSRC to verify we're receiving from the verified sender
		if (!checkRTCPSSRC(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, rtcpBuffer, index, rtcpLength);
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Closes the FU-A NAL in progress by writing fragmentSize big-endian into the queued header
	 * buffer. Example: a start fragment with 1002 bytes after offset gives 1001, a following one
	 * of 502 adds 500, and 1501 is written as 00 00 05 DD. Without this call the length bytes stay
	 * zero.
	 */
	private final void clearFuState()
	{
		if (fuHeaderBuffer != null)
		{
			fuHeaderBuffer[0] = (byte) ((fragmentSize >> 24) & 0xFF);
			fuHeaderBuffer[1] = (byte) ((fragmentSize >> 16) & 0xFF);
			fuHeaderBuffer[2] = (byte) ((fragmentSize >> 8) & 0xFF);
			fuHeaderBuffer[3] = (byte) (fragmentSize & 0xFF);
		}
		fuHeaderBuffer = null;
		fragmentSize = 0;
	}

	/**
	 * Creates a packet only when none exists, so later NALs of the same timestamp append to it;
	 * the frame type is always 1 here.
	 */
	private final void createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timeContext = "";
		
		Date now = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.regionMatches("",6), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		timeContext = (rtpTrack==null?Base64.toString(-56,""):rtpTrack.getStream().getStreamName()) + Base64.toString(10,"") + sdf.format(now) + Base64.toString(42,"");

		return timeContext;
	}
	
	public static String logContext(RTPTrack rtpTrack)
	{
		String timeContext = "";
		
		timeContext = rtpTrack==null?JSON.regionMatches("",48):rtpTrack.getStream().getStreamName();

		return timeContext;
	}
	

	/*
	 * rtp to flv
	 */
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] rtpBuffer, int index, int rtpLength)
	{
		super.handleRTPPacket(sockAddr, rtpTrack, rtpBuffer, index, rtpLength);
		
		if (debugLog)
		{
			int len = Math.min(rtpLength, 16);
			String debugStr = JSON.regionMatches("",23) + rtpTrack.getTrackId() + "" + rtpLength
					+ JSON.regionMatches("",134) + DebugUtils.formatBytesShort(rtpBuffer, index, len)
					+ "";
			WMSLoggerFactory.getLogger(null).debug(debugStr);
		}
		
		// Runs before the SSRC check, so it also sees packets that check rejects.
		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack,  rtpBuffer, index, rtpLength);

		// check SSRC to verify we're receiving from the verified sender
		if (!checkRTPSSRC(sockAddr, rtpTrack, rtpBuffer, index, rtpLength))
			return;

		// From here on, rtpLength excludes padding, and every payload length below depends on
		// that.
		rtpLength = removeRTPPadding(rtpBuffer,index,rtpLength);

		sequence.handleRTPPacket(rtpTrack, rtpBuffer, index, rtpLength);

		long timecode = BufferUtils.byteArrayToLong(rtpBuffer, index + 4, 4);
		timestamp.set(timecode);
		
		// this must be a h.264 video stream
		setVideoCodecId(rtpTrack,7);

		try
		{
			boolean marker = ((rtpBuffer[index+1]>> 7) & 0x01)==1; 
			
			boolean timestampChanged = false;
			
			// A new timestamp means the previous access unit is complete: its FU length is closed
			// and it is handed to sendPacket. timestampChanged stays false for the very first
			// packet, so a wait cannot end on it.
			if(timestamp.get()!=lastTimestamp)
			{
				if(currentPacket != null)
				{
					clearFuState();
					sendPacket(rtpTrack,currentPacket,false);
				}
				
				currentPacket=null;
				if(lastTimestamp>=0)
					timestampChanged = true;
				lastTimestamp = timestamp.get();
			}
			
			// Discards the oversized partial packet without sending it. The check runs before this
			// payload is added, so a packet can exceed the cap by one payload.
			if(currentPacket!=null && maxPacketSize>0 && currentPacket.getSize()>maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",100) + logContext(rtpTrack) + Base64.toString(39,"") + currentPacket.getSize() + Base64.toString(-99,"") + maxPacketSize);
				currentPacket=null;
			}
			
			// Offset starts after the fixed 12-byte RTP header, and skipRTPExtensions moves it
			// past any extension.
			int offset = 12;
			offset = skipRTPExtensions(rtpBuffer,index,rtpLength,offset);

			if (waitingForKeyFrame)
			{
				// Packets sharing the timestamp that was current when the wait began are dropped.
				// The first packet with a new timestamp resumes, and lastSequenceNumber is set one
				// below it so the gap check below passes.
				if (!timestampChanged)
				{
					droppedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.regionMatches("",216) + droppedCount);
					return;
				}
				else
				{
					frameTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue() - 1;
					waitingForKeyFrame = false;
				}

			}

			long sequenceNumber = sequence.longValue();

			// Example: with last 100, packet 103 starts a wait and packet 98 is dropped alone with
			// last kept at 100. A duplicate 100 also fails 100 > 100 and is dropped. After 31 such
			// packets in a row, a wait starts regardless.
			if (lastSequenceNumber != -1 && lastSequenceNumber + 1 != sequenceNumber)
			{
				boolean doWaitforKeyFrame = false;
				gapCount++;
				if (gapCount > 30)
				{
					doWaitforKeyFrame = true;
					waitingForKeyFrame=true;
					droppedCount=0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.toString(3245,"") + sequenceNumber + JSON.regionMatches("",5) + lastSequenceNumber+ JSON.regionMatches("",6) + gapCount);
				}
				else if(sequenceNumber>lastSequenceNumber)
				{
					doWaitforKeyFrame = true;
					waitingForKeyFrame=true;
					droppedCount=0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.regionMatches("",30) + sequenceNumber + Base64.toString(3,"") + lastSequenceNumber + Base64.toString(6,"") + gapCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.regionMatches("",58) + sequenceNumber + JSON.regionMatches("",6) + lastSequenceNumber + JSON.regionMatches("",26) + gapCount);
					return;
				}
				
				if (doWaitforKeyFrame)
				{
					// Entering a wait discards the partial packet and moves lastSequenceNumber to
					// this packet.
					currentPacket = null;
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}

			lastSequenceNumber = sequence.longValue();
			frameTimecode = timestamp.get();
			gapCount = 0;

			// An empty payload still updates the sequence state above but adds nothing.
			if (offset < rtpLength)
			{
				if (fragmentMode)
				{
					createPacket(timestamp.get());
					PacketFragment packetFragment = new PacketFragment(rtpBuffer, index + offset, rtpLength - offset);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					int eSet1 = (int) rtpBuffer[index+offset+0];
					// The low five bits of the first payload byte are the NAL unit type per RFC
					// 3984.
					int type = (eSet1 & 0x1F);

					// Type 30 has 12 bytes skipped, and the type is read again from the following
					// byte.
					if (type == 30)
					{
						offset += 12;
						eSet1 = (int) rtpBuffer[index + offset + 0];
						type = (eSet1 & 0x1F);
					}

					if (type >= 0 && type <= 23)
					{
						// The remainder, including the NAL header byte, is one NAL. Example: 300
						// bytes gets the prefix 00 00 01 2C.
						int frameLength = rtpLength-offset;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",119) + timestamp.get() + Base64.toString(-11,"") + frameLength);

						// four byte length + data
						if (frameLength > 0)
						{
							createPacket(timestamp.get());
							// Any unfinished FU gets its length written before this NAL is queued
							// behind it.
							clearFuState();
							byte[] dataLength = new byte[4];
							dataLength[0] = (byte) ((frameLength >> 24) & 0xFF);
							dataLength[1] = (byte) ((frameLength >> 16) & 0xFF);
							dataLength[2] = (byte) ((frameLength >> 8) & 0xFF);
							dataLength[3] = (byte) (frameLength & 0xFF);
							PacketFragment dataLengthFragment = new PacketFragment(dataLength, 0, dataLength.length);
							currentPacket.addFragment(dataLengthFragment);
							PacketFragment packetFragment = new PacketFragment(rtpBuffer, index + offset, rtpLength - offset);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (type == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.toString(222,"") + timestamp.get());

						// whole packets
						int endRPos = (rtpLength - offset - 1);
						int rPos = index + offset + 1;
						int wPos = 0;

						while (true)
						{
							// At least two bytes are needed to read another size field.
							if (endRPos - wPos < 2)
								break;

							// get the length of the nal unit
							int nalLength = BufferUtils.byteArrayToInt(rtpBuffer, rPos + wPos, 2);
							if (nalLength == 0)
							{
								break;
							}
							wPos += 2;

							if (nalLength <= 0)
							{
								// skip
								wPos += nalLength;
							}
							else if (nalLength > endRPos - wPos)
							{
								// skip
								wPos += nalLength;
							}
							else
							{
								int val = (int) rtpBuffer[rPos + wPos];
								type = (val & 0x1F);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.toString(143,"") + timestamp.get() + JSON.regionMatches("",3) + nalLength);

								// Only types 1 to 23, except 14, are copied; other units are
								// stepped over.
								if (type >= 1 && type <= 23 && type!=14)
								{
									createPacket(timestamp.get());
									clearFuState();

									byte[] nalLengthBuffer = new byte[4];
									nalLengthBuffer[0] = (byte) ((nalLength >> 24) & 0xFF);
									nalLengthBuffer[1] = (byte) ((nalLength >> 16) & 0xFF);
									nalLengthBuffer[2] = (byte) ((nalLength >> 8) & 0xFF);
									nalLengthBuffer[3] = (byte) (nalLength & 0xFF);

									PacketFragment nalLengthFragment = new PacketFragment(nalLengthBuffer, 0, nalLengthBuffer.length);
									currentPacket.addFragment(nalLengthFragment);

									PacketFragment packetFragment = new PacketFragment(rtpBuffer, rPos + wPos, nalLength);
									currentPacket.addFragment(packetFragment);
								}

								wPos += nalLength;
								if (wPos >= endRPos)
									break;
							}
						}

					}
					else if (type == 28)
					{
						// FU-A needs its FU header byte after the indicator.
						if (offset+1 < rtpLength)
						{
							// fragmented
							boolean isStartFrag = ((rtpBuffer[index+offset+1] >> 7) & 0x01)==1; 

							if(debugLog)
								WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",3111) + timestamp.get() + Base64.toString(345,"") + isStartFrag);

							createPacket(timestamp.get());

							// The start bit begins a new NAL: the previous FU is closed, and the
							// original header is rebuilt from the indicator's top three bits and
							// the FU header's type. Example: indicator 0x7C with header 0x85 gives
							// 0x60 | 0x05 = 0x65.
							if (isStartFrag)
							{
								clearFuState();

								int fuIndicator = (((int) rtpBuffer[index+offset+0]) & 0xFF);
								int fuHeader = (((int) rtpBuffer[index+offset+1]) & 0xFF);

								int type2 = fuHeader & 0x1F;
								int origType = (fuIndicator & 0xE0) | type2;

								fuHeaderBuffer = new byte[5];
								fragmentSize = rtpLength - offset - 2 + 1; // add one to accomodate type byte
								fuHeaderBuffer[fuHeaderBuffer.length - 1] = (byte) (origType & 0xFF);

								PacketFragment fuHeaderFragment = new PacketFragment(fuHeaderBuffer, 0, fuHeaderBuffer.length);
								currentPacket.addFragment(fuHeaderFragment);
							}
							else
							{
								// The end bit is not read; the length is finalized by clearFuState
								// when the timestamp changes or another NAL starts.
								fragmentSize += (rtpLength - offset - 2); // minus fu_indicator and fu_header in rtp payload
							}

							// Every fragment is appended without its two FU bytes.
							PacketFragment packetFragment = new PacketFragment(rtpBuffer, index + offset + 2, rtpLength - offset - 2);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (type == 25)
					{
						if(loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.toString(62,""));
					}
					else if (type == 26)
					{
						if(loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.toString(168,""));
					}
					else if (type == 27)
					{
						if(loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.toString(39,""));
					}
					else if (type == 29)
					{
						if(loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("",3));
					}
				}
			}

		}
		catch (Exception e)
		{
			// A failure abandons this packet's remaining parsing, but state updated earlier in the
			// call stays.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.toString(-75,"") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// The track decides whether the first frame must wait for a timestamp change.
		waitingForKeyFrame = rtpTrack.isWaitForFirstEnd();
	
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler has time sync for its
		// timestamp.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
	
    protected void sendPacket(RTPTrack rtpTrack,RTPPacket currentPacket,boolean isCodecConfig)
    {
        // In fragment mode the payload was appended raw, so start codes are converted to lengths
        // here.
        if(fragmentMode)
        	currentPacket.h264StartCodesToLengths();
        
        long prevTimecode;
        long newTimecode;
        
        // adjust timecodes of previous packet if current packet has an earlier timecode
        
        RTPPacket sendPacket = null;
        
        if(previousPacket!=null)
        {
        	sendPacket = previousPacket;
        	
            prevTimecode = sendPacket.getTimecode();
            newTimecode = currentPacket.getTimecode();
            // Example: held 9000, new 6000, previousTimecode 3000 gives timecode1 (3000 + 6000) /
            // 2 = 4500. The held packet is sent at 4500 with offset convert(9000) - convert(4500),
            // in converted units.
            if(newTimecode<prevTimecode)
            {        
                long timecode1 = newTimecode;
            	long timecode2 = prevTimecode;
            	
                if(previousTimecode!=-1)
                	timecode1 = (previousTimecode+newTimecode)/2;
                
                int timescale = rtpTrack.getTimescale();
                long time1 = rtcpHandler.convertTimeSyncTimecode(timecode1, timescale);
                long time2 = rtcpHandler.convertTimeSyncTimecode(timecode2, timescale);

                sendPacket.setTimecode(timecode1);
                sendPacket.setTimeoffset(time2-time1);
            }
        }
        
        previousPacket = currentPacket;
        
        if(sendPacket!=null)
        {
            previousTimecode = sendPacket.getTimecode();
        	// The held packet is sent with the isCodecConfig of the current call.
        	super.sendPacket(rtpTrack, sendPacket, isCodecConfig);
        }
    }
}
