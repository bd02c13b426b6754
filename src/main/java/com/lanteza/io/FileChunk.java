/*
 * Describes one chunk of a file: its start position, its capacity in bytes and how many of those
 * bytes are valid; the buffer stays null until allocate or setBuffer supplies one.
 */
package com.lanteza.io;

public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		buffer = new byte[size];
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
