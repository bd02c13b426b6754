/*
 * Contract for an HTTP streamer adapter that is configured through setters for properties,
 * streamer item, host, ID and session protocol. canHandle tests a file name, service takes the
 * connection session with the request and response messages, and shutdownSession ends one session
 * of an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String filename);
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
}
