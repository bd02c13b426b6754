/*
 * A MediaStream whose trim and publish methods do nothing.
 */
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
	public void trim()
	{
	}

	public void publish()
	{
	}
}
