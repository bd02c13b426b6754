/*
 * Wraps an HTTP request carried in an RTMP request message as an IHTTPRequest. The constructor
 * copies the message body into separate header and content byte arrays. It parses the header text
 * into a map keyed by lowercased names plus entries from the request line, then splits a looked-up
 * value into URL and query string and parses the query parameters at once. Body parameters are
 * parsed only when parseBodyForParams is called, and only the first call has any effect. The
 * getters answer from these maps, the raw byte arrays, or the wrapped message's session and host
 * info.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps each parameter name to its values in arrival order. A key without a value still gets an
	 * empty list, so it shows up in getParameterNames.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	private byte[] headerBytes = null;
    private byte[] msgBytes = null;
    
    /**
     * Makes parseBody run at most once, so body parameters are merged a single time whatever
     * decode flag later calls pass.
     */
    private boolean bodyParsed = false;

    private String queryString = "";;
    private String requestUri = "";
    private String requestUrl = "";
    
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	
	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		// The body buffer holds the header block followed by the content. Reading from position 0
		// into arrays sized from the message's header and content lengths splits the two; a buffer
		// shorter than the sum makes get throw.
		ByteBuffer buffer = rtmpRequest.getBody();
		
		int headerLen = rtmpRequest.getHeaderLength();
		int contentLength = rtmpRequest.getContentLength();
		
		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLength];
		
		buffer.position(0);
		buffer.get(headerBytes);
		buffer.get(msgBytes);

		// Fills headers, which the lookup below reads.
		parseHeaders(headerBytes);
		
		String strOffset = headers.get(Base64.toString(21-(-31), ""));
		// The value is split at the found position: text before it becomes requestUrl and text
		// after it the query string, whose parameters are URL-decoded. With no match the whole
		// value is the URL and parseParams gets the empty query string.
		if (strOffset != null && strOffset.length() != 0)
		{
			int offset = strOffset.indexOf("");;
			if (offset < 0)
			{
				requestUrl = strOffset;;
			}
			else
			{
				queryString = strOffset.substring(offset + 1);;
				requestUrl = strOffset.substring(0, offset);;
			}
			
			parseParams(queryString, true);
		}
	}
	
	/**
	 * Decodes the content bytes as text in a named charset and merges its pairs into the same
	 * parameters map as the query string. A key in both therefore lists query values first, body
	 * values after. Empty or absent content sets the flag and stops; a decoding failure is logged,
	 * not thrown.
	 */
	private final void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;

		// if there is no body, then don't proceed any further
		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;
		
		try
		{
			String paramData = new String(msgBytes, JSON.regionMatches("", 961/219));
			parseParams(paramData, decode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(526/80, "") + e.toString());
		}		
	}
	
	/**
	 * The decode flag of the first call wins; later calls return at once.
	 */
	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}
	
	/**
	 * Keeps keys and values exactly as received, without URL-decoding.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	
	/**
	 * If decoding throws, for instance on a malformed percent escape, this logs the error and
	 * returns the input unchanged, so one bad pair never aborts parameter parsing.
	 */
	private final String decodeUrl(String urlStr)
	{
		try
		{
			return URLDecoder.decode(urlStr, Base64.toString(57*5, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(11*55, "") + urlStr + Base64.toString(-48-28, "") + e.toString());
			return urlStr;
		}
	}
	
	/**
	 * Splits the text into pairs and each pair at its separator index. An offset > 0 gives a key
	 * and a value, and an offset < 0 gives a key with no value. An offset of 0 leaves both null,
	 * so the pair is dropped. Duplicate keys append to one list.
	 */
	private final void parseParams(String params, boolean decode)
	{
		try
		{
			String pairs[] = params.split(JSON.regionMatches("", 788/204));
			for(int i = 0; i < pairs.length; i++)
			{
				if (pairs[i].length() == 0)
					continue;
				
				int offset = pairs[i].indexOf("");
				String key = null, val = null;
				
				if (offset > 0)
				{
					key = pairs[i].substring(0, offset);
					val = pairs[i].substring(offset + 1);
				}
				else if (offset < 0)
					key = pairs[i];
				
				if (key != null && decode)
					key = decodeUrl(key);
				if (val != null && decode)
					val = decodeUrl(val);
				
				if (key != null)
				{
					List<String> values = parameters.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					
					// A valueless key keeps its empty list: getParameter returns null for it,
					// while getParameterNames includes it.
					if (val != null)
						values.add(val);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 27*43) + e.toString());
		}
	}
	
	private final void parseHeaders(byte[] headerBytes2)
	{
		boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String lines[] = null;
		try
		{
			String reqHeaders = new String(headerBytes2, JSON.regionMatches("", 684/149));
			lines = reqHeaders.replace(JSON.regionMatches("", 313/70), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(273/80, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes2));
		}
		
		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				// Only index 0 is the request line. If the text starts with a line break, element
				// 0 is empty and skipped, and the real request line is then treated as a header
				// line.
				if (i == 0) // request line GET /path ...
				{
					try
					{
						String parts[] = lines[i].split(" ");
						
						headers.put(JSON.regionMatches("", 770/128), lines[i]);
						headers.put(JSON.regionMatches("", 59-49), parts[0].toUpperCase());
						// For a target "/a/b" the stored value is "a/b", because substring(1)
						// drops the first character. A missing part stores "".
						headers.put(Base64.toString(82+51, ""), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(JSON.regionMatches("", 42-(-48)), parts.length > 2 ? parts[2] : "");
						
						// requestUri keeps the leading character. With a one-word request line,
						// parts[1] throws here after all four entries above were stored; the catch
						// logs it and requestUri stays "".
						requestUri = parts[1];
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 21*63) + lines[i] + Base64.toString(574/191, "") + e.toString());
					}
				}
				else // header line
				{
					try
					{
						// Tries one split first and a second only if the first does not give
						// exactly two parts. A line giving any other count is dropped. Names are
						// lowercased so that getHeader's lowercase lookup matches them.
						String parts[] = lines[i].split(Base64.toString(96+116, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
						
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.toString(739/175, "") + lines[i] + Base64.toString(-54-25, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns a copy, so changes by the caller don't reach this request.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> hm = new HashMap<String, String>();
		hm.putAll(headers);
		return hm;
	}
	
	/**
	 * Lowercases the name to match the keys as parseHeaders stored them.
	 */
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}
	
	/**
	 * Returns 0 both for an absent header and for one that isn't a valid int, so these can't be
	 * told apart from a real 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String headerStr = headers.get(name.toLowerCase());
			if (headerStr == null)
				return 0;
			return Integer.parseInt(headerStr);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}
	
	
	public String getMethod()
	{
		return getHeader(Base64.toString(47*41, ""));
	}
	
	public String getQueryString()
	{
		return this.queryString;
	}
	
	/**
	 * Taken from the wrapped message rather than from a header; it is the same length used to size
	 * msgBytes.
	 */
	public int getContentLength()
	{
		return this.rtmpRequest.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestUri;
	}
	
	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getContentType()
	{
		return getHeader(Base64.toString(112-3, ""));
	}
	
	/**
	 * Returns null both for an unknown key and for a key seen without a value; otherwise returns
	 * the first value received.
	 */
	public String getParameter(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			if (values.size() > 0)
			{
				return values.get(0);
			}
			return null;
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> parameterNames = new HashSet<String>();
		parameterNames.addAll(parameters.keySet());
		return parameterNames;
	}
	
	/**
	 * Returns a new array in arrival order: empty for a valueless key, null for an unknown one.
	 */
	public String[] getParameterValues(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			String[] ret = new String[values.size()];
			int i = 0;
			Iterator<String> iter = values.iterator();
			while(iter.hasNext())
			{
				ret[i] = iter.next();
				i++;
			}
			return ret;
		}
		return null;
	}
	
	/**
	 * Returns the live map, not a copy, so changes by the caller alter what the other parameter
	 * getters return.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}
	
	/**
	 * Each call gives a fresh stream over the same content bytes, starting at the beginning.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(msgBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(Base64.toString(54-52, ""));
	}
	
	public String getScheme()
	{
		return JSON.regionMatches("", 43 - 25);
	}
	
	public String getServerName()
	{
		return MediaStreamBase.p + " "+ ReleaseInfo.getVersion() + Base64.toString(972/251, "") + ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort() ;
	}
	
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	/**
	 * When the header is missing, a fixed default is used. The value is passed whole to the Locale
	 * constructor as its language.
	 */
	public Locale getLocale()
	{
		String locale = getHeader(JSON.regionMatches("", 7*25));
		if (locale == null)
			locale = JSON.regionMatches("", 118+37);
		
		return new Locale(locale);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}
	
	/**
	 * Returns the internal array itself, so a caller's writes change this request's header bytes.
	 */
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
    
    /**
     * Returns null when the header is missing, blank, lacks either expected separator, or has the
     * rejected separator after the first cut. Otherwise it returns a range built from the start
     * and end text.
     */
    public HTTPStreamerByteRange getByteRange() {
        HTTPStreamerByteRange r = null;
        
        String range = getHeader(JSON.regionMatches("", -60-30));
        if (range == null) {
            return null;
        }
        
        if (range == null) {
            return null;
        }
        
        range = range.trim();
        if (range.length() <= 0) {
            return null;
        }
        
        long start = 0;
        long end = -1;
        
        int pos = -1;
        pos = range.indexOf("");
        if (pos < 0) {
            return null;
        }
        range = range.substring(pos + 1);
        
        pos = range.indexOf("");
        if (pos >= 0) {
            return null;
        }
        
        pos = range.indexOf("");
        if (pos < 0) {
            return null;
        }
        
        String strStart = range.substring(0, pos);
        String strEnd = "";
        if (range.length() >= pos + 1) {
            strEnd = range.substring(pos + 1);
        }
        
        r = new HTTPStreamerByteRange();
        
        // parse the start value
        if (strStart.length() > 0) {
            try {
                // Start text that isn't a number leaves start at 0.
                start = Long.parseLong(strStart);
            } catch (Exception e) {
            }
        } else {
            // An empty start text is recorded as -1.
            start = -1;
        }
        
        
        // parse the end value
        if (strEnd.length() > 0) {
            // End text that fails to parse leaves end at -1, and an end below start is also reset
            // to -1.
            try {
                end = Long.parseLong(strEnd);
            } catch (Exception e) {
            }
            if (end < start) {
                end = -1;
            }
        } else {
            end = -1;
        }
        
        r.rangeStart = start;
        // rangeLen is set only when end parsed to 0 or more; otherwise the HTTPStreamerByteRange
        // keeps its initial value. For example, start 100 and end 199 give rangeLen 199 - 100 + 1
        // = 100.
        if (end >= 0) {
            r.rangeLen = end - start + 1;
            if (r.rangeLen < 0) {
                r.rangeLen = -1;
            }
        }
        
        return r;
    }

}
