/*
 * Runs a client's queued requests one at a time on whatever thread calls run. A caller must set
 * running to true first, because run returns at once otherwise. The loop then pulls RequestData
 * from the client until the queue yields null or running is cleared, and processes each item under
 * the client's request lock. The worker's own lock guards running and thread, so setRunning(false)
 * always takes effect before the next fetch.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Only queues the body on the client with a fresh consumed list; the work happens later in
	 * run.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int headerLength, int contentLength)
	{
		client.addRequestData(body, headerLength, contentLength, new ArrayList());
	}

	public void run()
	{
		synchronized (this)
		{
			if (!running)
				return;
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data = null;
				synchronized (this)
				{
					if (!running)
						break;
					data = client.getNextRequestData();
					if (data == null)
					{
						running = false;
						break;
					}
				}
				IVHost vhost = client.getVHost();
				synchronized (client.getRequestLock())
				{
					RequestProcessData.processNextRequest(vhost, client, data.inBuf, data.holderIndex, data.secBuffPtrLen, data.consumedList);
					client.touch();
					RequestProcessFunctions.processFunctions(vhost, client, data.consumedList);
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
