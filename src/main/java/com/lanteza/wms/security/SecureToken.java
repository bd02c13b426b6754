/*
 * Pairs a GUID with the definition it was issued under; only the GUID has a getter.
 */
package com.lanteza.wms.security;

public class SecureToken
{
	private String guid = null;
	private SecureTokenDef secureTokenDef = null;

	public SecureToken(String guid, SecureTokenDef secureTokenDef)
	{
		this.guid = guid;
		this.secureTokenDef = secureTokenDef;
	}

	public String getGuid()
	{
		return guid;
	}
}
