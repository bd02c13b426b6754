/*
 * Spreads idle clients round-robin over a fixed set of IdleWorkerUtil threads. Listeners are told
 * as each worker starts or stops.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkersUtil
{
	private IdleWorkerUtil[] workers = null;
	private int nextWorker = 0;
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public IdleWorkersUtil(int workerCount, int idleFrequency)
	{
		// A count of 0 or less still creates one worker.
		workers = new IdleWorkerUtil[Math.max(workerCount, 1)];
		for (int i = 0; i < workers.length; i++)
			workers[i] = new IdleWorkerUtil(i, idleFrequency);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public synchronized void start()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void stop()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.stop();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public void registerIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil worker = null;
		synchronized (this)
		{
			worker = workers[nextWorker];
			// Only the worker pick is locked; the worker guards its own list. With 3 workers,
			// clients go to 0, 1, 2, then 0 again.
			nextWorker = (nextWorker + 1) % workers.length;
		}
		worker.registerIdleClient(idleClient);
	}

	public void unregisterIdleClient(IIdleNotify idleClient)
	{
		for (IdleWorkerUtil worker : workers)
		{
			// Removal stops at the first worker that held the client.
			if (worker.unregisterIdleClient(idleClient))
				break;
		}
	}
}
