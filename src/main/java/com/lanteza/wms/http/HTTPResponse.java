/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by forwarding every header, status code, output
 * stream and header size call to it unchanged. The message is set once in the constructor and must
 * not be null, or every call throws a NullPointerException.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		responseMessage.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}
