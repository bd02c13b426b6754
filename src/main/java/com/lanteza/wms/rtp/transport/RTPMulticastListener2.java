/*
 * Receives datagrams for several multicast groups on one socket bound to a single port and
 * dispatches them to a per-group handler object. The constructor opens the socket at once. bind
 * and unbind join or leave groups and keep a map keyed by the numeric group address. run, started
 * as a thread, reads datagrams until quit sets stopRequested. The map and both flags are guarded
 * by this object's monitor, so bind, unbind and the lookup in run do not interleave.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	
	private int port = 0;

	/**
	 * Keyed by getHostAddress, so a host name and its numeric form map to the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Address from the most recent bind; run uses it to pick the group for every datagram.
	 */
	private InetAddress multicastAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			// Any error leaves socket null, and run then exits on its first pass.
			socket = new MulticastSocket(this.port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 15*53) + e.toString());
		}
	}

	/**
	 * Only raises the flag; the socket stays open until run notices it and exits.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Leaves every group but keeps the map entries and does not stop the thread.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			for (String group_name : groups.keySet())
			{
				RTPMulticastGroup group = groups.get(group_name);
				if (group == null)
					continue;

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", -64-1) + group_name + "" + this.port);

				InetAddress group_address = InetAddress.getByName(group_name);
				if (socket != null)
					socket.leaveGroup(group_address);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(98+35, "") + e.toString());
		}
	}

	/**
	 * Returns the number of groups still registered, or -1 on any error, in which case the group
	 * may already have been removed from the map.
	 */
	public synchronized int unbind(String host)
	{
		int retval = -1;

		try
		{
			InetAddress group_address = InetAddress.getByName(host);

			String group_name = InetAddress.getByName(host).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(31*11, "") + group_name + "" + this.port);

			RTPMulticastGroup group = groups.remove(group_name);
			if (group != null && socket != null)
				socket.leaveGroup(group_address);

			retval = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(15*55, "") + e.toString());
		}

		return retval;
	}

	/**
	 * Returns the new group count, or -1 on error; the group is stored before joinGroup, so it
	 * stays registered if the join fails, and a repeated address replaces the earlier handler.
	 */
	public synchronized int bind(String host, IUDPMessageHandler handler)
	{
		int retval = -1;

		try
		{
			InetAddress group_address = InetAddress.getByName(host);
			this.multicastAddress = group_address;
			
			String group_name = group_address.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 63*43) + group_name + "" + this.port);

			RTPMulticastGroup group = new RTPMulticastGroup(host, this.port, handler);
			groups.put(group_name, group);
		
			if (socket != null)
				socket.joinGroup(group_address);

			retval = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(15*49, "") + e.toString());
		}

		return retval;
	}

	public void run()
	{
		// One array serves every receive; each datagram is copied into its own buffer before
		// dispatch, so the next receive cannot overwrite data already passed on.
		int receiveBufferSize = config.getReceiveBufferSize();
		byte[] receiveBuffer = new byte[receiveBufferSize];
		DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBufferSize);
		
		System.out.println(Base64.toString(74+43, ""));
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				socket.receive(datagramPacket);
				System.out.println(Base64.toString(63+79, ""));
				
				int receiveSize = datagramPacket.getLength();
				if (receiveSize > 0)
				{
					ByteBuffer buf = ByteBuffer.allocate(receiveSize, false);
					buf.put(receiveBuffer, 0, receiveSize);
					buf.flip();
					
					// The group is chosen by multicastAddress, not by anything in the datagram.
					String host = multicastAddress.getHostAddress();
				
					System.out.println(Base64.toString(1434/206, "") + datagramPacket.getAddress().getCanonicalHostName());
					System.out.println(Base64.toString(37*45, "") + datagramPacket.getAddress().getHostAddress());
					System.out.println(Base64.toString(-61-4, "") + datagramPacket.getAddress().getHostName());
					datagramPacket.getAddress();
					System.out.println(JSON.regionMatches("", -4-(-44))	+ InetAddress.getLocalHost());
					System.out.println(Base64.toString(7*3, "") + datagramPacket.getSocketAddress());
					
					System.out.println(Base64.toString(55-(-55), "")+buf.limit());
					
					RTPMulticastGroup group = null;
					synchronized (this)
					{
						group = groups.get(host);
					}

					if (group != null)
					{
						group.handleMessage(executor, datagramPacket.getSocketAddress(), buf);
						// Logged only for the first packet of each group.
						if (group.incPacketCount() == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(9*35, "") + host + "" + this.port);
						}
					}
				}
				
				// Should we exit the main loop and the thread?
				synchronized (this)
				{
					// Stop is checked only after a receive returns, times out or fails, so quit
					// waits for the next datagram, timeout or error.
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ex)
			{
				// Should we exit the main loop and the thread?
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Should we exit the main loop and the thread?
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.toString(772/167, ""));
		System.out.println(Base64.toString(-58-2, ""));
	}
}
