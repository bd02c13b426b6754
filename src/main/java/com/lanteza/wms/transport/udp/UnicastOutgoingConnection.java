/*
 * Wraps a MINA datagram connector, its RTP handler and a pending connect future for one unicast
 * UDP destination, and sends byte ranges through the session that the future yields. The
 * constructor records the parent outgoing transport and marks the connection as non-multicast.
 * Public fields and setters let callers swap the connector, handler or future later. sendMessage
 * writes only while the inherited open flag is set and a connected session exists; otherwise the
 * data is dropped without notice.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null; 		
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler rtpHandler, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = rtpHandler;
		this.connectFuture = connectFuture;
		// The inherited flag is set to false so that code treating connections through the base
		// class can tell that this one is unicast.
		this.isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}
	
	public void setConnector( DatagramConnector connector )
	{
		this.connector = connector;
	}
	
	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	
	public void setHandlerAdapter( RTPUDPHandler handlerAdapter )
	{
		this.handlerAdapter = handlerAdapter;
	}
	
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	
	public void setConnectFuture( ConnectFuture connectFuture )
	{
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	
	public void setConnectorIndex( int connectorIndex )
	{
		this.connectorIndex = connectorIndex;
	}
	
	/**
	 * The method is synchronized, so concurrent sends on one connection run one after another; the
	 * setters are not synchronized.
	 */
	@Override
	public synchronized void sendMessage(byte[] data, int offset, int length) 
	{
		try
		{
			if (isOpen && connectFuture != null)
			{
				// The future may not have produced a session yet, so a null session is checked
				// before use.
				IoSession session = connectFuture.getSession();
				if (session != null && session.isConnected())
				{
					// Only the requested slice is wrapped; for example, offset 12 and length 100
					// send bytes 12 through 111 of the array.
					ByteBuffer ioBuffer = ByteBuffer.wrap(data,offset,length);
					session.write(ioBuffer);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged and printed but never rethrown, so callers cannot tell whether a
			// packet was sent.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.toString(87-61,"")+e.toString());
			e.printStackTrace();
		}
	}
}
