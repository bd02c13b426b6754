/*
 * Holds the decoder-specific bytes that MP4Utils.readESDSData extracts, or null when none were
 * found.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
