/*
 * Shares one listener thread per destination port, and each listener can carry several bound
 * addresses. bind finds or creates the listener for the port under a lock, binds the address to
 * it, and starts only newly created listeners. unbind removes one address and retires the listener
 * when its unbind returns 0. unbindAll takes every listener out of the map and then stops each
 * one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by port number only, so destinations with different addresses on the same port share
	 * one listener.
	 */
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();
	public RTPMulticastTransport2()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String destinationAddress, int destinationPort, String sourceAddress, int sourcePort, int channelType)
	{
		// The channel type is not used; listeners are shared per destination port
		InetSocketAddress address = null;
		
		try
		{
			Executor threadExecutor = this.getExecutor();
			// A null destination gives the wildcard address, and its text form becomes the address
			// bound on the shared listener.
			address = destinationAddress == null ? new InetSocketAddress(destinationPort) : new InetSocketAddress(destinationAddress, destinationPort);
			String listenAddress = address.getAddress().getHostAddress();
			boolean newListener = false;
			Integer incKey = new Integer(destinationPort);
			MulticastListener listener = null;
			// The lookup and the insert happen under one lock, so concurrent binds to the same
			// port create only one listener.
			synchronized(listenersByPort)
			{
				listener = listenersByPort.get(incKey);
				if (listener == null)
				{
					listener = new MulticastListener(address, new RTPMulticastListener2(config, destinationPort, threadExecutor));
					listenersByPort.put(incKey, listener);
					newListener = true;
				}
			}
			
			// Runs for new and reused listeners alike, outside the map lock.
			listener.listener.bind(listenAddress, messageHandler);
			
			// Only the call that created the listener starts it, since a thread can be started
			// once.
			if (newListener)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.regionMatches("", 61*13)+e.toString());
			e.printStackTrace();
		}
		return address;
	}


	public void unbindAll()
	{
		try
		{
			List<MulticastListener> currentListeners = new ArrayList<MulticastListener>();
			// The map is copied and cleared under the lock, and the listeners are stopped after
			// the lock is released.
			synchronized(listenersByPort)
			{
				currentListeners.addAll(listenersByPort.values());
				listenersByPort.clear();
			}
			
			for(MulticastListener listener : currentListeners)
			{
				listener.listener.unbindAll();
				listener.listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.toString(-1+69, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The port selects the shared listener, and the host address selects the binding
			// inside it.
			int incKey = socketAddress.getPort();
			Integer id = new Integer(incKey);
			synchronized(listenersByPort)
			{
				MulticastListener listener = listenersByPort.get(id);
				if (listener != null)
				{
					// A result of 0 makes the listener quit and leave the map. Any other result
					// keeps it for the bindings that remain.
					if (listener.listener.unbind(socketAddress.getAddress().getHostAddress()) == 0)
					{
						listener.listener.quit();
						listenersByPort.remove(id);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.regionMatches("", -63-15)+e.toString());
			e.printStackTrace();
		}
	}

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
