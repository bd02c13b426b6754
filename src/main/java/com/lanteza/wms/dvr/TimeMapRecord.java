/*
 * Records one point where DVR time, packet timecode and UTC timecode match, with an optional name.
 * The record can be written to and read from a byte buffer in a fixed layout. The layout is a
 * version byte, four 8-byte longs (dvr, packet, reserved, utc), a 4-byte name length and then the
 * name bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Has no setter and no constructor argument. It is still written, read back and compared by
	 * equals.
	 */
	private long reserved = 0;
	public long utcTimecode = 0;
	
	public String name = null;
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		super();
		
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord()
	{
		super();
	}

	/**
	 * Compares the three timecodes and reserved but not the name, so two records with different
	 * names can still be equal.
	 */
	public boolean equals(TimeMapRecord obj)
	{
        return (dvrTime == obj.dvrTime &&
        		packetTimecode == obj.packetTimecode &&
        		reserved == obj.reserved &&
        		utcTimecode == obj.utcTimecode);
	}

	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (int)dvrTime;
		result = 31 * result + (int)packetTimecode;
		result = 31 * result + (int)reserved;
		result = 31 * result + (int)utcTimecode;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * Counts 1 version byte, four 8-byte longs and a 4-byte length, plus the name's character
	 * count. For the name "cam1" that is 1 + 32 + 4 + 4 = 41.
	 */
	public int getSerializeSize()
	{
		return 1 + (8 * 4)  + 4 + (name != null ? name.length() : 0);
	}

	/**
	 * The buffer must hold getSerializeSize() bytes from pos. Returns the position just past the
	 * last byte written, so several records can be written one after another into one buffer.
	 */
	public int serialize(byte[] buffer, int pos)
	{
		int version = 1;
		buffer[pos++] = (byte)version;

		BufferUtils.longToByteArray(dvrTime, buffer, pos, 8); pos += 8;
		BufferUtils.longToByteArray(packetTimecode, buffer, pos, 8); pos += 8;

		BufferUtils.longToByteArray(reserved, buffer, pos, 8); pos += 8;
		BufferUtils.longToByteArray(utcTimecode, buffer, pos, 8); pos += 8;

		// A null name is written as length 0 with no bytes after it, and deserialize reads that
		// back without setting a name.
		int nameLength = name != null ? name.length() : 0;
		BufferUtils.intToByteArray(nameLength, buffer, pos, 4); pos += 4;
		if(name != null)
		{
			System.arraycopy(name.getBytes(), 0, buffer, pos, nameLength);
			pos += nameLength;
		}
		
		return pos;
	}
	
	public int deserialize(byte[] buffer, int pos, int length)
	{
		// Reads fields in the same order serialize writes them. Returns the position after the
		// record so the next record can be read from there.
		int version = (int)buffer[pos++];
		dvrTime = BufferUtils.byteArrayToLong(buffer, pos, 8); pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8); pos += 8;

		reserved = BufferUtils.byteArrayToLong(buffer, pos, 8); pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8); pos += 8;

		int nameLength = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
		// When the stored length is 0, name is not assigned, so a reused record keeps whatever
		// name it already had.
		if(nameLength > 0)
		{
			byte[] stringBuffer = new byte[nameLength];
			System.arraycopy(buffer, pos, stringBuffer, 0, nameLength);
			name = new String(stringBuffer);
			pos += nameLength;
		}
		return pos;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 485 / 79), dvrTime, utcTimecode, packetTimecode);
	}
}
