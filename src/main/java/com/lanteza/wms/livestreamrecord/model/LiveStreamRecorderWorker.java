/*
 * Polls a recorder: calls work(), sleeps 125 ms and repeats, checking the quit flag under the
 * recorder's write lock after both steps. On quit it clears running and calls workStop, which
 * stopWorker waits on.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecorderWorker extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private ILiveStreamRecord recorder = null;
	private int sleepMillis = 125;
	private Object writeLock = null;

	LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
		writeLock = recorder.getWriteLock();
	}

	public void quit()
	{
		synchronized (writeLock)
		{
			quitRequested = true;
		}
	}

	public boolean running()
	{
		synchronized (writeLock)
		{
			return running;
		}
	}

	public void run()
	{
		while (true)
		{			
			recorder.work();
			synchronized (writeLock)
			{
				if (quitRequested)
				{
					running = false;
					recorder.workStop();
					return;
				}
			}
			try
			{
				// An interrupted sleep is ignored; the loop checks quitRequested right after.
				sleep(sleepMillis);
			}
			catch (Exception e)
			{
			}
			synchronized (writeLock)
			{
				if (quitRequested)
				{
					running = false;
					recorder.workStop();
					return;
				}
			}
		}
	}
}
