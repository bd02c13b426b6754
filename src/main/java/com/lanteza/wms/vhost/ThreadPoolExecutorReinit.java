/*
 * A ThreadPoolExecutor that, after every task, asks the worker thread to reset itself if it
 * implements IWorkerThreadClear; other threads are left as they are.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	// a pooled worker forgets the client, stream and log context of the task it ran
	protected void afterExecute(Runnable runnable, Throwable throwable)
	{
		// The superclass hook runs first and then the clear, whether the task ended normally or
		// threw.
		super.afterExecute(runnable, throwable);
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
