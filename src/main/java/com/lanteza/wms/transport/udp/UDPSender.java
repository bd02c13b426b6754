/*
 * Queues each send as a task on a UDPRunner driven by the given executor, so handleMessage returns
 * before the bytes are written. The buffer reference is captured, not copied.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.UDPRunner;

import java.util.concurrent.Executor;

public class UDPSender
{
	private UDPRunner runner = new UDPRunner();

	public UDPSender(Executor executor)
	{
		runner.setExecutor(executor);
	}

	public void handleMessage(final IUDPSender sender, final byte[] buffer, final int offset, final int length)
	{
		runner.execute(new Runnable()
		{
			public void run()
			{
				sender.handleSendMessage(buffer, offset, length);
			}
		});
	}
}
