/*
 * A thread that receives datagrams from one multicast group and passes each one to a message
 * handler. bind only stores the settings; the socket is opened, configured and joined on the
 * listener's own thread when run starts, so bind must come before start. run loops on blocking
 * receives. unbind, called from another thread, leaves the group and sets a stop flag that the
 * loop checks after each packet, each receive timeout and each error. The running and
 * stopRequested flags are read and written only under the listener's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * This is true from construction, so isRunning reports true even before the thread starts; it
	 * turns false only when run leaves its loop.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;

	private AtomicLong receivedCount = new AtomicLong();
	
	public MulticastListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void unbind()
	{
		try
		{
			if(this.socket != null)
			{
				this.socket.leaveGroup(InetAddress.getByName(this.address));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.regionMatches("",101 - 84) + e.toString());
		}
		finally
		{
			// Set in finally so that the stop is requested even when leaving the group fails.
			this.stopRequested = true;
		}
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{		
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.toString(11 * 37,"") + e.toString());
		}
	}
	
	final private void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.regionMatches("",9 * 63) + this.address + "" + this.port);

			// open socket
			InetAddress ia = InetAddress.getByName(this.address);
			this.socket = null;
	
			// When binding to the group address is enabled but fails, the exception is swallowed
			// and the port-only bind below is tried instead.
			if(config.isMulticastBindToAddress())
			{
				if(this.socket == null)
				{
					// bind to both the address and port
					try
					{
						this.socket = new MulticastSocket(new InetSocketAddress(ia,this.port));
					}
					catch(Exception e) {}
				}
			}
	    
			// The socket is still null here when address binding is off or failed. If this
			// port-only bind also fails, the first configure call below throws and the error is
			// logged, and run then ends at once because it finds no socket.
			if(this.socket == null)
			{
				// bind to just the port
				try
				{
					this.socket = new MulticastSocket(this.port);
				}
				catch(Exception e) {}
			}
					
			// configure socket
			this.socket.setTrafficClass(config.getTrafficClass());
			this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
			this.socket.setReuseAddress(config.isReuseAddress());
			// The receive timeout is what lets run notice a stop request when no traffic arrives.
			// With a timeout of 0, receive waits indefinitely and a stop takes effect only after
			// the next packet.
			this.socket.setSoTimeout(config.getMulticastTimeout());
					
			// join
			this.socket.joinGroup(ia);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.toString(47*61,"") + e.toString());
		}
	}


	public void run()
	{
		this.openSocket();
		int packetSize = this.config.getDatagramMaximumPacketSize();
		
		while(true)
		{
			if(this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
			// read incoming packet
			try
			{			
				// wait for incoming message
				byte[] data = new byte[packetSize];
				// A fresh array for each packet means a later receive never overwrites bytes
				// already handed to the handler.
				DatagramPacket packet = new DatagramPacket(data,data.length);
				this.socket.receive(packet);
				// Zero-length datagrams are not delivered, but the stop check below still runs for
				// them.
				int length = packet.getLength();
				
				// handle received message
				if (length > 0)
				{			
					// wrap the received data in a buffer
					ByteBuffer buf = ByteBuffer.wrap(data, 0, length);
					this.handler.handleMessage(packet.getSocketAddress(), buf);
					
					// Only the first delivered packet is logged, so the arrival of traffic is
					// reported once per listener.
					if(this.receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.toString(27*63,"") + this.address + "" + this.port);
					}
				}
				
				// check for stop
				synchronized(this)
				{
					if(this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				synchronized(this)
				{
					if(this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Any other receive or handler error is ignored, and the loop goes on unless a
				// stop was requested.
				synchronized(this)
				{
					if(this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}
		
		// close socket
		try
		{
			if(this.socket != null)
			{
				this.socket.close();
			}
		}
		catch(Exception e) {}

		// listener stopped
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.regionMatches("",21 * 29));
	}

}
