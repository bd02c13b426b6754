/*
 * Runs one multicast listener thread per bound socket address and keeps them in a map keyed by the
 * address that bind returns. Callers pass that same address back to unbind and to the packet-count
 * getters. bind creates, configures, registers and starts the listener. unbind stops and removes
 * one entry, and unbindAll stops them all.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address bind returns. The map is read by the counters and changed by bind and
	 * the unbind methods.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	public RTPMulticastTransport()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String destinationAddress, int destinationPort, String sourceAddress, int sourcePort, int channelType)
	{
		InetSocketAddress address = null;
		try
		{
			int port = 0;
			String multicastAddress = null;
			// Channel type 1 takes the destination address and port, and any other value takes the
			// source pair. A null address gives a wildcard address, so channel 1 with a null
			// destination and port 5004 binds the wildcard address on 5004.
			if (channelType == 1)
			{
				port = destinationPort;
				multicastAddress = destinationAddress;
				if (destinationAddress == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(destinationAddress, destinationPort);
			}
			else
			{
				port = sourcePort;
				multicastAddress = sourceAddress;
				
				if (sourceAddress == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(sourceAddress, sourcePort);
			}
			
			RTPMulticastListener listener = new RTPMulticastListener();
			Executor threadExecutor = this.getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, threadExecutor, messageHandler, multicastAddress, port, channelType);
			// The entry is registered before the thread starts. put replaces any entry whose key
			// is an equal address.
			listeners.put(address, new MulticastListener(address, listener));
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			// As a daemon thread the listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed. The caller still gets address, which is null only
			// if the failure came before the address was built.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.toString(0xf5/52, "")+e.toString());
			e.printStackTrace();
		}
		return address;
	}

	public void unbindAll()
	{
		try
		{
			// Each listener is unbound while iterating, and the map is cleared only after the
			// loop.
			Iterator<InetSocketAddress> iter = listeners.keySet().iterator();
			while(iter.hasNext())
			{
				InetSocketAddress key = iter.next();
				MulticastListener listener = listeners.get(key);
				if (listener != null)
					listener.listener.unbind();
			}
			
			listeners.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.toString(106+13, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// Removing first means a later lookup of this address finds nothing, even if unbinding
			// the listener throws.
			MulticastListener listener = listeners.remove(socketAddress);
			if (listener != null) listener.listener.unbind();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.toString(0xcb/66, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0l;
		// An address that was never bound, or was already unbound, reports 0.
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			count = listener.listener.getReceivedPacketCount();
		
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0l;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			count = listener.listener.getSentPacketCount();
		
		return count;
	}
	
	/**
	 * Pairs the bound address with its listener thread.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
