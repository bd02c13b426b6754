/*
 * Keeps running totals of incoming, outgoing and lost messages and their bytes, and derives
 * per-second rates for the in and out totals. Every public method is synchronized on the instance,
 * so increments from many threads and the private rate() step that the rate getters call all run
 * under one lock. The four rates are recalculated together and cached until another second has
 * passed. clone() copies only the six totals, and addDifference() adds the gain between two
 * snapshots to this counter.
 */
package com.lanteza.util;

public class IOPerformanceCounter implements Cloneable
{
	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;

	/**
	 * Start of the current rate window. With rateBase at zero, the first rates cover everything
	 * counted since construction.
	 */
	private long rateTime = System.currentTimeMillis();
	private long[] rateBase = new long[4];
	private long[] rates = new long[4];

	public synchronized long incrementMessagesIn(long bytes)
	{
		// Counts the bytes as a single message.
		return incrementMessagesIn(bytes, 1);
	}

	// each increment returns the new byte total
	public synchronized long incrementMessagesIn(long bytes, long messages)
	{
		messagesInCount += messages;
		return messagesInBytes += bytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long messages)
	{
		messagesOutCount += messages;
		return messagesOutBytes += bytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long messages)
	{
		messagesLossCount += messages;
		return messagesLossBytes += bytes;
	}

	// adds what current counted beyond last (last may be null)
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		// With last null, the whole of current is added; e.g. a current in-count of 10 and a last
		// of 7 adds 3.
		messagesInCount += current.messagesInCount - (last == null ? 0 : last.messagesInCount);
		messagesInBytes += current.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
		messagesOutCount += current.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
		messagesOutBytes += current.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
		messagesLossCount += current.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
		messagesLossBytes += current.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
	}

	public synchronized IOPerformanceCounter clone()
	{
		// A fresh counter, so the copy starts its own rate window with cached rates at zero.
		IOPerformanceCounter counter = new IOPerformanceCounter();
		counter.messagesInCount = messagesInCount;
		counter.messagesInBytes = messagesInBytes;
		counter.messagesOutCount = messagesOutCount;
		counter.messagesOutBytes = messagesOutBytes;
		counter.messagesLossCount = messagesLossCount;
		counter.messagesLossBytes = messagesLossBytes;
		return counter;
	}

	// per second rates of the four counters, taken over at least a second
	private long rate(int index)
	{
		long now = System.currentTimeMillis();
		long elapsed = now - rateTime;
		// Within a second of the last recalculation the cached rates are returned unchanged, so
		// frequent polling never divides by a tiny interval.
		if (elapsed >= 1000)
		{
			long[] values = {messagesInBytes, messagesInCount, messagesOutBytes, messagesOutCount};
			for (int i = 0; i < values.length; i++)
			{
				// Bytes-in rising from 1000 to 6000 over 2500 ms gives (5000 * 1000) / 2500 = 2000
				// per second. The loss totals take no part.
				rates[i] = ((values[i] - rateBase[i]) * 1000) / elapsed;
				rateBase[i] = values[i];
			}
			rateTime = now;
		}
		return rates[index];
	}

	public synchronized long getMessagesInBytesRate()
	{
		return rate(0);
	}

	public synchronized long getMessagesInCountRate()
	{
		return rate(1);
	}

	public synchronized long getMessagesOutBytesRate()
	{
		return rate(2);
	}

	public synchronized long getMessagesOutCountRate()
	{
		return rate(3);
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}
}
