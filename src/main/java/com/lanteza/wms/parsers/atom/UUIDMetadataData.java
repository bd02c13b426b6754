/*
 * Holds raw bytes; toString prints their count, which is 0 for null, and a short dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
		
	public String toString()
	{
		return String.format(JSON.regionMatches("", -24 - 59), data==null?0:data.length, DebugUtils.formatBytesShort(data));
	} 
}
