/*
 * Decides whether a connection in the given holder passes, given its counter and a byte array.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] m);
}
