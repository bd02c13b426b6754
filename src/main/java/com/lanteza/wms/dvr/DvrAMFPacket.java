/*
 * Wraps an existing AMFPacket and adds a UTC time. Every accessor overridden here forwards to the
 * wrapped packet, so size, type, source, sequence, timecodes and data are read from and written to
 * that inner packet. Only utcTime is stored in the wrapper itself, and it is never derived from
 * the packet's timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * Wrapper for an AMFPacket with additional UTC time for DVR context
 */
public class DvrAMFPacket extends AMFPacket
{
	private AMFPacket packet;
	private long utcTime;
	
	/**
	 * Keeps a reference to the given packet rather than a copy, so changes made through the
	 * original object and through this wrapper reach the same packet.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	/**
	 * The copy wraps whatever packet.clone returns, not this packet, and carries the same utcTime.
	 */
	@Override
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}
	
	/**
	 * Changing utcTime leaves the wrapped packet's timecode and absolute timecode untouched.
	 */
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	
	/**
	 * Returns the inner packet itself, so changes made through it show up through this wrapper.
	 */
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	// //////////////////////////////////////////////////////////////////////
	// Wrapped functions
	// //////////////////////////////////////////////////////////////////////

	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int count)
	{
		packet.truncatePacket(count);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buff)
	{
		packet.setDataBuffer(buff);
	}

	@Override
	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte[] data, int offset, int len)
	{
		return packet.addData(data, offset, len);
	}

	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int type)
	{
		packet.setType(type);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	/**
	 * Both values are written to the wrapped packet in a single call.
	 */
	@Override
	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] data, int offset, int len, int bitsPerSample)
	{
		return packet.addDataEx(data, offset, len, bitsPerSample);
	}

	/**
	 * Formats seven values in order: the inner packet's size, type, source, sequence, absolute
	 * timecode and timecode, followed by this wrapper's utcTime.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 32 + 65),
				packet.getSize(),
				packet.getType(),
				packet.getSrc(),
				packet.getSeq(),
				packet.getAbsTimecode(),
				packet.getTimecode(),
				utcTime);
	}
}
