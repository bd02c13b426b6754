/*
 * Wraps a fixed-size ThreadPoolExecutor for a virtual host. init builds the executor over an
 * unbounded LinkedBlockingQueue with a factory that makes named, maximum-priority
 * VHostWorkerThread workers. execute submits tasks only while running, and terminate stops intake
 * and shuts the executor down. Call init before getActiveCount or getQueueSize, because executor
 * and taskQueue stay null until then.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue taskQueue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.toString(21*29,"");
	private int threadCount = 0;
	private boolean running = true;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable r) 
			{
				Thread T = null;
				try {
					T = new VHostWorkerThread(r,vhost);
					T.setPriority(Thread.MAX_PRIORITY);
					// Names are the prefix plus a counter pre-incremented from 0, so the first
					// threads are named prefix1, prefix2 and so on.
					T.setName((threadNamePrefix+"")+(++threadCount));
				} catch(Exception e){WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",-2+120)+e.toString());}
				// When thread creation fails, the factory logs the error and returns null rather
				// than throwing.
				if (T==null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",61-39));
				return T;
			}
		}
		
		// 1 * 1000 * 5 gives a keep-alive of 5000 ms, passed in with the core and maximum sizes
		// both set to poolSize.
		int idleTimeout = 1 * 1000 * 5;
		
		SimpleThreadFactory Z = new SimpleThreadFactory();
		taskQueue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(poolSize,poolSize, idleTimeout, TimeUnit.MILLISECONDS, taskQueue);
		executor.setThreadFactory(Z);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
			try {
				// running is cleared before shutdown, so later execute calls drop their tasks
				// quietly; tasks already queued still run under shutdown.
				running = false;
				executor.shutdown();
			} catch(Exception e){WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",119-116)+e.toString());}
	}
	
	@NoMBean
	public void execute(Runnable runnable)
	{
		if (executor != null)
			try {
				if (running)
					executor.execute(runnable);
			} catch(Exception e){WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.toString(274/54,"")+e.toString());}
	}
	
	@NoMBean
	public Executor getExecutor() 
	{
		return executor;
	}
	
	public int getActiveCount() 
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize() 
	{
		return taskQueue.size();
	}
}
