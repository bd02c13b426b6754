/*
 * Lets several shared UDP transports bind to the same local address by keeping one real transport
 * per address and passing every datagram it receives to each handler registered on that address.
 * bind looks up or creates the SharedPort for the address under the manager lock, binds a
 * multicast or MINA unicast transport with the SharedPort as its message handler, then registers
 * the caller's handler; unbind removes the handler and unbinds the real transport once no handlers
 * remain. Handler open and close callbacks run after the manager lock is released. init must run
 * before isPortAutoAssigned, which reads the port manager that init sets.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
    private UDPPortManager portManager = null;
    /**
     * Keyed by the full InetSocketAddress, so transports share a port only when both address and
     * port are equal.
     */
    private Map<InetSocketAddress,SharedPort> sharedPorts = new HashMap<InetSocketAddress,SharedPort>();
    /**
     * Guards sharedPorts; SharedPort's own lock is taken inside this one, never the other way
     * round.
     */
    private Object lock = new Object();

    public UDPPortSharingManager()
    {
    }
    
    public void init(IServer server)
    {
    	this.portManager = server.getUDPPortManager();
    }

    public void shutdown()
    {
    }
    
	public boolean isPortAutoAssigned(int port)
	{
		return this.portManager.isPortAutoAssigned(port);
	}

    public IUDPTransport getTransport(boolean multicast)
    {
        UDPTransportShared transport = new UDPTransportShared();
        transport.init(this, multicast);
        return transport;
    }

    public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig configurator)
    {
    	Exception e=null;
        SharedPort sharedPort = null;
        synchronized(lock)
        {
            sharedPort = sharedPorts.get(address);

            if (sharedPort==null)
            {
                sharedPort = new SharedPort();
                
        		try
        		{
        			// The first transport to bind an address decides whether the real transport is
        			// multicast or unicast; later binds reuse it whatever their own flag.
        			if (transport.isMulticast())
        			{
                        sharedPort.transport = new RTPMulticastTransport();
        			}
        			else
        			{
                        sharedPort.transport = new RTPUDPTransportMina();
        			}
        			sharedPort.transport.copyContext(transport);
        			// The SharedPort is given as the message handler, so every datagram on this
        			// address arrives at SharedPort.handleMessage.
        			sharedPort.transport.bind(configurator, sharedPort, address.getHostName(), address.getPort(), null, -1, 1);
        		}
        		catch (Exception bex)
        		{
        			e = bex;
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.toString(799 / 238,"") + transport.getLoggingContextStr() + "" + (sharedPort!=null) + Base64.toString(576 / 192,"") + address.toString() + JSON.regionMatches("",-38 - 39) + e.toString());
        		}

                sharedPorts.put(address, sharedPort);
            }
            
            // Handlers are keyed by transport, so binding the same transport twice to one address
            // replaces its earlier handler rather than adding a second.
            sharedPort.addHandler(transport, messageHandler, executor);
        }

        // Called outside the lock so handler code cannot run while other binds and unbinds wait on
        // the manager lock.
        messageHandler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.toString(61 * 27,"") + transport.getLoggingContextStr() + "" + (sharedPort!=null) + JSON.regionMatches("",126 + 99) + address.toString());
    }

    public void unbind(UDPTransportShared transport, InetSocketAddress address)
    {
    	Exception e=null;
        SharedPort sharedPort = null;
        SharedHandler sharedHandler = null;
        synchronized(lock)
        {
            sharedPort = sharedPorts.get(address);
            if (sharedPort!=null)
            {
                // Returns null when this transport was not registered here; the handler snapshot
                // is rebuilt either way.
                sharedHandler = sharedPort.removeHandler(transport);
                // Only the departure of the last handler removes the map entry and releases the
                // real socket.
                if (sharedPort.isEmpty())
                {
                    sharedPorts.remove(address);
                    try
            		{
                        sharedPort.transport.unbind(address);
            		}
            		catch (Exception ubex)
            		{
            			e = ubex;
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.regionMatches("",585 / 180) + transport.getLoggingContextStr() + "" + (sharedPort!=null) + JSON.regionMatches("",108 + 57) + address.toString() + Base64.toString(-65 - -18,"") + e.toString());
            		}
                }
            }
        }
        // sessionClosed reaches only a handler that was actually removed, and runs after the lock
        // is released.
        if (sharedHandler!=null)
        	sharedHandler.handler.sessionClosed(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.toString(84 + 4,"") + transport.getLoggingContextStr() + "" + (sharedPort!=null) + JSON.regionMatches("",45 * 53) + address.toString());
    }
    
    class SharedHandler
    {
        UDPTransportShared transport = null;
        IUDPMessageHandler handler = null;
        UDPRunner runner = new UDPRunner();

        public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
        {
            this.transport = transport;
            this.handler = handler;
            this.runner.setExecutor(executor);
        }
    }

    /**
     * Acts as the message handler of the real transport and as the session handed to each sharing
     * handler.
     */
    class SharedPort implements IUDPMessageHandler, IUDPTransportSession
    {
        private IUDPTransport transport = null;
        private Map<UDPTransportShared,SharedHandler> handlers = new HashMap<UDPTransportShared,SharedHandler>();
        /**
         * Copy-on-write snapshot of the handlers, starting empty, so handleMessage can iterate
         * without taking the lock.
         */
        private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[]{});
        private Object lock = new Object();

        public SharedPort()
        {
        }

    	public void sessionOpened(IUDPTransportSession session)
    	{
    	}

    	public void sessionClosed(IUDPTransportSession session)
    	{
    	}

    	public void handleMessage(SocketAddress source, Object message)
        {
            // The snapshot is read once; handlers added or removed during delivery take effect
            // from the next message.
            SharedHandler[] handlerArray = this.handlerArray.get();
            if (handlerArray!=null)
            {
                for(int i=0;i<handlerArray.length;i++)
                {
                    // Each handler's own UDPRunner, built with that handler's executor, delivers
                    // the message.
                    handlerArray[i].runner.handleMessage(source, handlerArray[i].handler, message);
                }
            }
        }

        public void write(byte[] data, int iOffset, int iLength, SocketAddress socketAddress)
        {
        }

        private final void rebuildHandlerArray()
        {
            // A fresh array is built on every change and published in one atomic set, so readers
            // never see a half-updated array.
            SharedHandler[] handlers = this.handlers.values().toArray(new SharedHandler[]{});
            this.handlerArray.set(handlers);
        }

        public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
        {
        	synchronized(lock)
        	{
            	handlers.put(transport, new SharedHandler(transport, handler, executor));
                rebuildHandlerArray();
        	}
        }

        public boolean isEmpty()
        {
        	synchronized(lock)
        	{
                return handlers.isEmpty();
        	}
        }

        public SharedHandler removeHandler(UDPTransportShared transport)
        {
        	SharedHandler sharedHandler = null;
        	
        	synchronized(lock)
        	{
                sharedHandler = handlers.remove(transport);
                rebuildHandlerArray();
        	}
        	
        	return sharedHandler;
        }
    }
}
