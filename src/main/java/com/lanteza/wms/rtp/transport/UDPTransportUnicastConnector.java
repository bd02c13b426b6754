/*
 * Holds a MINA DatagramConnector and an expiring session recycler, both used for unicast UDP.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Only this factory creates the connector; an instance made with new keeps a null connector.
	 * Each instance gets its own recycler.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector transportConnector = new UDPTransportUnicastConnector();
		transportConnector.connector = new DatagramConnector();
		return transportConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
