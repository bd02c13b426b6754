/*
 * Base for transcoder workers that are submitted to the session's executor when they have work.
 * init copies the session and its native handles from the LiveStreamTranscoder, so it must run
 * before runIfNeeded.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderWorkerBase implements Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNativeStandIn nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;
	private long totalFrameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	// hands the worker to the session's thread pool when it has work and is not running yet
	public void runIfNeeded()
	{
		synchronized (lock)
		{
			// Checking and setting isRunning under the lock means concurrent callers submit the
			// worker at most once. The execute call happens outside the lock.
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		transcodingSession.execute(this);
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public long incFrameCount()
	{
		synchronized (lock)
		{
			// Returns the count before incrementing, so the first call returns 0.
			return totalFrameCount++;
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			active = false;
		}
	}
}
