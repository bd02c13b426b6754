/*
 * Rate limiter: doLog returns true on the first call, then at most once per 10-second interval,
 * and false in between.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime >= 0 && now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
