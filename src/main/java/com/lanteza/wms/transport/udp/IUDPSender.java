/*
 * Callback that writes one slice of a byte buffer when UDPSender runs it.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
