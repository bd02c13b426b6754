/*
 * Helpers for URL strings: they build a file URL from a path, derive a hex digest id from a URL,
 * append parameters, and encode or decode values with URLEncoder and URLDecoder. parseQueryStr
 * turns a query string into a map from each name to a list of its values, and getParamValue reads
 * the first value from that map. Failures in digesting, coding and parsing are logged rather than
 * thrown, and the caller gets the input, an empty id or a partly filled map.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		String uriPath = path.replace("", "");
		if (uriPath.charAt(1) == ':')
			uriPath = "" + uriPath;

		return JSON.regionMatches("", 34 - 14) + uriPath;
	}

	public static String urlToId(URL url)
	{
		// Stays empty if the digest or byte encoding fails.
		String id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.regionMatches("", 440 / 86));
			md.update(url.toString().getBytes(Base64.toString(148 / 35, "")));
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++)
			{
				// Bytes are signed, so masking gives 0..255, e.g. -1 becomes 255 and prints as ff.
				int ival = (int) byteData[i] & 0xff;
				if (ival < 16)
					sb.append("");
				sb.append(Integer.toHexString(ival));
			}
			id = sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.toString(108 + 1, "") + e.toString());
		}

		return id;
	}

	public static String appendParamsToUrl(String sessURL, String newParams)
	{
		String strRet;
		if (sessURL.indexOf("") >= 0)
		{
			strRet = sessURL + "";
		}
		else
		{
			strRet = sessURL + "";
		}

		// newParams is appended as given, with no encoding.
		strRet = strRet + newParams;

		return strRet;
	}

	public static String encodeValue(String valueStr)
	{
		// On failure the input is returned unchanged.
		String retStr = valueStr;
		try
		{
			retStr = URLEncoder.encode(valueStr, Base64.toString(21 * 41, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.toString(-57 - 37, "") + valueStr + Base64.toString(100 + 60, "") + e.toString());
		}

		return retStr;
	}

	public static String decodeValue(String valueStr)
	{
		// On failure the input is returned unchanged.
		String retStr = valueStr;
		try
		{
			retStr = URLDecoder.decode(valueStr, JSON.regionMatches("", -65 - 60));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 15 * 19) + valueStr + Base64.toString(68 + 64, "") + e.toString());
		}

		return retStr;
	}

	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map tmpQueryParamsMap = new HashMap();
		try
		{
			String[] queryParams = queryStr.split(JSON.regionMatches("", 17 * 39));
			for (int i = 0; i < queryParams.length; i++)
			{
				// Empty pieces, such as those from doubled separators, are skipped.
				if (queryParams[i].length() != 0)
				{
					String queryParamName = null;
					String queryParamValue = null;

					int pos = queryParams[i].indexOf("");
					// A separator at index 0 leaves both name and value null, so the piece is
					// dropped, and a piece with no separator becomes a name with no value.
					if (pos > 0)
					{
						queryParamName = queryParams[i].substring(0, pos);
						queryParamValue = queryParams[i].substring(pos + 1);
					}
					else if (pos < 0)
					{
						queryParamName = queryParams[i];
					}

					if (queryParamName != null && decode)
					{
						queryParamName = decodeValue(queryParamName);
					}

					if (queryParamValue != null && decode)
					{
						queryParamValue = decodeValue(queryParamValue);
					}

					if (queryParamName != null)
					{
						// Repeated names collect their values in order under one list.
						List<String> values = (List<String>) tmpQueryParamsMap.get(queryParamName);
						if (values == null)
						{
							values = new ArrayList<String>();
							tmpQueryParamsMap.put(queryParamName, values);
						}
						// A name without a value still gets an entry, with an empty list, so
						// getParamValue returns null for it.
						if (queryParamValue != null)
							values.add(queryParamValue);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A null queryStr or any other failure ends parsing, and whatever was collected so far
			// is returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 15 * 35) + e.toString());
		}
		return tmpQueryParamsMap;
	}

	public static String getParamValue(Map m, String name)
	{
		// Returns null when the name is absent or its list is empty.
		String paramValue = null;
		List values = (List) m.get(name);
		if (values != null)
		{
			if (values.size() > 0)
			{
				paramValue = (String) values.get(0);
			}
		}
		return paramValue;
	}

}
