/*
 * Runs one daemon thread per multicast group, which receives datagrams on a fixed port, answers
 * each matching announcement by resending it to the group with a flag byte set, and logs the
 * decoded fields. init resolves the group, configures and joins the socket, then starts the
 * thread. run polls with a short receive timeout, so shutdown, which only clears a flag under the
 * lock, is noticed within one timeout. SmoothStreamingMulticastAuthorizers creates and starts
 * instances and calls shutdown when a group's last holder releases it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Listens on a multicast group for "SL" announcement packets, echoes each one
 * back to the group marked as received and logs the fields it carries.
 */
public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Used both as the bound port and as the destination port of replies, so replies reach group
	 * members listening on this same port.
	 */
	public final static int LISTENER_PORT = 9430;
	/**
	 * Receive buffer length per datagram; a longer datagram is cut to this many bytes and the rest
	 * is discarded.
	 */
	public final static int MAX_PACKETSIZE = 1500;

	private String group = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run blocks before rechecking running.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	private Object lock = new Object();
	/**
	 * Read and written only while holding lock, so the value that shutdown sets on another thread
	 * is seen by run.
	 */
	private boolean running = true;
	private InetAddress groupAddress = null;

	public SmoothStreamingMulticastAuthorizer(String group)
	{
		this.group = group;
	}

	/**
	 * Must be called only once per instance, since Thread.start throws IllegalThreadStateException
	 * on a thread that was already started.
	 */
	public void init()
	{
		try
		{
			groupAddress = InetAddress.getByName(group);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(groupAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.regionMatches("", 17 * 59) + group + JSON.regionMatches("", 1 + 24) + e.toString());
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.regionMatches("", 157) + group + JSON.regionMatches("", 337 / 66) + group + "" + port);

		setName(JSON.regionMatches("", 13 * 171) + group + "");
		// Must come before start(), because setDaemon throws once the thread is alive; as a daemon
		// the thread does not keep the JVM running.
		setDaemon(true);
		start();
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			byte buf[] = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(packet);
				int packetLength = packet.getLength();
				// Bytes 0-1 must be 'S' and 'L', and bytes 2 and 4 must be zero; byte 3 is not
				// checked. Replies carry byte 4 set to 1, so a reply that arrives back from the
				// group fails this test and is not answered again.
				if(packetLength >= 5 && buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
				{
					buf[4] = 1;		// received
					
					// echo the packet back to the group marked as received
					try
					{
						DatagramPacket sendPacket = new DatagramPacket(buf, 0, packetLength, groupAddress, port);
						socket.send(sendPacket);
					}
					catch (Exception e)
					{
					}
					
					// parse the announcement fields
					long packetId = -1;
					// These defaults stay in the log line when the packet is too short to hold the
					// field.
					int streamId = -1;
					String packetName = JSON.regionMatches("", 32 - 37);
					String packetAddress = JSON.regionMatches("", 2 - -30);
					int nameLength = 0;
					int addressLength = 0;
					int sendIndex = 5;
					InetAddress sender = null;
					// After the 5-byte header come a 4-byte packet id at offset 5, a 2-byte stream
					// id at 9, a 2-byte name length at 11, a 1-byte address length at 13, then the
					// name and address bytes. The offset advances even when a field is skipped, so
					// each fixed field is read from its fixed place.
					if (sendIndex + 4 <= packetLength)	// Packet ID
						packetId = BufferUtils.byteArrayToLong(buf, sendIndex, 4, true);
					sendIndex += 4;
					if (sendIndex + 2 <= packetLength)	// Stream ID
						streamId = BufferUtils.byteArrayToInt(buf, sendIndex, 2, true);
					sendIndex += 2;
					if (sendIndex + 2 <= packetLength)	// Name Length
					 	nameLength = BufferUtils.byteArrayToInt(buf, sendIndex, 2, true);
					sendIndex += 2;
					if (sendIndex + 1 <= packetLength)	// Address Length
						addressLength = BufferUtils.byteArrayToInt(buf, sendIndex, 1);
					sendIndex += 1;
					// Example: with name length 4 and address length 4, the name is bytes 14-17
					// and the address bytes 18-21, so a packet needs 22 bytes for both to be read;
					// the name is decoded with the platform default charset.
					if(sendIndex + nameLength <= packetLength)
						packetName = new String(buf, sendIndex, nameLength);
					sendIndex += nameLength;
					if(sendIndex + addressLength <= packetLength)
					{
						byte[] addressBytes = new byte[addressLength];
						System.arraycopy(buf, sendIndex, addressBytes, 0, addressLength);
						try
						{
							// getByAddress accepts only 4 or 16 bytes; any other length throws,
							// leaves sender null and keeps the default address text.
							sender = InetAddress.getByAddress(addressBytes);
						}
						catch (Exception e)
						{
						}
						if(sender != null)
						{
							packetAddress = sender.toString(); 
							if(packetAddress.startsWith(""))
								packetAddress = packetAddress.substring(1);
						}
					}
					sendIndex += addressLength;
					
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.regionMatches("", -21 - -9));
					sb.append(Base64.toString(11 + 97, "") + packetId + JSON.regionMatches("", -2 - 7));
					sb.append(Base64.toString(15 + 161, "") + packetName + Base64.toString(106 + 116, ""));
					sb.append(JSON.regionMatches("", 49 - 55) + packetAddress + JSON.regionMatches("", 27 * 23));
					sb.append(JSON.regionMatches("", 16 - 10) + streamId);
					sb.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
				
				synchronized (lock)
				{
					if (!running)
						break;
				}
			}
			catch (java.net.SocketTimeoutException toe)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.toString(41 - 60, "") + group + JSON.regionMatches("", 3 + 21) + e.toString());
			}

			// Reached after every receive attempt, including timeouts and failures, so an idle
			// socket still notices shutdown within one soTimeout.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.toString(104 - 102, "") + group + Base64.toString(613 / 190, "") + group + "" + port);
	}

}
