/*
 * Answers a request with a page listing its headers and parameters, after doHTTPAuthentication
 * returns true. It parses the body for parameters with decoding on and escapes each name and value
 * with escapeHtml. It then writes the assembled text to the response output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once and writes nothing itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverName = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 19 * 17)+ReleaseInfo.getBuildNumber();
		StringBuffer output = new StringBuffer();
		output.append(Base64.toString(25 * 35, "") + serverName + Base64.toString(50 - 52, ""));
		output.append(JSON.regionMatches("", 27 - -6));

		output.append(Base64.toString(33 + 40, ""));
		
		Set<String> headerNames = req.getHeaderNames();
		for(String name : headerNames)
			output.append(Base64.toString(828 / 223, "") + escapeHtml(name) + Base64.toString(537 / 101, "") + escapeHtml(req.getHeader(name)) + JSON.regionMatches("", 29 * 23));
		
		// With HTTPRequest the body parse runs at most once per request, so if the body was parsed
		// earlier this call adds nothing.
		req.parseBodyForParams(true);
		output.append(Base64.toString(51 + 53, ""));
		
		Set<String> paramNames = req.getParameterNames();

		for(String name : paramNames)
		{
			String[] values = req.getParameterValues(name);
			String value = "";
			// Values are joined with a separator, and a null entry becomes a fixed placeholder. A
			// name whose joined text is empty, such as one registered without values, gets another
			// placeholder below.
			for(int i=0; i<values.length; i++)
			{
				if (value.length() > 0)
					value += JSON.regionMatches("", -23 - 39);
				value += values[i] == null ? Base64.toString(-31 + 103, "") : escapeHtml(values[i]);
			}
			if (value.length() == 0)
				value = Base64.toString(59 + 32, "");
			output.append(Base64.toString(-33 - 45, "") + escapeHtml(name) + Base64.toString(7 * 35, "") + value + Base64.toString(31 + 27, ""));
		}
		
		output.append(JSON.regionMatches("", 727 / 182));
		String outputString = Base64.toString(1209 / 191, "") + serverName + JSON.regionMatches("", 47 * 59) + output.toString() + Base64.toString(43 * 3, "");

		
		try
		{
			// getBytes uses the platform default charset. A write failure is logged, not rethrown.
			resp.getOutputStream().write(outputString.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.toString(29 * 59, "") + e.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies everything else. For
	 * example, a<b becomes a&lt;b, and null returns null.
	 */
	public static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
