/*
 * A thread that owns a plain DatagramSocket and does all its socket work itself. run opens the
 * socket and reports sessionOpened. It then loops: receive with a timeout, pass each datagram to
 * the runner, send the writes queued by other threads, and check the quit flag. On exit it reports
 * sessionClosed and closes the socket. quit, unbind and write can be called from other threads,
 * and they only set flags, close the socket or enqueue data.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Stays true until the loop ends. It is read and written under this object's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	/**
	 * Keeps the address that was asked for. localAddress may be replaced by the wildcard fallback.
	 */
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Guarded by its own monitor. write adds to it from any thread, and only the listener thread
	 * drains and sends it.
	 */
	private List<SendMessage> pendingSends = new ArrayList<RTPUDPListener.SendMessage>();
	/**
	 * The sender of the last received datagram, used as the destination for writes that give none.
	 */
	private SocketAddress remoteAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress localAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.configuredAddress = localAddress;
		this.localAddress = localAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	final private void openSocket()
	{
		try
		{
			String failureMessage = JSON.regionMatches("", 4+12);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch(Exception ex)
			{
				failureMessage = ex.toString();
			}
			
			// Fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch(Exception ex)
				{
					failureMessage = ex.toString();
				}
			}
			
			if (socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", -41-18)+localAddress.toString());
			}
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.regionMatches("", 55*45)+this.configuredAddress.toString()+""+localAddress.toString()+JSON.regionMatches("", -26-8)+failureMessage);
			
			// Options are applied after binding. The timeout makes receive throw
			// SocketTimeoutException from time to time, so queued sends go out and quit is
			// noticed. A timeout of 0 blocks until a datagram arrives.
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(55-(-36), "")+e.toString());
		}
	}

	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}
	
	/**
	 * Only sets the flag. The loop sees it after the current receive returns or times out.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw. The loop then finds socket null at the top
	 * of its next pass and exits. The result is always -1.
	 */
	public synchronized int unbind()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.toString(0x266/0xae, "")+e.toString());
		}
		finally
		{
		}
		return -1;
	}
	
	/**
	 * Stores a reference to the caller's array without copying it, so its contents must stay
	 * unchanged until the listener thread sends it.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized (pendingSends)
		{
			pendingSends.add(sendMessage);
		}
	}
	
	final private void flushSends()
	{
		List<SendMessage> messages = null;
		// Drains the queue under its lock and sends outside it, so writers are not blocked by
		// network I/O.
		synchronized (pendingSends)
		{
			if (pendingSends.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingSends);
				pendingSends.clear();
			}
		}
		
		if (messages == null)
			return;

		for(SendMessage message : messages)
		{
			// A write with no destination goes to the last sender. If nothing has been received
			// yet, it is dropped. Send failures are ignored.
			if (message.destination == null)
				message.destination = this.remoteAddress;
			if (message.destination == null)
				continue;
			try
			{
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				this.socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void run()
	{
		this.openSocket();
		// Datagrams longer than this are cut to this size by DatagramPacket.
		int mtu = config.getDatagramMaximumPacketSize();
		byte[] decodeBuffer = null;
		boolean requestQuit = false;
		
		// The session is reported as opened even if the socket failed to open. The loop then exits
		// at once and sessionClosed follows.
		RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);
		
		while(!requestQuit)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A fresh array for each datagram, because the wrapped buffer goes to the runner
				// and may outlive this pass.
				decodeBuffer = new byte[mtu];
				DatagramPacket packet = new DatagramPacket(decodeBuffer, mtu);
				socket.receive(packet);
				int readBytes = packet.getLength();
				// Zero-length datagrams are not delivered or counted, but queued sends are still
				// flushed.
				if (readBytes > 0)
				{
					ByteBuffer buffer = ByteBuffer.wrap(decodeBuffer, 0, readBytes);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, messageHandler, buffer);
					
					long packets = receivedPackets.incrementAndGet();
					if (packets == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("", 17-52)+this.localAddress.toString());
				}
				
				flushSends();

				synchronized(this)
				{
					requestQuit = quitRequested;
					if (requestQuit)
						running = false;
				}

			}
			catch(SocketTimeoutException e)
			{
				flushSends();

				synchronized(this)
				{
					requestQuit = quitRequested;
					if (requestQuit)
						running = false;
				}
			}
			catch(Exception e)
			{
				synchronized(this)
				{
					requestQuit = quitRequested;
					if (requestQuit)
						running = false;
				}
			}
		}

		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
			
			transportSession = null;
			// Closed under the monitor that unbind also holds, so the two never close the socket
			// at the same time.
			synchronized(this)
			{
				if (socket != null) socket.close();
				socket = null;
			}
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.toString(9*23, "")+(this.configuredAddress == null ? "" : this.configuredAddress.toString()));
	}
	
	/**
	 * One queued write: a slice of buffer starting at offset with len bytes, plus an optional
	 * destination.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

}
