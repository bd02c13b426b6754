/*
 * Runs one dedicated listener thread per local UDP address for RTP datagrams, and all of them
 * share a single UDPRunner created on the first bind. bind resolves the local address, stops any
 * listener already on it, then starts a new high-priority daemon listener. unbind and unbindAll
 * stop listeners and forget them by address. The listener map has no locking, so concurrent bind
 * and unbind calls need ordering from the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Keyed by the resolved bind address, so at most one listener is registered per address.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();

	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler, String localIP, int localPort, String remoteIP, int remotePort, int direction)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			Executor sessionExecutor = this.getExecutor();
			// The runner is built once and reused by every later listener, with the executor that
			// was current at that first bind.
			if(runner==null)
			{
				runner = new UDPRunner();
				runner.setExecutor(sessionExecutor);
			}
			
			if(localIP != null)
			{
				// A localIP that is empty or equals either of two fixed strings gets a wildcard
				// address on localPort, as a null localIP does below; any other value binds to
				// that host.
				if(localIP.equals(Base64.toString(33 - 8, "")) || localIP.equals(Base64.toString(37 * 27, "")) || localIP.equals(""))
				{
					bindAddress = new InetSocketAddress(localPort);
				}
				else
				{
					bindAddress = new InetSocketAddress(localIP, localPort);
				}
			}
			else
			{
				bindAddress = new InetSocketAddress(localPort);
			}
			
			// Binding an address that is already bound stops the old listener first, so two
			// threads never serve the same key.
			RTPUDPListener listener = listeners.remove(bindAddress);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(config, bindAddress, msgHandler, runner);
			
			listeners.put(bindAddress, listener);
			
			listener.setDaemon(true);
			listener.setName(Base64.toString(23 * 37, "")+bindAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
			
		}
		catch(Exception e)
		{
			// The failure is only logged, and bindAddress is still returned; it is null if address
			// creation itself threw.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.toString(14 + 11, "") + bindAddress + Base64.toString(1008 / 168, "") + e.toString());
		}
		
		return bindAddress;
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindAddress);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.regionMatches("", 103 + 105) + bindAddress + JSON.regionMatches("", 249 / 38) + e.toString());
		}
		
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map during the loop.
		List<SocketAddress> bindings = new ArrayList<SocketAddress>(listeners.keySet());
		Iterator<SocketAddress> iter = bindings.iterator();
		while(iter.hasNext())
		{
			this.unbind((InetSocketAddress)iter.next());
		}
	}
}
