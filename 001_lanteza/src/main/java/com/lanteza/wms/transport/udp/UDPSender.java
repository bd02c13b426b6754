package com.lanteza.wms.transport.udp;

import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable
{
	class PendingSend
	{
		IUDPSender sender = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
	}

	private Executor executor = null;
	private LinkedList<PendingSend> pending = new LinkedList<PendingSend>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int length)
	{
		PendingSend pendingSend = new PendingSend();
		pendingSend.sender = sender;
		pendingSend.buffer = buffer;
		pendingSend.offset = offset;
		pendingSend.length = length;
		synchronized(pending)
		{
			pending.add(pendingSend);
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
			PendingSend pendingSend = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					scheduled = false;
					return;
				}
				pendingSend = pending.removeFirst();
			}
			pendingSend.sender.handleSendMessage(pendingSend.buffer, pendingSend.offset, pendingSend.length);
		}
	}
}
