/*
 * Holds one parsed command-interface HTTP request: the request-line parts, the headers keyed in
 * lower case, query parameters taken from the path, the body bytes and the originating session.
 * The decoder fills it in this order: method, path, protocol, then headers, then body. Header
 * lookups ignore case because both setHeader and getHeader lower-case the name.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	// the path with its query string; the query's name=value pairs become query params
	public void setPath(String path)
	{
		// The stored path still includes the query string. Only queryParams receives it split
		// apart.
		this.path = path;
		int pos = path.indexOf('?');
		if (pos < 0)
			return;
		// Example: "/x?a=1&b" gives a → "1" and b → "". A later duplicate name overwrites an
		// earlier one. Calling this twice adds to the existing params.
		String[] pairs = path.substring(pos + 1).split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			try
			{
				if (eq > 0)
					queryParams.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
				else if (pairs[i].length() > 0)
					queryParams.put(URLDecoder.decode(pairs[i], "UTF-8"), "");
			}
			catch (Exception e)
			{
			}
		}
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	public long getContentLength()
	{
		String value = getHeader("Content-Length");
		// A missing header means 0. Surrounding blanks are trimmed. Non-numeric text throws
		// NumberFormatException.
		return value == null ? 0 : Long.parseLong(value.trim());
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		// Stays null until a caller sets it. The decoder does not set it.
		this.ioSession = ioSession;
	}
}
