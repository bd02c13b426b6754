/*
 * A single method taking the connection, an output stream and totals.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public int play(INetConnection netConnection, OutputStream out, long[] totals);
}
