/*
 * Builds RTCP sender report packets and converts millisecond times into 64-bit NTP timestamps.
 * createSenderReport copies the 28-byte template, then writes the SSRC and the given timing and
 * count values at fixed offsets. toNtpTime produces values in the 8-byte layout that the report's
 * timestamp field holds.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
    /**
     * Millisecond time at which the NTP seconds counter wraps; times from here on are counted from
     * it, with the top seconds bit left clear.
     */
    protected static final long msb0baseTime = 2085978496000L;
    /**
     * The NTP epoch in Java milliseconds, 2208988800 seconds before time 0; subtracting it gives
     * milliseconds since that epoch.
     */
    protected static final long msb1baseTime = -2208988800000L;

	/**
	 * Template header: 0x80 is version 2 with no padding and no report blocks, 0xc8 is packet type
	 * 200 (sender report), and length 6 means seven 32-bit words, i.e. 28 bytes. The remaining 24
	 * bytes are filled per report.
	 */
	public static final byte[] SR_PACKET = {(byte)0x80, (byte)0xc8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Puts seconds in the high 32 bits and the fraction of a second in the low 32. For time 0:
     * baseTime = 2208988800000, seconds = 2208988800, fraction = 0, and the top bit is already
     * set, so the result is 2208988800 << 32. A 500 ms remainder gives a fraction of 500 * 2^32 /
     * 1000 = 0x80000000.
     */
    public static long toNtpTime(long timeInMilliseconds)
    {
        boolean useOldEpoch = timeInMilliseconds < msb0baseTime;
        long baseTime;
        if (useOldEpoch)
        {
            baseTime = timeInMilliseconds - msb1baseTime;
        }
        else
        {
            baseTime = timeInMilliseconds - msb0baseTime;
        }

        long seconds = baseTime / 1000;
        // The product is at most 999 * 2^32, which fits in a long.
        long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

        if (useOldEpoch)
        {
            seconds |= 0x80000000L;
        }

        return (seconds << 32) | fraction;
    }

    public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpClock, long packetCount, long octectCount)
    {
    	byte[] out = null;
    	
    	try
    	{
	    	out = new byte[SR_PACKET.length];
	    	System.arraycopy(SR_PACKET, 0, out, 0, out.length);
	    	// Offsets: SSRC at 4-7, NTP time at 8-15, RTP timestamp at 16-19, packet count at
	    	// 20-23, and octet count at 24-27, ending exactly at the 28-byte template length.
	    	int pos = 4; 
	    	
	    	long ssrc = rtpTrack.getSSRC();
	    	
	    	BufferUtils.longToByteArray(ssrc, out, pos, 4);
	    	pos += 4;
	    	
	    	BufferUtils.longToByteArray(ntpTime, out, pos, 8);
	    	pos += 8;
	    	
	    	BufferUtils.longToByteArray(rtpClock, out, pos, 4);
	    	pos += 4;
	    	
	    	BufferUtils.longToByteArray(packetCount, out, pos, 4);
	    	pos += 4;
	    	
	    	BufferUtils.longToByteArray(octectCount, out, pos, 4);
    	}
    	catch(Exception e)
    	{
            // The exception is logged and the array as filled so far is returned; out is non-null
            // once it has been allocated.
            WMSLoggerFactory.getLogger(RTCPUtils.class).error(JSON.regionMatches("", 33 - 45) + e.toString());
    		e.printStackTrace();
    	}

    	return out;
    }
    
}
