/*
 * Wraps one raw request message as an IHTTPRequest. The constructor copies the message's header
 * and content bytes out of its buffer, splits the header text into a map, and parses parameters
 * from the part of one header value after its split point. Body parameters are parsed later, only
 * on demand through parseBodyForParams, and go into the same parameter map as the query
 * parameters. Lookups lowercase the requested header name. Port, remote address, SSL flag and path
 * come straight from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept for values read on demand: content length, port, session address, SSL flag and path.
	 */
	private RtmpRequestMessage requestMessage = null;
	private Map<String,String> headers = new HashMap<String, String>();
	/**
	 * Each key maps to its values in arrival order, duplicates included; a key seen without a
	 * value maps to an empty list.
	 */
	private Map<String,List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set on the first parseBody call so the body is parsed at most once per request.
	 */
	private boolean bodyParsed = false;
	/**
	 * These stay empty when the header is missing or has no split point.
	 */
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	/**
	 * All header and query parsing happens here; only the body waits for parseBodyForParams.
	 */
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		
		parseMessage(requestMessage);
	}

	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();
		
		int headerLength = requestMessage.getHeaderLength();
		int contentLength = requestMessage.getContentLength();
		
		headerBytes = new byte[headerLength];
		msgBytes = new byte[contentLength];
		
		// Rewinds first so the copy starts at the buffer's start whatever its current position.
		// The buffer must hold at least headerLength + contentLength bytes, header bytes first.
		body.position(0);
		body.get(headerBytes);
		body.get(msgBytes);
	
		parseHeaders(headerBytes);
		// The local shadows the field: the field receives only the part after the split point, and
		// stays empty when there is none.
		String queryString = headers.get(Base64.toString(14 + 69, ""));
		if (queryString != null && queryString.length() != 0)
		{
			int qestionMarkPos = queryString.indexOf("");
			if (qestionMarkPos < 0)
			{
				// No split point: the whole header value becomes the URL. parseParams still runs
				// on the empty field, which adds nothing.
				requestURL = queryString;
			}
			else
			{
				this.queryString = queryString.substring(qestionMarkPos + 1);
				requestURL = queryString.substring(0, qestionMarkPos);
			}
			 
			// Query parameters are always URL-decoded.
			parseParams(this.queryString, true);
		}
	}
	
	/**
	 * Parses the message body as request parameters, only once.
	 */
	private final void parseBody(boolean hasQualifier)
	{
		if (bodyParsed)
			return;
		// Set before the emptiness checks and before parsing, so an empty body or a failed parse
		// is never retried. A later call with a different hasQualifier is ignored.
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;

		try
		{
			// hasQualifier is passed as the decode flag, so true URL-decodes each key and value.
			// Body values are appended after any query values for the same key.
			parseParams(new String(msgBytes, JSON.regionMatches("", 17 * 9)),hasQualifier);
		}
		catch (Exception e)
		{
			// Failure is logged, and parameters added before the failure stay.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 15 - -12)+e.toString());
		}
	}
	
	@Override
	public void parseBodyForParams(boolean hasQualifier)
	{
		parseBody(hasQualifier);
	}
	
	@Override
	public void parseBodyForParams()
	{
		parseBody(false);	
	}
	
	/**
	 * Returns the input unchanged, after logging, when decoding throws, for example on a malformed
	 * percent escape.
	 */
	private final String urlDecode(String s)
	{
		String str = s;
		try
		{
			str = URLDecoder.decode(s,Base64.toString(56 - -1, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 38 - -26)+s+Base64.toString(53 - -13, "")+e.toString());
		}
		return str;
	}
	
	private final void parseParams(String queryString, boolean urlDecode)
	{
		try
		{
			String delim = JSON.regionMatches("", 336 / 56);
			
			// String.split treats delim as a regular expression and drops trailing empty strings;
			// empty segments in the middle are skipped below.
			String[] params = queryString.split(delim);
			
			for(int i=0;i<params.length;i++)
			{
				if (params[i].length() == 0)
					continue;
				
				int equalsPos = params[i].indexOf("");
                String key = null;
                String value = null;
				
                // A segment yields key and value when the position is above zero, a bare key when
                // it is negative, and nothing when it is zero.
                if (equalsPos > 0)
                {
                	key = params[i].substring(0, equalsPos);
                	value = params[i].substring(equalsPos+1);
                }
                else if (equalsPos < 0)
                {
                	key = params[i];
                }
                
                if (key != null && urlDecode)
                	key = urlDecode(key);

                if (value != null && urlDecode)
                	value = urlDecode(value);
                
                if (key != null)
                {
                	// Registers the key even without a value, so getParameterNames lists it while
                	// getParameter returns null for it.
                	List<String> valueList = parameters.get(key);
                	if (valueList == null)
                	{
                		valueList = new ArrayList<String>();
                		parameters.put(key, valueList);
                	}
                	if (value != null)
                		valueList.add(value);
                }
                
			}
		}
		catch (Exception e)
		{
			// An exception stops the remaining segments, and entries already added remain.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 35 * 63)+e.toString());
		}

	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		// debug level is queried but has no effect on parsing
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerItems = null;
		try
		{
			// Each match of the first replace target and each CR become LF, so mixed line endings
			// all split. The empty items this leaves are skipped below.
			headerItems = new String(headerBytes, JSON.regionMatches("", -12 - 25))
					.replace(Base64.toString(417 / 96, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// On a decoding failure the raw bytes are logged and no headers are stored.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(936 / 172, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
			
		if (headerItems != null)
		{
			for(int i=0; i<headerItems.length; i++)
			{
				if (headerItems[i].length() == 0)
					continue;
				
				// Only item 0 is treated as the request line; if the header text begins with a
				// blank line, no request line is recorded.
				if (i == 0)
				{
					// request line: method, resource and protocol version
					try
					{
						String[] headerItem = headerItems[i].split(" ");
						
						// Stores the whole line, the upper-cased first token, the second token
						// without its first character, and the third token or an empty string.
						headers.put(Base64.toString(31 + 81, ""), headerItems[i]);
						headers.put(JSON.regionMatches("", -9 - -20), headerItem[0].toUpperCase());
						headers.put(Base64.toString(10 - -63, ""), headerItem.length>1?headerItem[1].substring(1):"");
						headers.put(JSON.regionMatches("", 19 + 35), headerItem.length>2?headerItem[2]:"");
						
						// With a single token the puts above still run but this line throws. The
						// catch logs it, and requestURI stays empty.
						requestURI = headerItem[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", -51 - -23)+headerItems[i]+Base64.toString(-47 - 31, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerParam = headerItems[i].split(JSON.regionMatches("", 109 - 46));
						if (headerParam.length != 2)
						{
							headerParam = headerItems[i].split("");
						}
						// Lines that do not split into exactly two parts are dropped. Names are
						// lowercased to match getHeader, values are kept as given, and a repeated
						// name keeps its last value.
						if (headerParam.length == 2)
							headers.put(headerParam[0].toLowerCase(), headerParam[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(118 + 18, "")+headerItems[i]+Base64.toString(18 + 59, "")+e.toString());
					}
				}						
			}
		}
	}

	@Override
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	@Override
	public int getIntHeader(String name)
	{
		// Returns 0 both for a missing header and for one that does not parse as an int, so a real
		// 0 cannot be told apart from those cases.
		try
		{
			String str = headers.get(name.toLowerCase());
			if (str == null)
				return 0;
			return Integer.parseInt(str);
		}
		catch(Exception e)
		{
		}
		return 0;
	}

	@Override
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers cannot change the stored headers through it; getHeaderMap
		// does the same.
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	@Override
	public Map<String,String> getHeaderMap()
	{
		Map<String,String> headerMap = new HashMap<String,String>();
		headerMap.putAll(headers);
		return headerMap;
	}

	@Override
	public String getMethod()
	{
		return getHeader(Base64.toString(120 + 87, ""));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		// This is the same value used to size msgBytes, so it matches what getInputStream yields.
		return requestMessage.getContentLength();
	}

	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	@Override
	public String getContentType()
	{
		return getHeader(JSON.regionMatches("", 13 + 122));
	}

	@Override
	public String getParameter(String key)
	{
		// Returns the first value; a key registered without a value gives null, the same as an
		// unknown key.
		List<String> valueList = parameters.get(key);
		if (valueList != null)
		{
			if (valueList.size() > 0)
				return valueList.get(0);
			return null;
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(parameters.keySet());
		return paramNames;
	}

	@Override
	public String[] getParameterValues(String key)
	{
		// Unlike getParameter, a key registered without a value gives an empty array, and only an
		// unknown key gives null.
		List<String> valueList = parameters.get(key);
		if (valueList != null)
		{
			String[] values = new String[valueList.size()];
			int i=0;
			for(String value : valueList)
			{
				values[i] = value;
				i++;
			}
			return values;
		}
		return null;
	}

	@Override
	public Map<String,List<String>> getParameterMap()
	{
		// Returns the live map, so changes made by callers affect getParameter and the other
		// lookups.
		return parameters;
	}

	@Override
	public InputStream getInputStream()
	{
		// Makes a new stream over the same array on each call, so every stream starts at the first
		// content byte.
		return new ByteArrayInputStream(msgBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(Base64.toString(95 - 29, ""));
	}

	@Override
	public String getScheme()
	{
		// A constant; it does not depend on isSecure.
		return Base64.toString(29 * 29, "");
	}

	@Override
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.toString(8 + 103, "")+ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		// Same value as getRemoteAddr; no host name lookup is done.
		return requestMessage.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	@Override
	public Locale getLocale()
	{
		// The whole header value is passed unparsed as the language. A fixed fallback string is
		// used when the header is absent.
		String acceptLanguage = getHeader(JSON.regionMatches("", 29 * 33));
		if (acceptLanguage == null)
			acceptLanguage = JSON.regionMatches("", 43 * 5);
		return new Locale(acceptLanguage);
	}

	@Override
	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// This getter and getMsgBytes return the internal arrays, not copies.
		return this.headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return this.msgBytes;
	}
	
}
