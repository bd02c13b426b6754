/*
 * Sends RTP UDP binds either to one lazily created inner transport or to the
 * UDPPortSharingManager. The inner transport is multicast or MINA unicast, depending on the
 * multicast flag. Each address is recorded with the route it took, so unbind and unbindAll follow
 * the same route. init must supply the port sharing manager before any bind, because every bind
 * queries it. Only acceptors (direction 1) on ports that are not auto-assigned go through sharing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	class AddressHolder
	{
		InetSocketAddress address = null;
		/**
		 * True when the address was handed to the port sharing manager rather than to the inner
		 * transport.
		 */
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{		
			this.address = address;
			this.shared = shared;
		}
	}

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	
	private Object lock = new Object();

	public UDPTransportShared()
	{
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Built once under the lock, with this object's context copied in; changing multicast later
	 * does not replace an inner transport that already exists.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport transport = null;
		
		synchronized(lock)
		{
			if(this.transport == null)
			{
				if(multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}
		
		return transport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler,
			String localIP, int localPort, String remoteIP, int remotePort, int direction)
	{
		// This computed address is always returned; the inner transport's own bind result is
		// ignored.
		InetSocketAddress address = (localIP == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localIP, localPort);
		
		// acceptors (direction 1) on fixed ports go through the port sharing manager
		boolean shared = (direction == 1 && !portSharingManager.isPortAutoAssigned(localPort));
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.regionMatches("", 37 + 58)+getLoggingContextStr()+JSON.regionMatches("", -46 - -23)+localPort+JSON.regionMatches("", 13 + 41)+(direction == 1)+JSON.regionMatches("", 43 * 43)+portSharingManager.isPortAutoAssigned(localPort)+JSON.regionMatches("", -58 - 62)+shared);
		
		IUDPTransport transport = null;
		synchronized(lock)
		{
			if(!shared)
				transport = getOrCreateTransport();
			// Binding an address again overwrites its record, so a later unbind follows the newest
			// route.
			addressHolders.put(address, new AddressHolder(address, shared));
		}
		
		Executor sessionExecutor = this.getExecutor();
		
		// transport is null exactly when shared, so the sharing manager receives this object as
		// owner along with the handler, executor and config.
		if(transport != null)
			transport.bind(config, msgHandler, localIP, localPort, remoteIP, remotePort, direction);
		else
			portSharingManager.bind(this, address, msgHandler, sessionExecutor, config);
		
		return address;
	}

	/**
	 * transport may be null for shared holders, which never use it; a null holder, meaning an
	 * unknown address, is ignored.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
	{
		if(addressHolder == null)
			return;
		if(!addressHolder.shared)
			transport.unbind(addressHolder.address);
		else
			portSharingManager.unbind(this, addressHolder.address);
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		AddressHolder addressHolder = null;
		IUDPTransport transport = null;
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(bindAddress);
			if(addressHolder != null)
			{
				if(!addressHolder.shared)
					transport = getOrCreateTransport();
			}
		}
		unbind(addressHolder, transport);
	}

	public void unbindAll()
	{
		List<AddressHolder> localAddressHolders = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		// One transport reference is enough because getOrCreateTransport always returns the same
		// instance; it stays null when every holder is shared, and those never use it.
		synchronized(lock)
		{
			Iterator<AddressHolder> iter = addressHolders.values().iterator();
			AddressHolder addressHolder = null;
			while(iter.hasNext())
			{
				addressHolder = iter.next();
				if(addressHolder!=null)
				{
					if(!addressHolder.shared)
						transport = getOrCreateTransport();
					localAddressHolders.add(addressHolder);
				}
			}
			addressHolders.clear();
		}
		
		Iterator<AddressHolder> iter = localAddressHolders.iterator();
		AddressHolder addressHolder = null;
		while(iter.hasNext())
		{
			addressHolder = iter.next();
			unbind(addressHolder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
