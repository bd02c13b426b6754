/*
 * Spreads incoming UDP port bindings over a fixed number of MINA DatagramAcceptors, which are
 * created only when first needed. init sizes the acceptor array and takes the executor from the
 * virtual host's transport thread pool, so it must run before bind. bind picks an acceptor, binds
 * an RTPUDPHandler that wraps the caller's message handler, retries on the wildcard address if
 * needed, and on success records the connection and bumps the counts. unbind reverses the
 * bookkeeping under the shared lock and then releases the socket under the connection's own
 * monitor. The shared lock guards the acceptor array, the connection list and both counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor fill level: acceptors are filled in order up to this many bindings before load
	 * balancing starts.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{	
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// First empty or under-filled connector, otherwise the least loaded one
	private final int findConnectorIndex()
	{
		// Example with 20 as the threshold and counts [20, 25, 22]: none is null or under 20, so
		// the smallest count wins and index 0 is returned. With [20, null] the null slot gets a
		// new acceptor and index 1 is returned. With a zero-length array the loop never runs, 0
		// comes back, and bind's array access throws into its catch, which returns null.
		int index = 0;
		int minCount = Integer.MAX_VALUE;
		for(int x=0;x<this.connectorHolders.length;x++)
		{
			if (this.connectorHolders[x]==null)
			{
				this.connectorHolders[x] = new ConnectorHolder(new DatagramAcceptor(this.executor));
				index = x;
				break;
			}
			else if (this.connectorHolders[x].count < MINCONNECTIONS)
			{
				index = x;
				break;
			}
			else if (this.connectorHolders[x].count < minCount)
			{
				minCount = this.connectorHolders[x].count;
				index = x;
			}
		}
		
		return index;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig configurator, IUDPMessageHandler messageHandler, String host, int port)
	{
		UnicastIncomingConnection connection = null;
		
		Exception e=null;
		try
		{
			synchronized(this.lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = this.connectorHolders[connectorIndex];
				
				InetSocketAddress socketAddress = null;
				// A null host binds the given port on the wildcard address.
				if (host == null)
				{
					socketAddress = new InetSocketAddress(port);
				}
				else
				{
					socketAddress = new InetSocketAddress(host, port);
				}
		
				DatagramAcceptorConfig datagramAcceptorConfig = new DatagramAcceptorConfig();
		
				// MANUAL stops MINA from adding its own thread pool; the ExecutorFilter appended
				// next sends events to the virtual host's executor instead.
				datagramAcceptorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramAcceptorConfig.getFilterChain().addLast(Base64.toString(61 - -8,""), new ExecutorFilter(this.executor));
								
				IoSessionConfig sessionConfig = datagramAcceptorConfig.getSessionConfig();
				// The configurator is optional and is applied only when MINA's session config is
				// the datagram kind.
				if (configurator != null && sessionConfig instanceof DatagramSessionConfig)
				{
					configurator.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
				
				boolean bound = false;
				String bindError = Base64.toString(48 - -32,"");
				try
				{
					connectorHolder.acceptor.bind(socketAddress, handlerAdapter, datagramAcceptorConfig);
					bound = true;
				}
				catch (Exception ex)
					{bindError = ex.toString();}
				
				// Retry on the wildcard address if binding to the given host failed
				if (!bound && socketAddress.getAddress()!=null)
				{
					// The retry runs only if the first bind failed and the host resolved to an
					// address; an unresolved host gets no retry.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					// A new adapter is built so it carries the wildcard address that was actually
					// bound.
					handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
					
					try
					{
						connectorHolder.acceptor.bind(socketAddress, handlerAdapter, datagramAcceptorConfig);
						bound = true;
					}
					catch (Exception ex)
						{bindError = ex.toString();}
				}
				
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(271 / 52,"") + socketAddress.toString());
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.toString(51 * 15,"") + socketAddress.toString() + Base64.toString(25 + 35,"") + bindError);
					// Failure returns null without touching the counts, though an acceptor created
					// for this call stays in its slot.
					return null;
				}
				
				// The connection keeps the acceptor and its index so unbind can release the socket
				// and decrement the right holder.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				
				this.connections.add(connection);
				
				// Counts rise only after a successful bind, keeping them equal to the number of
				// listed connections.
				connectorHolder.count++;
				this.connectionCount++;
			}
		}
		catch(Exception ex)
		{
			// Any other failure is logged and the method returns null, because the connection is
			// never created before such a failure.
			e = ex;
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.toString(519 / 81,"") + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		Exception e=null;
		UnicastIncomingConnection UDPInBoundConnection = null;
		try
		{
			synchronized(this.lock)
			{
				// The membership check makes a repeated unbind, or a connection from another
				// manager, do nothing.
				if (connection instanceof UnicastIncomingConnection && this.connections.contains(connection))
				{
					UDPInBoundConnection = (UnicastIncomingConnection)connection;
					int connectorIndex = UDPInBoundConnection.connectorIndex;
					this.connectorHolders[connectorIndex].count--;
					this.connectionCount--;
					this.connections.remove(UDPInBoundConnection);
				}
			}
			
			if (UDPInBoundConnection != null)
			{
				// The socket is released outside the shared lock, so a slow unbind does not block
				// binds on other ports.
				synchronized(UDPInBoundConnection)
				{
					UDPInBoundConnection.handlerAdapter.unbind();
					UDPInBoundConnection.acceptor.unbind(UDPInBoundConnection.getAddress());
				}
			}
		}
		catch(Exception ex)
		{
			e = ex;
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.toString(1134 / 246,"") + e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		long ret;
		// The lock makes the long read atomic, which the language does not otherwise guarantee,
		// and orders it with updates.
		synchronized(this.lock)
		{
			ret = this.connectionCount;
		}
		return ret;
	}
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
}
