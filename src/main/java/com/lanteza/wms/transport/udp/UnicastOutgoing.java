/*
 * Spreads outgoing UDP connections over a fixed number of MINA DatagramConnectors, which are
 * created only when first needed. init sizes the connector array and takes the executor from the
 * virtual host's transport thread pool, so it must run before connect. connect picks a connector,
 * starts an asynchronous connect through an RTPUDPHandler with no message handler, and records the
 * connection and counts. disconnect removes the connection under the shared lock, then marks it
 * closed and closes its session under the connection's own monitor. The shared lock guards the
 * connector array, the connection list and both counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Per-connector fill level: connectors are filled in order up to this many connections before
	 * load balancing starts.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public UnicastOutgoing()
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
		// the smallest count wins and index 0 is returned. With a zero-length array the loop never
		// runs and 0 comes back; connect's array access then throws into its catch, which returns
		// null.
		int index = 0;
		int minCount = Integer.MAX_VALUE;
		for(int x=0;x<this.connectorHolders.length;x++)
		{
			if (this.connectorHolders[x]==null)
			{
				this.connectorHolders[x] = new ConnectorHolder(new DatagramConnector(this.executor));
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

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig configurator, String host, int port)
	{
		UnicastOutgoingConnection		connection = null;
		Exception							e = null;

		try
		{
			synchronized(this.lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = this.connectorHolders[connectorIndex];
				
				InetSocketAddress socketAddress = null;
				// A null host targets the given port through the one-argument InetSocketAddress
				// constructor, whose address is the wildcard.
				if (host == null)
				{
					socketAddress = new InetSocketAddress(port);
				}
				else
				{
					socketAddress = new InetSocketAddress(host, port);
				}
	
				DatagramConnectorConfig datagramConnectorConfig = new DatagramConnectorConfig();
	
				// MANUAL stops MINA from adding its own thread pool; the ExecutorFilter appended
				// next sends events to the virtual host's executor.
				datagramConnectorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramConnectorConfig.getFilterChain().addLast(Base64.toString(-1 - 24,""), new ExecutorFilter(this.executor));
				datagramConnectorConfig.setSessionRecycler(new ExpiringSessionRecycler(0));
								
				IoSessionConfig sessionConfig = datagramConnectorConfig.getSessionConfig();
				if (configurator != null && sessionConfig instanceof DatagramSessionConfig)
				{
					configurator.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}

				// No message handler is supplied, so this adapter does not pass received data to a
				// caller's handler.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, socketAddress, null);
				
				// connect returns at once with a future; the connection keeps it and the session
				// is taken from it only at disconnect.
				ConnectFuture connectFuture = connectorHolder.connector.connect(socketAddress, handlerAdapter, datagramConnectorConfig);
				
				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);

				this.connections.add(connection);
				
				// Counts rise as soon as the connect starts, so a connect that later fails still
				// counts until disconnect is called.
				connectorHolder.count++;
				this.connectionCount++;
			}
		}
		catch(Exception ex)
		{
			e = ex;
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.toString(17 * 55,"") + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		Exception e=null;
		IoSession session = null;
		UnicastOutgoingConnection UDPOutBoundConnection = null;
		try
		{
			synchronized(this.lock)
			{
				// The membership check makes a repeated disconnect, or a connection from another
				// manager, do nothing.
				if (connection instanceof UnicastOutgoingConnection && this.connections.contains(connection))
				{
					UDPOutBoundConnection = (UnicastOutgoingConnection)connection;
					int connectorIndex = UDPOutBoundConnection.connectorIndex;
					this.connectorHolders[connectorIndex].count--;
					this.connectionCount--;
					
					// The session is read from the future while the lock is held, then closed
					// outside it.
					session = UDPOutBoundConnection.connectFuture.getSession();
					
					this.connections.remove(UDPOutBoundConnection);
				}
			}
			
			if (UDPOutBoundConnection != null)
			{
				synchronized(UDPOutBoundConnection)
				{
					// isOpen is cleared under the connection's monitor before its session is
					// closed; a null session skips only the close.
					UDPOutBoundConnection.isOpen = false;
					if (session != null)
					{
						session.close();
					}
				}
			}
		}
		catch(Exception ex)
		{
			e = ex;
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.regionMatches("",108 + 37) + e.toString());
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
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
}
