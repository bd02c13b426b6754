/*
 * HTTPResponse subclass that forwards two settings straight to the underlying response message:
 * whether to send the body, and a forced content length.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage responseMessage)
	{
		super(responseMessage);
	}

	public void setSendBody(boolean sendBody)
	{
		responseMessage.setSendBody(sendBody);
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		responseMessage.setForcedContentLength(forcedContentLength);
	}
}
