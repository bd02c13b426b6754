/*
 * Carries one finished output block for a chunk: a byte range in a buffer, the media type and
 * codec it came from, its timecode in milliseconds and in 90 kHz units, the input size it accounts
 * for, and a key-frame flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = 0;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * Input payload size that flush adds to the chunk's data size when this block is written; zero
	 * unless set.
	 */
	private int dataLen = 0;
	private boolean key = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	/**
	 * When a chunk encryptor returns new bytes, flush replaces block, offset and len together so
	 * the range matches the new buffer.
	 */
	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
