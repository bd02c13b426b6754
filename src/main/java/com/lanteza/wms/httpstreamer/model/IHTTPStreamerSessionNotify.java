/*
 * Callbacks for when a streamer session is created and destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);
	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}
