/*
 * Receives session open and close events for UDP transport sessions, and each incoming message
 * with its sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress address, Object message);
}
