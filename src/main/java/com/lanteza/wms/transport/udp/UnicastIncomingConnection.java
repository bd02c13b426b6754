/*
 * Handle for a unicast bind. It keeps the parent transport, the MINA DatagramAcceptor, a connector
 * index (-1 until set) and the RTP handler adapter.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	public boolean isOpen = true;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		// The local address comes from the handler adapter, so the adapter must be non-null here.
		return handlerAdapter.getLocalAddress();
	}
}
