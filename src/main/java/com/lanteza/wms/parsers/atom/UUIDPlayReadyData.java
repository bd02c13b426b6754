/*
 * Holds raw bytes plus a version and the record count, size, type and flags; toString prints the
 * four record values and a short dump of the bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	public byte[] data;

	private int version;
	private int recordCount;
	private int recordSize;
	private int recordType;
	private int recordFlags;

	/**
	 * Stores its arguments as given; the header values are private and are shown only through
	 * toString.
	 */
	public UUIDPlayReadyData(int version, int recordCount, int recordSize, int recordType, int recordFlags, byte[] data)
	{
		this.version = version;
		this.recordCount = recordCount;
		this.recordSize = recordSize;
		this.recordType = recordType;
		this.recordFlags = recordFlags;
		this.data = data;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", 53 * 61), recordCount, recordSize, recordType, recordFlags, DebugUtils.formatBytesShort(data));
	}
}
