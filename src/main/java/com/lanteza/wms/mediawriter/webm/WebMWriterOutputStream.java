/*
 * A byte-array stream whose reported position is a base plus the bytes written; it can also patch
 * bytes it already holds.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.ByteArrayOutputStream;

public class WebMWriterOutputStream extends ByteArrayOutputStream
{
	private long position = 0;

	public WebMWriterOutputStream(int size)
	{
		super(size);
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getPosition()
	{
		// A base of 1000 after 24 written bytes gives 1024.
		return position + count;
	}

	public void putBytes(int offset, byte[] bytes)
	{
		System.arraycopy(bytes, 0, buf, offset, bytes.length);
	}

	public byte[] getBuffer(boolean copy)
	{
		// Returns the backing array only when copy is false and the array is exactly full;
		// otherwise toByteArray makes a copy.
		if (!copy && buf.length == count)
			return buf;
		return toByteArray();
	}
}
