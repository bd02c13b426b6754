/*
 * Reports whether a host name or literal address resolves to a multicast address; any lookup
 * failure gives false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
