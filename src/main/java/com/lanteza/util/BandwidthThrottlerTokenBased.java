/*
 * Token-bucket bandwidth limiter that runs as its own thread. run() refills a shared bucket every
 * fillFrequency milliseconds at rate bytes per second, capped at maxBucketSize, and callers draw
 * bytes from it through getByteAllocation. Bucket and byte-count updates happen under lock, while
 * the quit flag uses the object's own monitor. run() fills the bucket to maxBucketSize once at
 * startup, so that value should be set before the thread starts.
 */
package com.lanteza.util;

public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100; // add tokens every 100 milliseconds
	private long bucketSize = 0;
	private long totalBytes = 0;
	private Object lock = new Object();
	private boolean quitRequested = false;
	private boolean running = true;
	private long intervalMillis = 2000;
	private long startBytes[] = new long[1];
	private long pendingBytes[] = new long[1];
	private long startTimes[] = {-1};
	private long pendingTimes[] = {-1};
	private boolean started = false;
	
	/**
	 * Grants no more than the tokens currently in the bucket and removes them. Example: with a
	 * bucket of 500 and a request for 800, this returns 500 and leaves the bucket at 0. With rate
	 * 0 or less, throttling is off and maxBytes is returned without being counted.
	 */
	public long getByteAllocation(long maxBytes)
	{
		long bytesAllocated = maxBytes;
		
		synchronized(lock)
		{
			if (rate > 0)
			{
				if (bytesAllocated > bucketSize)
					bytesAllocated = bucketSize;

				bucketSize -= bytesAllocated;
				totalBytes += bytesAllocated;
			}
		}
		
		return bytesAllocated;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	/**
	 * Adds rate * millisPassed / 1000 tokens, then clamps to maxBucketSize. Example: a rate of
	 * 64000 over 100 ms adds 6400 bytes.
	 */
	private final void refillBucket(long millisPassed)
	{
		synchronized(lock)
		{
			if (rate > 0)
			{
				bucketSize += ((rate * millisPassed) / 1000);
				if (bucketSize > maxBucketSize)
					bucketSize = maxBucketSize;
			}
		}
	}
	
	public void run()
	{
		long lastMillis = -1;
		long nowMillis;
		long millisPassed;
		
		bucketSize = maxBucketSize;
		
		// quitRequested is checked only after each sleep, so quit() takes effect within about one
		// fill interval. running turns false just before the thread returns.
		for(;;)
		{
			try
			{
				nowMillis = System.currentTimeMillis();
				
				if (lastMillis != -1)
				{
					millisPassed = nowMillis - lastMillis;
					refillBucket(millisPassed);
				}
				
				lastMillis = nowMillis;
			}
			catch (Exception e)
			{
			}
			
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (Exception e)
			{
			}
			
			synchronized(this)
			{
				if (quitRequested)
				{
					running = false;
					return;
				}
			}
		}
	}

	/**
	 * Measures a rate over a sliding window. Once the start mark is older than intervalMillis, a
	 * pending mark is taken; when the pending mark is itself that old, it becomes the new start.
	 * The window therefore spans between about one and two intervals. The first call only records
	 * the start and returns 0. Example: 10000 bytes over 2500 ms gives 4000.
	 */
	private final long measureRate(int indx, long total)
	{
		long rate = 0;
		long timeNow = 0;
		long totalNow = 0;
		long elapsed = 0;

		timeNow = System.currentTimeMillis();

		if (startTimes[indx] == -1)
		{
			startTimes[indx] = timeNow;
			startBytes[indx] = total;
		}
		else
		{
			totalNow = total - startBytes[indx];

			elapsed = timeNow - startTimes[indx];
			if (elapsed > 0)
				rate = Math.round(((double) totalNow * 1000.0) / (double) elapsed);

			if (pendingTimes[indx] == -1)
			{
				if (timeNow - startTimes[indx] > intervalMillis)
				{
					pendingTimes[indx] = timeNow;
					pendingBytes[indx] = total;
				}
			}
			else
			{
				if (timeNow - pendingTimes[indx] > intervalMillis)
				{
					startTimes[indx] = pendingTimes[indx];
					startBytes[indx] = pendingBytes[indx];
					pendingTimes[indx] = -1;
					pendingBytes[indx] = 0;
				}
			}
		}

		return rate;
	}

	
	public double getThroughput()
	{
		double rate = 0;

		synchronized(lock)
		{
			rate = measureRate(0, totalBytes);
		}

		return rate;
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long bucketSize)
	{
		this.maxBucketSize = bucketSize;
	}

	public long getBucketSize()
	{
		return bucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

}
