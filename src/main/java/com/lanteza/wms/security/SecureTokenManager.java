/*
 * Keeps one token manager per virtual host, each holding tokens keyed by GUID string and token
 * definitions keyed by name. getInstance creates a manager the first time a vhost is seen, under
 * the class lock.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SecureTokenManager
{
	/**
	 * Keyed by the vhost's equals and hashCode; entries are never removed here.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			instances.put(vhost, manager);
		}
		return manager;
	}

	public String newGUID()
	{
		// Returns a fresh random UUID in its standard string form.
		return UUID.randomUUID().toString();
	}

	/**
	 * Both maps are returned directly, so callers' changes act on the manager's own state.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}
}
