/*
 * Base for username and password lookups. Subclasses supply getPassword and userExists, and the
 * setters store the client, RTP session and virtual host for those lookups to use. Each field
 * stays null until its setter runs.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
