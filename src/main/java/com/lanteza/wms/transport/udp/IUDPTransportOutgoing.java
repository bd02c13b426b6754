/*
 * Contract for outgoing UDP: init for a vhost, connect to a host and port to get a connection,
 * disconnect to release it, and a connection count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int count, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
