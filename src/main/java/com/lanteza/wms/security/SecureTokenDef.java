/*
 * Named definition that holds a shared secret string, both fixed at construction.
 */
package com.lanteza.wms.security;

public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
