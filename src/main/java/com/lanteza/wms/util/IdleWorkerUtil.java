/*
 * Runs one thread that calls every registered client's onIdle, then sleeps idleFrequency
 * milliseconds, until stopped. Clients live in a list guarded by its own monitor, and a client is
 * added only once.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil implements Runnable
{
	private int index = 0;
	private int idleFrequency = 250;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private Thread thread = null;
	private volatile boolean running = false;

	public IdleWorkerUtil(int index, int idleFrequency)
	{
		this.index = index;
		this.idleFrequency = idleFrequency;
	}

	public int getIndex()
	{
		return index;
	}

	public int getClientCount()
	{
		synchronized (idleClients)
		{
			return idleClients.size();
		}
	}

	public void registerIdleClient(IIdleNotify idleClient)
	{
		synchronized (idleClients)
		{
			if (!idleClients.contains(idleClient))
				idleClients.add(idleClient);
		}
	}

	public boolean unregisterIdleClient(IIdleNotify idleClient)
	{
		synchronized (idleClients)
		{
			return idleClients.remove(idleClient);
		}
	}

	public synchronized void start()
	{
		// Calling start does nothing while a thread already exists.
		if (thread != null)
			return;
		running = true;
		thread = new Thread(this, "IdleWorker-" + index);
		// As a daemon, this thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		// The interrupt ends a sleeping loop at once. running is volatile, so the loop sees false
		// on its next check.
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public void run()
	{
		while (running)
		{
			List<IIdleNotify> clients = null;
			synchronized (idleClients)
			{
				// Callbacks run on a copy taken under the lock, so clients can register or
				// unregister from inside onIdle.
				clients = new ArrayList<IIdleNotify>(idleClients);
			}
			long curtime = System.currentTimeMillis();
			for (IIdleNotify idleClient : clients)
			{
				try
				{
					idleClient.onIdle(curtime);
				}
				catch (Exception e)
				{
					// A failing client is logged, and the remaining clients still run this tick.
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(e.toString());
				}
			}
			try
			{
				Thread.sleep(idleFrequency);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
