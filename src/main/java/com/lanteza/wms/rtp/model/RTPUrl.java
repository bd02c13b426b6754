/*
 * Parses an RTSP-style URL into host, port, application, application instance, stream name, query
 * string and an id built from host, port and path. All parsing happens once, in the constructor.
 */
package com.lanteza.wms.rtp.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String urlId = null;
	private String host = null;
	private int port = -1;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = null;

	public RTPUrl(String url, boolean isSetup)
	{
		this.url = url;
		decode(isSetup);
	}

	/**
	 * URI.create throws IllegalArgumentException on a malformed URL. host is null and port is -1
	 * when they are absent.
	 */
	private void decode(boolean isSetup)
	{
		URI uri = URI.create(url.trim());
		host = uri.getHost();
		port = uri.getPort();
		queryStr = uri.getRawQuery();

		List<String> parts = split(uri.getRawPath());
		// For a setup URL, the trailing per-track part is cut from the query if the query holds a
		// slash. Otherwise the last path segment is dropped, but only when more than one remains.
		if (isSetup && queryStr != null && queryStr.indexOf('/') >= 0)
			queryStr = queryStr.substring(0, queryStr.lastIndexOf('/'));
		else if (isSetup && parts.size() > 1)
			parts.remove(parts.size()-1);

		int count = parts.size();
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < count; i++)
				sb.append((i > 2 ? "/" : "") + parts.get(i));
			streamName = sb.toString();
		}

		// The id omits the scheme and query. In the example above it becomes h:554/live/inst/a/b.
		StringBuffer id = new StringBuffer((host == null ? "" : host) + (port > 0 ? ":" + port : ""));
		for (String part : parts)
			id.append("/" + part);
		urlId = id.toString();
	}

	/**
	 * Empty and whitespace-only segments are skipped, so doubled or trailing slashes add nothing.
	 */
	private List<String> split(String path)
	{
		List<String> parts = new ArrayList<String>();
		if (path != null)
		{
			for (String part : path.split("/"))
			{
				if (part.trim().length() > 0)
					parts.add(part.trim());
			}
		}
		return parts;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUrlId()
	{
		return urlId;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
