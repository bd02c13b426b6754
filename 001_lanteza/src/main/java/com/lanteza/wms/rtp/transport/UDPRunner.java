package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	class PendingMessage
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> pending = new LinkedList<PendingMessage>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}

		PendingMessage pendingMessage = new PendingMessage();
		pendingMessage.address = address;
		pendingMessage.handler = handler;
		pendingMessage.message = message;
		synchronized(pending)
		{
			pending.add(pendingMessage);
			if (scheduled)
				return;
			scheduled = true;
		}
		executor.execute(this);
	}

	public void run()
	{
		while(true)
		{
			PendingMessage pendingMessage = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					scheduled = false;
					return;
				}
				pendingMessage = pending.removeFirst();
			}
			try
			{
				pendingMessage.handler.handleMessage(pendingMessage.address, pendingMessage.message);
			}
			catch(Exception e)
			{
			}
		}
	}
}
