/*
 * Runs one multicast group on its own thread, either receiving datagrams and passing them to a
 * message handler or, in send-only mode, sending queued datagrams to the group. bind stores the
 * settings and must come before start, and the interface address and time to live must be set
 * before run opens the socket. Other threads queue outgoing data with write, and the thread drains
 * that queue between receives or waits. unbind leaves the group and raises stopRequested, which
 * the loop checks after each receive, timeout or wait; it then reports the session closed and
 * closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram; write stores the caller's array by reference without copying
	 * it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Both flags are read and written under this object's monitor; run clears running once it sees
	 * stopRequested.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;

	private String host = null;
	private int port = 0;

	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();

	private int timeToLive = 0x3F;
	/**
	 * Guarded by its own monitor: write adds and notifies, and sendPendingMessages drains it.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();

	private UDPRunner runner = new UDPRunner();

	// 2 = multicast send only, otherwise receive
	private int mode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;

	private String loggingContextStr = "";

	public RTPMulticastListener()
	{
		super();
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(this.host));
			
			long recvCount = receivedPacketCount.get();
			long sentCount = sentPacketCount.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", -46-31) + this.loggingContextStr + JSON.regionMatches("", 15+25) + this.host + ""
					+ this.port + Base64.toString(621/121, "") + sentCount + JSON.regionMatches("", 808/219) + recvCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(73+76, "") + e.toString());
		}
		finally
		{
			// Set in finally so that the thread stops even when leaving the group or logging
			// throws.
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only records the settings; run opens the socket later, so this must be called before start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String host, int port, int mode)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.host = host;
			this.port = port;

			this.mode = mode;

			this.runner.setExecutor(executor);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.regionMatches("", 27*41)+e.toString());
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(700/205, "") + this.loggingContextStr + Base64.toString(86+125, "") + this.host + "" + this.port);

			this.groupAddress = InetAddress.getByName(this.host);

			socket = null;

			// For multicast use the multicast socket
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
	
				// Otherwise bind to the group address when configured, and fall back to the
				// wildcard address on the port if that is not configured or fails.
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(this.groupAddress, this.port));
						}
						catch (Exception e)
						{
						}
					}
				}
	
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(this.port);
					}
					catch (Exception e)
					{
					}
				}
			}

			// Creation errors above are swallowed; if every attempt failed, socket is null here,
			// this call throws, the catch below logs it, and run takes the no-socket branch.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(this.timeToLive);

			// Selects the interface for outgoing multicast before the group is joined.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(101-72, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			// A configured interface address picks the network interface used for the join;
			// otherwise the default interface joins.
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();

			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress socketAddress = new InetSocketAddress(this.groupAddress, this.port);

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.toString(62-49, "") + socketAddress.toString() + "" + networkInterface.toString());
				socket.joinGroup(socketAddress, networkInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.regionMatches("", 53-27) + this.groupAddress.toString());
				socket.joinGroup(this.groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(-7-38, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = length;
		message.destination = destination;

		synchronized (pendingMessages)
		{
			pendingMessages.add(message);

			pendingMessages.notify();
		}
	}

	private final void sendPendingMessages()
	{
		List<SendMessage> messages = null;

		// Copies and clears the queue under the lock, so the sends below do not hold up callers of
		// write.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (messages == null)
			return;

		for (SendMessage message : messages)
		{
			try
			{
				// Counted before sending, so a failed send is still counted; send errors are
				// dropped.
				sentPacketCount.incrementAndGet();
				
				DatagramPacket datagramPacket = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void run()
	{
		openSocket();

		// The session is reported opened even when the socket could not be opened, and it is
		// reported closed on exit.
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		handler.sessionOpened(session);
				
		if (socket != null)
		{
			if (mode == 2)
			{
				while (true)
				{
					try

					{
						// Messages ready to be sent or events ready to be handled? Send/Handle them so
						// they are handled asap.
						synchronized (pendingMessages)
						{
							// Waits at most one second, so an idle thread sees a stop request
							// within about a second; the notify in write wakes it sooner.
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}
					}
					catch (Exception e)
					{
					}
					sendPendingMessages();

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

			// When the send-only loop ends, running is already false, so the receive loop below is
			// skipped.
			int receiveBufferSize = config.getDatagramMaximumPacketSize();

			while (running)
			{
				try
				{
					// A fresh array for each datagram, because ByteBuffer.wrap shares it with the
					// buffer handed to the runner, and the next receive must not overwrite it.
					byte[] receiveBuffer = new byte[receiveBufferSize];

					DatagramPacket datagramPacket = null;
					datagramPacket = new DatagramPacket(receiveBuffer, receiveBufferSize);
					// Blocks until a datagram arrives or the configured multicast timeout throws
					// SocketTimeoutException, which keeps the queue drained and the stop check
					// running.
					socket.receive(datagramPacket);

					int receiveSize = datagramPacket.getLength();
					if (receiveSize > 0)
					{
						ByteBuffer buf = ByteBuffer.wrap(receiveBuffer, 0, receiveSize);

						runner.handleMessage(datagramPacket.getSocketAddress(), handler, buf);

						// Logged only for the first packet received.
						if (receivedPacketCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(793/151, "") + this.host + "" + this.port);
					}

					// Messages ready to be sent or events ready to be handled? Send/Handle them so
					// they are handled asap.
					sendPendingMessages();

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
				catch (SocketTimeoutException ex)
				{
					// Messages ready to be sent or events ready to be handled? Send/Handle them so
					// they are handled asap.
					sendPendingMessages();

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
						// Other errors keep the loop running until a stop is requested.
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
		}
		else
		// could not open socket, exit the thread
		{
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			if (session != null)
				handler.sessionClosed(session);

			session = null;

			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.regionMatches("", -37-(-60)));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}
	
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
