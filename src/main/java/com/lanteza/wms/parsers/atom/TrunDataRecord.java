/*
 * Holds one sample's duration, size, flags and composition offset for formatting.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts; // composition time offset

	public int sampleFlags;

	/**
	 * Takes sampleFlags before ctts, unlike the field order, so positional callers must keep this
	 * order.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", 109 - 11), duration, size, sampleFlags, ctts);
	}
}
