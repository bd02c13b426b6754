/*
 * Holds a session and a flag telling whether the lookup created it.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public boolean didCreate = false;
	public IHTTPStreamerSession httpStreamerSession = null;
}
