/*
 * A callback given the connection, a time, an id and an alive flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long time, int id, boolean isAlive);
}
