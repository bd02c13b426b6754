/*
 * Names a byte region by array, offset and length; the array reference is kept as given, so
 * readers must use offset and len, not the whole array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamingCupertinoBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
