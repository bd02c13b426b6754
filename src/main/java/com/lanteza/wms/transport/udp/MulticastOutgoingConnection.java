/*
 * One multicast sending connection. sendMessage passes the bytes, together with this connection,
 * to the UDPSender shared by its connector, while handleSendMessage writes them as a datagram on
 * the already connected socket. Both methods are synchronized and check isOpen, so nothing more is
 * sent once disconnect clears that flag under this object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}
	
	public synchronized void handleSendMessage(byte[] buf, int offset, int length)
	{
		try
		{
			if(this.isOpen)
			{
				// The packet carries no destination of its own; it goes to the address the socket
				// was connected to.
				DatagramPacket outgoingpack = new DatagramPacket(buf,offset,length);
				this.socket.send(outgoingpack);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.toString(-23 + 48,"") + e.toString());
		}
	}

	@Override
	public synchronized void sendMessage(byte[] buf, int offset, int length)
	{
		try
		{
			if(this.isOpen)
			{
				this.sender.handleMessage(this, buf, offset, length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.toString(29*11,"") + e.toString());
		}
	}

}
