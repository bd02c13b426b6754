package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sends a byte array slice to the given address.
 */
public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress address);
}
