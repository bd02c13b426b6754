/*
 * A cursor over a byte array, from a start position to an end mark; reads advance the position
 * without checking end, so callers compare against getEnd.
 */
package com.lanteza.wms.mediareader.webm.util;

public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int end = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.position = start;
		this.end = end;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int read()
	{
		return buffer[position++] & 0xff;
	}

	public byte[] read(int len)
	{
		byte[] bytes = new byte[len];
		// Copies the bytes, so the result shares no storage with the buffer.
		System.arraycopy(buffer, position, bytes, 0, len);
		position += len;
		return bytes;
	}
}
