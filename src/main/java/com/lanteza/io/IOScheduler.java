/*
 * Runs I/O requests and plain tasks on a cached thread pool whose threads are created by a local
 * factory with normal priority and a numbered name. init() must run before anything is submitted.
 * execute() marks each request with state 1 before handing it over. While no executor exists
 * (before init() or after terminate()), execute() drops requests and the active and pool counts
 * read 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCounter = 0;

	@NoMBean
	public void init(int poolSize)
	{		
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = null;
				try
				{
					thread = new Thread(r);
					thread.setPriority(Thread.NORM_PRIORITY);
					// The counter is shared by every thread this factory creates, so the numeric
					// suffixes run 1, 2, 3 in creation order.
					thread.setName(Base64.toString(537/88, "") + (++threadCounter));                     
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("", 619/156) + e.toString());
				}
				// If construction failed, the error is logged and null is returned to the pool.
				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.toString(21*51, ""));
				return thread;
			}
		}
		SimpleThreadFactory factory = new SimpleThreadFactory();
		  
		queue = new java.util.concurrent.LinkedBlockingQueue();
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		executor.setThreadFactory(factory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// Clearing the field makes later execute() calls drop requests instead of submitting to a
		// shut-down pool.
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest io)
	{
		if (executor != null)
		{
			// The state is set before submission, so a thread inspecting the request already sees
			// 1 even before a worker runs it.
			io.setState(1);
			executor.execute((Runnable)io);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		// There is no null check here, so calling this before init() or after terminate() throws
		// NullPointerException.
		executor.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		int activeCount = 0;
		if (executor != null)
			activeCount = executor.getActiveCount();
		return activeCount;
	}

	public int getPoolSize()
	{
		int poolSize = 0;
		if (executor != null)
			poolSize = executor.getMaximumPoolSize();
		return poolSize;
	}
	
	public int getQueueSize()
	{
		int queueSize = 0;
		if (queue != null)
			queueSize = queue.size();	
		return queueSize;
	}

}
