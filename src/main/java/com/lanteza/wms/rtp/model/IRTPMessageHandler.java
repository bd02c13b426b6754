/*
 * Receives one raw message as a byte array slice, with its source address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress sourceAddress, byte[] buffer, int offset, int length);
}
