/*
 * HTTP helpers: query strings split into and rebuilt from ordered maps with UTF-8 URL coding,
 * header values split at unquoted commas, status reason phrases, and a blocking request that
 * returns the body bytes or null.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		// LinkedHashMap keeps names in first-seen order, and a repeated name keeps its first
		// position but takes its last value: "a=1&b&c=x%20y&&a=2" gives a=2, b=null, c="x y".
		Map<String, String> queryMap = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return queryMap;
		String[] params = queryStr.split("&");
		for (int i = 0; i < params.length; i++)
		{
			if (params[i].length() == 0)
				continue;
			// Only the first '=' splits, so "k=a=b" gives the value "a=b".
			int pos = params[i].indexOf('=');
			String name = pos >= 0 ? params[i].substring(0, pos) : params[i];
			String value = pos >= 0 ? params[i].substring(pos + 1) : null;
			queryMap.put(decode(name), value == null ? null : decode(value));
		}
		return queryMap;
	}

	public static String assembleQueryStr(Map<String, String> queryMap)
	{
		StringBuffer strBuff = new StringBuffer();
		if (queryMap == null)
			return strBuff.toString();
		Iterator<Map.Entry<String, String>> iter = queryMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			if (strBuff.length() > 0)
				strBuff.append('&');
			strBuff.append(encode(entry.getKey()));
			if (entry.getValue() != null)
				strBuff.append('=').append(encode(entry.getValue()));
		}
		return strBuff.toString();
	}

	private static String decode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			// Malformed input, such as a stray '%', is returned undecoded rather than failing the
			// whole query.
			return str;
		}
	}

	private static String encode(String str)
	{
		try
		{
			// URLEncoder writes a space as '+', which URLDecoder turns back into a space.
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	// splits a header value at the commas that are not inside quotes
	public static String[] splitPragmas(String value)
	{
		List<String> pragmas = new ArrayList<String>();
		if (value == null)
			return new String[0];
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Quote characters toggle the state and stay in the output: 'no-cache, a="x,y"' gives
			// no-cache and a="x,y", and an empty value gives one empty string.
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				pragmas.add(value.substring(start, i).trim());
				start = i + 1;
			}
		}
		pragmas.add(value.substring(start).trim());
		return pragmas.toArray(new String[pragmas.size()]);
	}

	public static String statusCodeToStr(int code)
	{
		switch (code)
		{
			case 100: return "Continue";
			case 200: return "OK";
			case 201: return "Created";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 416: return "Requested Range Not Satisfiable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 503: return "Service Unavailable";
		}
		return "Unknown";
	}

	public static byte[] HTTPRequestToByteArray(String url, String method, byte[] body, Map<String, String> headers)
	{
		// Sends no content type and applies no size limit.
		return HTTPRequestToByteArray(url, method, body, headers, null, -1);
	}

	// returns the response body, or null when the request fails or the body is larger than maxSize (when maxSize > 0)
	public static byte[] HTTPRequestToByteArray(String url, String method, byte[] body, Map<String, String> headers, String contentType, long maxSize)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(url).openConnection();
			if (method != null && method.length() > 0)
				conn.setRequestMethod(method);
			// Set before the header map, so a Content-Type entry in headers replaces it.
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			if (headers != null)
			{
				Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			if (body != null)
			{
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}

			// Any status outside 200 to 299 gives null without reading the body.
			if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300)
				return null;

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[0x4000];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
				// The limit is checked after each chunk of up to 16384 bytes, and a maxSize of 0
				// or less means no limit.
				if (maxSize > 0 && out.size() > maxSize)
				{
					in.close();
					return null;
				}
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Runs on every path, including the early null returns and any caught exception, so
			// the connection is always disconnected.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
}
