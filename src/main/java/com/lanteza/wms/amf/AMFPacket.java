/*
 * Assembles one message payload in a byte array, where size is the expected length and level the
 * number of bytes arrived. addData appends in order and addDataEx writes at a given offset. Both
 * return how many bytes are still missing. After truncation the array can be longer than size, so
 * getData and getDataBuffer expose only the first size bytes.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected byte[] data = null;
	protected int level = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * Copies the payload, so the clone and the original never share bytes; anything past size is
	 * left out.
	 */
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows, so a smaller size keeps the old array. When it grows, only the
		// first level bytes are carried over.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(level, data.length));
			data = newData;
		}
	}

	public void truncatePacket(int count)
	{
		size = count;
		// Keeps level within the new size so getMissing does not go negative after a cut.
		if (level > count)
			level = count;
	}

	// bytes still to come before the packet is complete
	public int getMissing()
	{
		return size - level;
	}

	public int addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			setSize(size);
		// Input beyond the missing bytes is ignored. With size 100, level 90 and len 20, 10 bytes
		// are copied and 0 is returned.
		int count = Math.min(len, size - level);
		System.arraycopy(buffer, offset, data, level, count);
		level += count;
		return getMissing();
	}

	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		if (data == null)
			setSize(size);
		System.arraycopy(buffer, offset, data, dataOffset, len);
		// Here level is the end of the highest write, not a byte count, so gaps left by
		// out-of-order writes are not tracked.
		level = Math.max(level, dataOffset + len);
		return getMissing();
	}

	public void setDataBuffer(byte[] buffer)
	{
		data = buffer;
		size = buffer == null ? 0 : buffer.length;
		level = size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate leaves the caller's buffer position where it was.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return ByteBuffer.allocate(0);
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		// Trims the array to size in place, so later calls return the same trimmed array.
		if (data != null && data.length != size)
		{
			byte[] bytes = new byte[size];
			System.arraycopy(data, 0, bytes, 0, Math.min(size, data.length));
			data = bytes;
		}
		return data;
	}

	public int getFirstByte()
	{
		// Masked so the byte reads as 0 to 255; an empty packet gives 0.
		return size > 0 && data != null ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return size > 1 && data != null ? data[1] & 0xFF : 0;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public String toString()
	{
		return "type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq;
	}
}
