/*
 * Contract for a rate limiter that hands out byte allocations up to a requested maximum.
 */
package com.lanteza.util;

public interface IBandwidthThrottler
{
	public long getByteAllocation(long maxBytes);

	public boolean isRunning();

	public void quit();

	public double getThroughput();

	public long getRate();

	public void setRate(long rate);
}
