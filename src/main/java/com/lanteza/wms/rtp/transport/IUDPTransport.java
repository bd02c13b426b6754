/*
 * Contract for binding UDP endpoints with a config and a message handler, and for unbinding them
 * by address or all at once. It also receives shared context settings: RTP context, time-to-live,
 * multicast interface and logging string. copyContext takes these settings from another
 * UDPTransportBase.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localIP, int localPort, String remoteIP, int remotePort, int direction);
	public void unbind(InetSocketAddress bindAddress);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}
