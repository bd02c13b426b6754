/*
 * Holds a duration and a start time; toString prints startTime first, the reverse of the
 * constructor's argument order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.toString(35 * 61, ""), startTime, duration);
	} 
	
}
