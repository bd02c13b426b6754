/*
 * Hands out UDP port pairs, each held by its even port, and records socket addresses in use, all
 * under one lock. A pair is either requested by port or taken in rotation upward from
 * datagramStartingPort. Releasing either port of a pair frees the whole pair.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> portPairs = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			// Resetting nextPort makes the next automatic pick restart at the new starting port.
			nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Clearing the low bit maps either port to its even base, so 5005 gives [5004, 5005].
		int first = port & ~1;
		return new int[]{first, first+1};
	}

	public int acquireUDPPortPair(int port)
	{
		int first = port & ~1;
		synchronized(lock)
		{
			// Returns -1 when that pair is already held.
			return portPairs.add(new Integer(first)) ? first : -1;
		}
	}

	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int start = datagramStartingPort & ~1;
			// Begins at the start port rounded down to even, skips held pairs two at a time and
			// wraps from 65534 back to start. Example: with start 6970 and 6970 held, it returns
			// 6972, and the next call begins at 6974.
			if (nextPort < start || nextPort > 65534)
				nextPort = start;
			while(portPairs.contains(new Integer(nextPort)))
			{
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = start;
			}
			int port = nextPort;
			portPairs.add(new Integer(port));
			nextPort += 2;
			return port;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			portPairs.remove(new Integer(port & ~1));
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return port >= datagramStartingPort && portPairs.contains(new Integer(port & ~1));
		}
	}
}
