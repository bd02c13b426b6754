/*
 * Base for UDP transports. It holds the shared RTP context, time-to-live, multicast interface
 * address and logging string. The executor, socket lock and socket address acquire and release
 * calls all go through rtpContext. So setRTPContext or copyContext must run before any of them, or
 * they fail on a null context.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import com.lanteza.wms.rtp.model.RTPContext;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * -1 is the default, before any time-to-live is set.
	 */
	protected int timeToLive = -1;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Copies the four references, so both transports then share the same context object.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext.releaseSocketAddress(address);
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	/**
	 * Both counters always return 0 in this base class.
	 */
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}
}
