/*
 * One SEI message: its payload type and its own copy of the given byte range as payload.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	int payloadType = 0;
	byte[] payload = null;

	public H264SEIMessage(int payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(buffer, offset, this.payload, 0, len);
	}
}
