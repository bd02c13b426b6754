/*
 * Holds parallel arrays with one start time and one duration per entry. toString appends one
 * formatted pair per index, so durations must be at least as long as startTimes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;

	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}

	public String toString()
	{
		String str = Base64.toString(7 + 90, "");
		for (int i = 0; i < startTimes.length; i++)
			str += String.format(Base64.toString(63 * 17, ""), startTimes[i], durations[i]);

		return str;
	}
}
