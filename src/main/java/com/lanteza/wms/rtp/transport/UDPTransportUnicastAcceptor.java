/*
 * Holds a MINA DatagramAcceptor and an expiring session recycler, both used for unicast UDP.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Only this factory creates the acceptor; an instance made with new keeps a null acceptor.
	 * Each instance gets its own recycler.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor transportAcceptor = new UDPTransportUnicastAcceptor();
		transportAcceptor.acceptor = new DatagramAcceptor();
		return transportAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
