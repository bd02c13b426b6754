/*
 * Contract for incoming UDP. init sets the transport up for a vhost, and bind ties a message
 * handler to a host and port, returning a connection. unbind takes that connection back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int count, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String host, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
