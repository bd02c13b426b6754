/*
 * Shared groundwork for RTP depacketizers. Subclasses call into it to strip padding and skip
 * header extensions. It accepts or rejects RTP and RTCP packets by sender address and SSRC,
 * records a track's codec id once, and seeds RTCP time sync from the packet whose sequence number
 * matches the track's RTP-Info sequence. Properties must be merged through setProperties before
 * init, because init reads the RTCP warning interval from them. The learned SSRC in expectedSsrc
 * is shared by the RTP and RTCP checks, so whichever packet arrives first fixes the SSRC for both.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

abstract public class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String	RTCPWAITING_WARNING				= "";

	protected RTPContext			rtpContext						= null;
	protected RTPDePacketizerItem	rtpDePacketizerItem				= null;

	/**
	 * -1 means no SSRC has been learned yet; the first RTP or RTCP packet checked sets it.
	 */
	private long					expectedSsrc					= -1;
	/**
	 * One flag limits the RTP address, RTP SSRC and RTCP address warnings to a single message
	 * between them.
	 */
	private boolean					ssrcWarningLogged				= false;
	private boolean					rtcpSsrcWarningLogged			= false;
	protected boolean				debugLog						= false;

	/**
	 * While true, the next RTP check reads the stream's SSRC and address settings and latches
	 * them.
	 */
	private boolean					rtpSsrcCheckPending				= true;
	private boolean					checkRtpSsrc					= true;
	private String					rtpSourceAddress				= null;
	private boolean					rtcpSsrcCheckPending			= true;
	private boolean					checkRtcpSsrc					= true;
	private String					rtcpSourceAddress				= null;

	/**
	 * Milliseconds without time sync before checkRTCPMissingWarning logs; zero or less turns the
	 * warning off, and init may replace it from properties.
	 */
	protected int					rtcpMissingWarningTime			= 6000;
	protected long					lastRTCPCheckTime				= -1;

	protected WMSProperties			properties						= new WMSProperties();

	protected RTCPHandler			rtcpHandler						= new RTCPHandler(this);

	protected boolean				setVideoCodecId					= false;
	protected boolean				setAudioCodecId					= false;

	protected RTPReceiverReportHandler receiverReportHandler 		= new RTPReceiverReportHandler();
	
	/**
	 * Returns the length with trailing RTP padding removed; length covers the whole packet from
	 * offset, header included.
	 */
	protected int removeRTPPadding(byte rtpData[], int offset,int length)
	{
    	// The padding flag is bit 5 (0x20) of the first header byte; an empty packet is never
    	// treated as padded.
    	boolean paddingFlag = length > 0 && (rtpData[offset + 0] >> 0x05 & 0x01) == 0x01;
		
		if (paddingFlag)
    	{
    		int byteCount;
    		
    		// A byte count for the size of the padding is included in the last byte.
        	// This byte count includes the last byte itself.
    		byteCount = rtpData[offset + (length - 1)] & 0xFF;

    		// Remove the padding.
    		length -= byteCount;
    		
    		// A padding count larger than the packet, e.g. a count of 200 on a 100-byte packet,
    		// yields 0 rather than a negative length.
    		if (length < 0)
    		{
    			// bad packet
    			length = 0;
    		}
    	}
		
		return length;
	}
	
	/**
	 * Only the first call passes its id to the track; later calls, even with another id, do
	 * nothing.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId= true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId= true;
		}
	}

	public void setProperties(WMSProperties props)
	{
		properties.putAll(props);
	}

	public WMSProperties getProperties()
	{
		return properties;		
	}
	
	/**
	 * The factory calls setProperties before this, so a configured warning interval is seen here;
	 * otherwise the 6000 ms default stays.
	 */
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		rtcpMissingWarningTime = properties.getPropertyInt(JSON.regionMatches("", 27 * 41), rtcpMissingWarningTime);
		
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();				
	}

	/**
	 * Throttles the missing-RTCP warning: the first call only stamps the time, and later calls
	 * warn once the interval has passed, then restart it. With 6000 ms and a first call at t=0, a
	 * call at t=6001 warns, and the next warning needs t>12001.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.toString(-24 - -8, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns false when the sender address or SSRC differs from what was learned. On the first
	 * call it latches from the track's stream whether SSRC is checked and, if address checking is
	 * on, the sender's host address.
	 */
	public boolean checkRTPSSRC(SocketAddress receiveAddr,RTPTrack track,byte[] buffer,int offset, int size)
	{
		if(rtpSsrcCheckPending)
		{
			checkRtpSsrc = track.getRTPStream().isCheckSSRC();
			
			if(track.getRTPStream().isCheckIpAddr())
			{
				if(receiveAddr != null && receiveAddr instanceof InetSocketAddress)
					rtpSourceAddress = ((InetSocketAddress)receiveAddr).getAddress().getHostAddress();
			}
			
			rtpSsrcCheckPending = false;
		}

		// A null or non-InetSocketAddress sender passes, as does any sender while no address was
		// latched.
		boolean ipCheckOK = true;
		if(rtpSourceAddress != null)
		{
			// only a known sender address that differs fails the check
			ipCheckOK = !(receiveAddr != null && receiveAddr instanceof InetSocketAddress && !((InetSocketAddress)receiveAddr).getAddress().getHostAddress().equals(rtpSourceAddress));
			if(!ipCheckOK && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.toString(192 / 55, "")+((InetSocketAddress)receiveAddr).getAddress().getHostAddress()+""+rtpSourceAddress);
				ssrcWarningLogged = true;			
			}
		}
		
		boolean ssrcCheckOK = true;
		if(checkRtpSsrc)
		{
			ssrcCheckOK = false;
			// The RTP SSRC is the 4 bytes at header offset 8.
			long rtpSSRC = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
			// The first SSRC seen is accepted and kept; later packets pass only if they match it.
			if(expectedSsrc == -1)
			{
				expectedSsrc = rtpSSRC;
				ssrcCheckOK = true;
			}
			else if(rtpSSRC == expectedSsrc)
			{
				ssrcCheckOK = true;
			}
			
			if(!ssrcCheckOK && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.toString(4 - -21, "")+Long.toHexString(expectedSsrc)+""+Long.toHexString(rtpSSRC));
				ssrcWarningLogged = true;
			}
		}

		return ipCheckOK && ssrcCheckOK;
	}

	/**
	 * Same two checks as checkRTPSSRC with separately latched settings and address. Here the SSRC
	 * is read at RTCP offset 4 and compared against the same expectedSsrc, so RTP and RTCP must
	 * agree.
	 */
	public boolean checkRTCPSSRC(SocketAddress receiveAddr,RTPTrack track,byte[] buffer,int offset, int size)
	{
		if(rtcpSsrcCheckPending)
		{
			checkRtcpSsrc = track.getRTPStream().isCheckSSRC();
			if(track.getRTPStream().isCheckIpAddr())
			{
				if(receiveAddr != null && receiveAddr instanceof InetSocketAddress)
					rtcpSourceAddress = ((InetSocketAddress)receiveAddr).getAddress().getHostAddress();
			}
			
			rtcpSsrcCheckPending = false;
		}
		
		boolean ipCheckOK = true;
		if(rtcpSourceAddress != null)
		{
			// only a known sender address that differs fails the check
			ipCheckOK = !(receiveAddr != null && receiveAddr instanceof InetSocketAddress && !((InetSocketAddress)receiveAddr).getAddress().getHostAddress().equals(rtcpSourceAddress));
			if(!ipCheckOK && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 23 * 3)+((InetSocketAddress)receiveAddr).getAddress().getHostAddress()+""+rtcpSourceAddress);
				ssrcWarningLogged = true;			
			}
		}

		boolean ssrcCheckOK = true;
		if(checkRtcpSsrc)
		{
			ssrcCheckOK = false;
			long rtcpSSRC = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			if(expectedSsrc == -1)
			{
				expectedSsrc = rtcpSSRC;
				ssrcCheckOK = true;
			}
			else if(rtcpSSRC == expectedSsrc)
			{
				ssrcCheckOK = true;
			}
			
			// SSRC mismatches here have their own once-only flag, while the address warning above
			// shares the RTP flag.
			if(!ssrcCheckOK && !rtcpSsrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 45 * 51)+Long.toHexString(expectedSsrc)+""+Long.toHexString(rtcpSSRC));
				rtcpSsrcWarningLogged = true;
			}
		}
		
		return ipCheckOK && ssrcCheckOK;
	}

    /**
     * When the stream has an application instance and a listener class name is configured, creates
     * that class through its no-argument constructor, hands it the timecode provider and registers
     * it with the given RTCP handler. A missing class, a failing constructor or a class that is
     * not an IRTCPEventNotify lands in the catch and is only logged, so no listener is added.
     */
    public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider,RTCPHandler rtcpHandler,RTPTrack rtpTrack)
    {
        // setup app instance listener for RTCP events
    	if(rtpTrack.getStream().getAppInstance() != null)
    	{
	        String className = properties.getPropertyStr(JSON.regionMatches("", 711 / 102));
	        if(className != null)
	        {
	            try
	            {
	            	Class<?> c = Class.forName(className);
	        		if(c != null)
	        		{
	        			IRTCPEventNotify eventListener = (IRTCPEventNotify)(c.newInstance());
	        			if(eventListener != null)
	        			{
	        				eventListener.setTimecodeProvider(timecodeProvider);
	        				rtcpHandler.addEventListener(eventListener);
	        			}
	        			else
	        			{
	                        WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.regionMatches("", 13 * 55)+className);
	        			}
	        		}
	        		else
	        		{
	                    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.toString(44 - 16, "")+className);
	        		}
	            }
	            catch(Exception e)
	            {
	            	WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", 62 + 120) + e.toString());
	            }		    	            

	        }
    	}
    }
    
	// return the packet data starting pos, taking into account RTP header length plus RTP extensions
	public int skipRTPExtensions(byte[] buffer, int offset, int size, int startPos)
	{
        // see RFC3550 for header details
        int headerSize = startPos;
        
        // skip extensions
        if((buffer[offset + 0] >> 4 & 0x01) == 0x01)
        {
            // The extension length is the 16-bit word count at startPos+2; adding 1 counts the
            // 4-byte extension header itself. A count of 2 after a 12-byte header gives 12 + 3*4 =
            // 24. The X bit tested above is bit 4 (0x10) of the first byte.
            int extLength = (((buffer[offset + headerSize+2] & 0xFF)<<8) + (buffer[offset + headerSize+3] & 0xFF))+1;
            headerSize +=(extLength<<2); // extLength is in 32bit words
            // An extension that would reach or pass the packet end is ignored and startPos is
            // returned instead.
            if(headerSize >= size)
                headerSize = startPos;
        }
        
        return headerSize;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
	// use the first RTP packet after SETUP to initialize the initial sequence number and timestamp
	public void handleRTPPacket(SocketAddress receiveAddr,RTPTrack track,byte[] buffer,int offset, int size)
	{
		// setup the initial RTP packet's seq and timestamp
		long startSeq = track.getRTPInfoSeq();
		// Runs only while the track still holds a non-negative RTP-Info sequence and the packet
		// has a full 12-byte fixed header; the sequence is bytes 2-3 and the timestamp bytes 4-7.
		if(startSeq >= 0L && size >= 12)
		{
			long seq = BufferUtils.byteArrayToLong(buffer, offset+2, 2);
			if(seq == startSeq)
			{
				long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
				
				// get the NTP time and also calculate the UTC equivalent
				long startTime = track.getRTPInfoNTPTime();
				// The NTP time is a 64-bit value of seconds with a 32-bit fraction; placing it
				// after a zero byte keeps BigInteger from reading a set top bit as negative.
				byte[] ntpTimeBytes = new byte[9];
				ntpTimeBytes[0] = 0; // always a positive value so write a leading 0 for BigInteger constructor
				BufferUtils.longToByteArray(startTime,ntpTimeBytes,1,8);
				BigInteger ntpTimeValue = new BigInteger(ntpTimeBytes);
				BigDecimal ntpTimeValueF = new BigDecimal(ntpTimeValue);
				// Dividing by 2^32 gives seconds, and the multiply turns them into milliseconds:
				// 0x0000000180000000 becomes 1.5 s, then 1500 ms.
				ntpTimeValueF = ntpTimeValueF.divide(BigDecimal.valueOf(0x100000000L));
		        startTime = Math.round(ntpTimeValueF.doubleValue() * 1000.0);

		        // set the time sync values
				rtcpHandler.setTimeSyncValues(track,startTime,rtpTimecode);

				// flag that we are initialized
				track.setRTPInfoSeq(-1);
			}
		}
	}

	/**
	 * Does nothing here; subclasses call it first and then do their own RTCP work.
	 */
	public void handleRTCPPacket(SocketAddress receiveAddr,RTPTrack track,byte[] buffer,int offset, int size)
	{
	}
}
