/*
 * Growable in-memory output buffer written at the current position. pos only moves forward here,
 * and len holds the highest byte written, which toArray copies out.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int len = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[size];
	}

	private final void ensure(int count)
	{
		if (pos + count > buffer.length)
		{
			// Grows to double the size or the exact need, whichever is larger: length 16, pos 10
			// and 20 more bytes gives 32; only the first len bytes are copied.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, pos + count)];
			System.arraycopy(buffer, 0, newBuffer, 0, len);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int value)
	{
		ensure(1);
		buffer[pos++] = (byte)value;
		len = Math.max(len, pos);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int count)
	{
		ensure(count);
		System.arraycopy(data, offset, buffer, pos, count);
		pos += count;
		len = Math.max(len, pos);
	}

	// writes the size of the atom that starts at atomPos (everything from there to the current position)
	public void writeAtomSize(long atomPos)
	{
		// The caller must already have written four placeholder bytes at atomPos; an atom begun at
		// 100 with pos at 148 gets size 48.
		BufferUtils.intToByteArray(pos - (int)atomPos, buffer, (int)atomPos, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[len];
		System.arraycopy(buffer, 0, ret, 0, len);
		return ret;
	}
}
