/*
 * A name-keyed registry of authentication items. Every method is synchronized on the list, so
 * threads share one consistent map, and putting an existing name replaces its item.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
