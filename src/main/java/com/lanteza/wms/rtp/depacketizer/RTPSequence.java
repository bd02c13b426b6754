/*
 * Extends 16-bit RTP sequence numbers into a running long count that keeps growing across
 * wraparound.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// Needs at least 4 bytes, because the sequence number sits in bytes 2 and 3, big-endian.
		if (length < 4)
			return;
		set(((buffer[offset+2] & 0xff) << 8) | (buffer[offset+3] & 0xff));
	}

	public void set(int sequence16)
	{
		if (value < 0)
			value = sequence16;
		else
			value += (short)(sequence16 - (int)(value & 0xFFFF));
	}

	public long longValue()
	{
		return value;
	}
}
