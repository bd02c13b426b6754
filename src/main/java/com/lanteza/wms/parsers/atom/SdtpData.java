/*
 * Holds a version and raw bytes; toString prints the version, the byte count and a short one-line
 * dump, so data must be non-null at that point.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
		
	public String toString()
	{
		return String.format(Base64.toString(63 * 31, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	} 
}
