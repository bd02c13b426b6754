/*
 * Serves an HTTP request that issues a secure token. After authentication it picks a token
 * definition by a key taken from a request parameter and registers a new token under a fresh GUID
 * in the vhost manager's token list. It then writes a fixed prefix followed by that GUID encrypted
 * with the definition's shared secret.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public HTTPSecureTokens()
	{
		super();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String strKey = req.getParameter(JSON.regionMatches("", 13 * 33));
		// A missing parameter falls back to one default key, and an empty key falls back to
		// another.
		if (strKey == null)
			strKey = Base64.toString(933/185, "");
		if (strKey.length() == 0)
			strKey = JSON.regionMatches("", 27 * 17);

		SecureTokenManager stMgr = SecureTokenManager.getInstance(vhost);

		Map stList = stMgr.getTokenList();
		String guid = stMgr.newGUID();

		SecureTokenDef stDef = stMgr.getSecureTokenDefs().get(strKey);
		String strGuid = "";
		if (stDef != null)
		{
			SecureToken st = new SecureToken(guid, stDef);
			// The token list belongs to the per-vhost manager, so the put is done while holding
			// its lock.
			synchronized(stList)
			{
				stList.put(guid, st);
			}
			
			strGuid = TEA.encrypt(guid, stDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.regionMatches("", 30 + 41) + strKey + JSON.regionMatches("", 39 + 126));
		}
		
		// With no matching definition, strGuid stays empty and only the prefix is written.
		String strResponse = Base64.toString(55-39, "") + strGuid;
		try
		{
			resp.getOutputStream().write(strResponse.toString().getBytes());
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.toString(17 * 53, "") + e.toString());
		}
	}
}
