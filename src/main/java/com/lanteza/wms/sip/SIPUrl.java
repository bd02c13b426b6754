/*
 * Parses a SIP header value into a host and port. For non-contact headers it also takes an
 * application name, instance name and stream name from the user part.
 */
package com.lanteza.wms.sip;

import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String host = null;
	private int port = -1;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";

	/**
	 * Example: "\"N\" <sip:app/inst/a/b@srv:5060;tag=1>" is cut to the text inside the angle
	 * brackets, which gives "sip:app/inst/a/b@srv:5060;tag=1". Dropping the scheme gives
	 * "app/inst/a/b@srv:5060;tag=1", and cutting at ';' gives "app/inst/a/b@srv:5060", which
	 * getUrl returns. The result is host "srv", port 5060, app "app", instance "inst" and stream
	 * "a/b". If '>' is missing, the text runs to the end of the string.
	 */
	public SIPUrl(String header, boolean contact)
	{
		url = header.trim();
		int start = url.indexOf('<');
		if (start >= 0)
		{
			int end = url.indexOf('>', start);
			url = url.substring(start+1, end < 0 ? url.length() : end);
		}
		int pos = url.indexOf(':');
		// The prefix test is case-insensitive and only checks the start, so any scheme beginning
		// with "sip" is removed.
		if (pos >= 0 && url.substring(0, pos).toLowerCase().startsWith("sip"))
			url = url.substring(pos+1);
		pos = url.indexOf(';');
		if (pos >= 0)
			url = url.substring(0, pos);

		String user = null;
		String hostPort = url;
		// The last '@' is the split point, so a user part that itself contains '@' stays whole.
		pos = url.lastIndexOf('@');
		if (pos >= 0)
		{
			user = url.substring(0, pos);
			hostPort = url.substring(pos+1);
		}
		pos = hostPort.indexOf(':');
		host = pos >= 0 ? hostPort.substring(0, pos) : hostPort;
		if (pos >= 0)
			port = Integer.parseInt(hostPort.substring(pos+1).trim());

		// For contact headers the path is not decoded, so the app, instance and stream names stay
		// empty.
		if (user != null && !contact)
			decodePath(user);
	}

	private void decodePath(String path)
	{
		List<String> parts = new ArrayList<String>();
		// Blank and whitespace-only segments are dropped first, so "/a//b/" counts as two parts.
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}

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
			// Every part after the second is joined back with '/' into the stream name.
			for (int i = 2; i < count; i++)
				sb.append((i > 2 ? "/" : "") + parts.get(i));
			streamName = sb.toString();
		}
	}

	public String getUrl()
	{
		return url;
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
}
