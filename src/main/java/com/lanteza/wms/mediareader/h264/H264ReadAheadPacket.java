/*
 * Describes one media sample queued for read-ahead: its type, sample number, file offset, size and
 * description index, plus where its bytes land once loaded. The constructor fills only the
 * file-side fields. Until a read fills them, boffset stays -1, buffer stays null and
 * isAfterTrigger stays false.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;	
	
	public H264ReadAheadPacket()
	{		
	}

	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}

	/**
	 * Copies every field, but the byte array is shared, not copied. The clone still points into
	 * the same buffer until its buffer field is replaced.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket pack = new H264ReadAheadPacket();
		pack.type = this.type;
		pack.sample = this.sample;
		pack.foffset = this.foffset;
		pack.size = this.size;
		pack.desc = this.desc;
		pack.boffset = this.boffset;
		pack.isAfterTrigger = this.isAfterTrigger;
		pack.buffer = this.buffer;
		return pack;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return desc;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", 63 - -11), sample, type, size, foffset, boffset, desc, isAfterTrigger);
	}
}
