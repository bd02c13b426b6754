/*
 * Opens outbound TCP sessions for connections on a virtual host through one MINA SocketConnector
 * per instance. The connector is created on first use with the host's processor count, its
 * executor and its socket settings, and an RTMP codec filter is appended. connect blocks until the
 * attempt resolves and returns the session, or null when MINA reports an I/O failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector socketConnector = null;
	private SocketConnectorConfig socketConnectorConfig = null;
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The whole check runs under the lock, so concurrent first calls create a single connector and
	 * config.
	 */
	private final SocketConnector getOrCreateSocketConnector()
	{
		synchronized(lock)
		{
			if (socketConnector == null)
			{
				socketConnector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				socketConnectorConfig = new SocketConnectorConfig();

				vhost.getNetConnectionHostPortConfig().configureSocketConnector(socketConnectorConfig);

				socketConnectorConfig.getFilterChain().addLast(Base64.toString(22 + 92, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return socketConnector;
	}
	
	public IoSession connect(INetConnection inetConnection, String appHost, int appPort, int connectTimeout)
	{
		return connect(inetConnection, appHost, appPort, connectTimeout, null);
	}
	
	
	public IoSession connect(INetConnection inetConnection, String appHost, int appPort, int connectTimeout, IoHandlerAdapter netConnectionSessionHandler)
	{
		SocketConnector socketConnector = getOrCreateSocketConnector();
		
		IoSession session = null;
		
		try {
			// The default handler is bound to the given connection, so that session's events go to
			// it.
			if (netConnectionSessionHandler == null)
				netConnectionSessionHandler = new NetConnectionSessionHandler(inetConnection);
			
			// The timeout is given in milliseconds and truncated to whole seconds, with a minimum
			// of 1. For example, 2500 becomes 2, and 500 becomes 0 and then 1.
			int connectTimeoutS = connectTimeout/1000;
			if (connectTimeoutS == 0)
				connectTimeoutS = 1;
			
			// The value is stored on the shared config, so it stays in force for later connects
			// until another call sets it.
			socketConnectorConfig.setConnectTimeout(connectTimeoutS);
			
			ConnectFuture future = socketConnector.connect(new InetSocketAddress(appHost, appPort), netConnectionSessionHandler, socketConnectorConfig);
	        // join blocks the calling thread until the attempt completes. getSession throws
	        // RuntimeIOException if the attempt failed, which the catch turns into a null return.
	        future.join();
	        session = future.getSession();
		} catch(RuntimeIOException e) {
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.regionMatches("", 35 * 7) + appHost + "" + appPort + JSON.regionMatches("", 657 / 135) + e.toString());
			session = null;
		}

		return session;
	}
}
