/*
 * Opens outbound TCP connections through one MINA SocketConnector, built on first use and reached
 * through a shared instance from getInstance. The constructor turns on address reuse and
 * keep-alive in the host/port config, and getConnector copies those options into the connector
 * config when it first builds the connector. connect writes the caller's timeout into that shared
 * config and starts the connection, bound to a given local interface host if one is passed. It
 * then waits for the result and returns the session, or null if the connection failed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection {
    
    /**
     * Stays null until the first getInstance call creates it; it is then returned to every later
     * caller.
     */
    static private RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    static private Object lock = new Object();

    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    private HostPortConfig hostPortConfig = new HostPortConfig();

    /**
     * Get the shared RTPSessionDescriptionDataProviderBasicRTSPConnection instance
     * 
     * @return RTPSessionDescriptionDataProviderBasicRTSPConnection instance
     */
    static public RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
        // Holding the lock makes the null check and the creation one step, so callers racing on
        // first use all get the same object.
        synchronized(lock)
        {
        	if (instance == null)
        		instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
        	return instance;
        }
    }
    
    public RTPSessionDescriptionDataProviderBasicRTSPConnection() {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }
    
    /**
     * Creates the connector and its config together, so connect can use connectorConfig once this
     * returns.
     */
    private final SocketConnector getConnector() {
		if (connector == null) {
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
        }
    	return connector;
    }

    public IoSession connect(IoHandlerAdapter handler,String host,int port,int timeout,String nicHostName) {
    	IoSession session = null;

    	try {
            SocketConnector connector = getConnector();
            // The timeout goes into the one config object shared by all calls, so each call
            // overwrites the value the previous call set.
            connectorConfig.setConnectTimeout(timeout);
            
			ConnectFuture cs = null;
			// Binding to port 0 on the given host lets the OS pick a free local port and only
			// fixes the local interface.
			if (nicHostName != null)
				cs = connector.connect(new InetSocketAddress(host,port),new InetSocketAddress(nicHostName, 0),handler,connectorConfig);
			else
				cs = connector.connect(new InetSocketAddress(host,port),handler,connectorConfig);
            
            // Blocks until the attempt ends; with MINA's ConnectFuture, getSession then throws
            // RuntimeIOException if the connection failed, and the catch below handles it.
            cs.join();
        	session = cs.getSession();
		} catch (RuntimeIOException e) {
			// Logs the host, the port and the exception, then returns null, so callers must check
			// the result before using it.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.toString(41*53,"") + host + "" + port + Base64.toString(169/44,"") + e.toString());
        	session = null;
		}

		return session;
    }
}
