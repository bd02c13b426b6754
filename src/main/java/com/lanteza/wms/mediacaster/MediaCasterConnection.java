package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * A MediaCasterConnection object contains an IoConnector and related members.
 * Use it to connect to media caster sources
 */
public class MediaCasterConnection
{
	/** handle to vhost object */
    private VHost vhost = null;

    /** handle to the connector object which we'll use to connect to the server */
    private SocketConnector connector = null;

    /** handle to the connector configuration object */
    private SocketConnectorConfig connectorConfig = null;

	/**
	 * Constructor for MediaCasterConnection
	 */
	public MediaCasterConnection(VHost vHost)
	{
		this.vhost = vHost;
	}

	/**
	 * Return the socket connector, creating and configuring it on first use
	 */
    private final SocketConnector getConnector()
    {
    	if (this.connector == null)
    	{
    		this.connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
    		this.connectorConfig = new SocketConnectorConfig(); 
    		vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(this.connectorConfig);
    	}
        return this.connector;
    }

    /**
     * Connect to the media caster source and return the IoSession object for the connection
     * @param handler the handler for the media caster session connection
     * @param ip IP address of the source to connect to
     * @param port port of the source to connect to
     * @param timeout not used
     * @return IoSession object
     */
    public IoSession connect(IoHandlerAdapter handler, String ip, int port, int timeout)
    {
    	return connect(handler, ip, port, timeout, null);
    }
    
    /**
     * Connect to the media caster source and return the IoSession object for the connection
     * @param handler the handler for the media caster session connection
     * @param serverIp IP address of server to connect to
     * @param serverPort port of the server to connect to
     * @param timeout not used
     * @param clientIp client IP address to bind to before connecting to server
     * @return IoSession object, or null if the connection failed
     */
    public IoSession connect(IoHandlerAdapter handler, final String serverIp, final int serverPort, final int timeout, final String clientIp)
    {
		SocketConnector socketConnector = getConnector();
		IoSession session = null;
		IoHandlerAdapter ioHandlerAdapter = null;
        try
        {
        	ioHandlerAdapter = handler;
        	ConnectFuture future;
        	if (clientIp != null)
        	{
        		future = socketConnector.connect(new InetSocketAddress(serverIp, serverPort), new InetSocketAddress(clientIp, 0), ioHandlerAdapter, this.connectorConfig);
        	}
        	else
        	{
        		future = socketConnector.connect(new InetSocketAddress(serverIp, serverPort), ioHandlerAdapter, this.connectorConfig);
        	}
        	
            future.join();
        	session = future.getSession();
        } 
        catch (RuntimeIOException e) {
        	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.toString(-11 - 48, "") + serverIp + "" + serverPort + Base64.toString(57 * 15, "") + e.toString());
        	session = null;
        }
        return session;
    }
}
