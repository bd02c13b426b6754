/*
 * A source of stored passwords for username checks. Its setters hand it the client, RTP session
 * and virtual host as context.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
