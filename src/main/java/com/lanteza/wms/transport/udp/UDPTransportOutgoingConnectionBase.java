/*
 * Base for outgoing connections with public parent, open and multicast fields; subclasses supply
 * sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
