/*
 * One multicast group, identified by host and port, with its message handler and an atomic packet
 * counter. Incoming messages go through the group's own UDPRunner. This keeps them in arrival
 * order even when an executor runs them on pool threads.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastGroup
{
	private String host = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String host, int port, IUDPMessageHandler handler)
	{
		this.host = host;
		this.port = port;
		this.handler = handler;
	}

	/**
	 * The executor is replaced on every call. A null executor makes the runner call the handler
	 * directly on this thread.
	 */
	public void handleMessage(Executor executor, SocketAddress address, ByteBuffer buffer)
	{
		runner.setExecutor(executor);
		runner.handleMessage(address, handler, buffer);
	}

	/**
	 * Safe to call from many receive threads at once; it returns the new count.
	 */
	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
