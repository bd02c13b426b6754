/*
 * Hands out multicast sending connections and spreads them over a fixed number of shared UDPSender
 * connectors. init sizes the connector table and takes the executor from the host's transport
 * pool; selectConnectorIndex fills connector slots lazily. connect opens, configures, joins and
 * connects a socket, then counts the new connection against the chosen connector; disconnect
 * lowers that count and closes the socket. The list, the per-connector counts and the total
 * counter change only under connectionLock, while closing a socket happens under the connection's
 * own monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Connectors are filled up to this many connections each before their loads are compared.
	 */
	public static int MINCONNECTIONS = 20;

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object connectionLock = new Object();
	private long connectionCount = 0L;
	
	public MulticastOutgoing()
	{
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	/**
	 * Scans the slots in order. The first empty slot gets a new connector; otherwise the first
	 * connector below MINCONNECTIONS wins; otherwise the least loaded one wins, with ties going to
	 * the lower index. With counts 25, 22, 30 none is below 20, so index 1 with 22 is chosen. With
	 * counts 20 and 5, index 1 is chosen because 5 is below 20.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		
		int scount = Integer.MAX_VALUE;
		for(int c=0; c<this.connectorHolders.length;c++)
		{
			if(this.connectorHolders[c] == null)
			{
				// create the connector
				this.connectorHolders[c] = new ConnectorHolder(new UDPSender(this.executor));
				connectorIndex = c;
				break;
			}
			else if(this.connectorHolders[c].count < MulticastOutgoing.MINCONNECTIONS)
			{
				connectorIndex = c;
				break;
			}
			else if(this.connectorHolders[c].count < scount)
			{
				scount = this.connectorHolders[c].count;
				connectorIndex = c;
			}
		}

		return connectorIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		MulticastOutgoingConnection newConnection = null;
		MulticastSocket newSocket = null;
		
		try
		{
			synchronized(connectionLock)
			{
				int connectorIndex = this.selectConnectorIndex();
				ConnectorHolder connectorHolder = this.connectorHolders[connectorIndex];

				InetAddress addr = InetAddress.getByName(address);
				newSocket = new MulticastSocket(port);
				newSocket.setTrafficClass(config.getTrafficClass());
				newSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				newSocket.setSendBufferSize(config.getSendBufferSize());
				newSocket.setReuseAddress(config.isReuseAddress());
				newSocket.setSoTimeout(config.getMulticastTimeout());
				newSocket.joinGroup(addr);
				// Connecting the socket fixes its destination, so packets sent later need no
				// address of their own.
				newSocket.connect(addr, port);
				
				// create new connection
				
				newConnection = new MulticastOutgoingConnection(this,newSocket,connectorHolder.sender,connectorIndex);
				this.connections.add(newConnection);
				connectorHolder.count++;
				this.connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.regionMatches("",1709 / 247) + e.toString());
		}

		// On any failure the socket opened so far is closed and null is returned. No count was
		// raised, because the increments come after every call that can throw.
		if(newConnection == null)
		{
			if(newSocket != null)
			{
				try
				{
					newSocket.close();
				}
				catch(Exception e) {}
				
				newSocket = null;
			}
		}
			
		return newConnection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection udpt)
	{
		MulticastOutgoingConnection curconn = null;
		MulticastSocket socket = null;
		try
		{
			synchronized(connectionLock)
			{
				if(udpt instanceof MulticastOutgoingConnection)
				{
					// Connections not in the list, including ones already disconnected, are
					// ignored, so the counts are lowered only once.
					if(this.connections.contains(udpt))
					{
						curconn = (MulticastOutgoingConnection)udpt;
						int connectorIndex = curconn.connectorIndex;
						this.connectorHolders[connectorIndex].count--;
						this.connectionCount--;
						
						socket = curconn.socket;
						this.connections.remove(curconn);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.toString(51 - -28,"") + e.toString());
		}
		
		if(curconn != null)
		{
			// Taking the connection's monitor waits for any send in progress, since its send
			// methods synchronize on the same object. Setting isOpen to false then turns later
			// sends into no-ops.
			synchronized(curconn)
			{
				curconn.isOpen = false;

				if(socket != null)
				{
					try
					{
						socket.close();
					}
					catch(Exception e) {}
				}
				
				socket = null;
			}
		}
	}
	
	public long getConnectionCount()
	{
		long count = 0L;
		synchronized(connectionLock)
		{
			count = this.connectionCount;
		}
		return count;
	}
}
