/*
 * Keeps track of the multicast receivers of one virtual host. bind creates one MulticastListener
 * thread per address and port, wraps it in a connection object, records that object and starts the
 * thread. unbind drops the connection from the list and asks its listener to leave the group and
 * stop. The list and the counter are guarded by connectionLock, while shutting down a single
 * connection happens under that connection's own monitor after the lock is released. init must run
 * before bind, because bind hands each listener the executor taken from the host's transport
 * thread pool.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	
	private IVHost vhost = null;
	private int bindIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	private long connectionCount = 0L;
	
	public MulticastIncoming()
	{
	}
	
	public void init(int bindIndex, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{
		MulticastIncomingConnection newConnection = null;
		
		try
		{
			synchronized(connectionLock)
			{
				// create multicast listener
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, address, port);
				
				// create new connection
				newConnection = new MulticastIncomingConnection(this,listener);
				this.connections.add(newConnection);
				// The counter is raised in the same locked block as the list add, and it is
				// lowered only when unbind finds the connection in the list.
				this.connectionCount++;
				
				// start receiving messages
				listener.setDaemon(true);
				// Daemon status lets the JVM exit while listeners still wait on their sockets;
				// priority 10 is Thread.MAX_PRIORITY.
				listener.setPriority(10);
				listener.start();
			}
		}
		catch(Exception e)
		{
			// The error is logged and the method still returns. The result is null if the failure
			// came before the connection object was built; otherwise it is the connection that was
			// already added to the list.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.regionMatches("",59 * 43) + e.toString());
			e.printStackTrace();
		}
		
		return newConnection;
	}
	
	public void unbind(IUDPTransportIncomingConnection udpt)
	{
		MulticastIncomingConnection curconn = null;
		
		try
		{
			synchronized(connectionLock)
			{
				// Connections not created here, or already unbound, are ignored, so a repeated
				// unbind never lowers the counter twice.
				if(udpt instanceof MulticastIncomingConnection && this.connections.contains(udpt))
				{
					curconn = (MulticastIncomingConnection)udpt;
					
					// remove an incoming connection
					this.connectionCount--;
					this.connections.remove(curconn);
				}
			}
			
			if(curconn != null)
			{
				// The listener is stopped outside connectionLock, so other bind and unbind calls
				// are not held up while it leaves its group.
				synchronized(curconn)
				{
					curconn.isOpen = false;
					curconn.listener.unbind();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.regionMatches("",1519 / 238) + e.toString());
			e.printStackTrace();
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
