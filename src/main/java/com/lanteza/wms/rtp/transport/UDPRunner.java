/*
 * Runs UDP message handling on an executor while keeping the messages in order. Tasks wait in a
 * shared queue, and at most one run loop is scheduled at a time. The scheduled flag, guarded by
 * the queue's lock, ties handleMessage, execute and run together.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Runnable> pending = new LinkedList<Runnable>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * Without an executor, the handler runs on the caller's thread and any exception reaches the
	 * caller. With one, the message is wrapped in a task and queued through execute.
	 */
	public void handleMessage(final SocketAddress address, final IUDPMessageHandler handler, final Object message)
	{
		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}

		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					handler.handleMessage(address, message);
				}
				catch(Exception e)
				{
				}
			}
		});
	}

	// runs the tasks on the executor one after another, in the order they were handed in
	public void execute(Runnable task)
	{
		synchronized(pending)
		{
			pending.add(task);
			if (scheduled)
				return;
			scheduled = true;
		}
		// Called outside the lock. Only the call that changed scheduled from false to true submits
		// this runner, so later tasks join the queue that run is already draining.
		executor.execute(this);
	}

	/**
	 * Drains the queue until it is empty, then clears scheduled in the same locked block that saw
	 * it empty. A task added at that moment either gets picked up by this loop or schedules a new
	 * run.
	 */
	public void run()
	{
		while(true)
		{
			Runnable task = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					scheduled = false;
					return;
				}
				task = pending.removeFirst();
			}
			task.run();
		}
	}
}
