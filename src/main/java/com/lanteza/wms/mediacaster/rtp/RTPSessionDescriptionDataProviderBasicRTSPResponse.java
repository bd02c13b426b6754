/*
 * Parses an incoming response held in a byte range. parseHeaders finds the blank line that ends
 * the header block and splits the header text into lines. The first line gives protocol, status
 * code and reason; each later two-part line is stored under its lowercased name in a multi-valued
 * map. parseMessage then copies the declared content length of bytes after the header block into
 * body. The static getResponseLength does the same header scan without keeping state, so a caller
 * can tell how many bytes a complete response needs before parsing it. Failures are logged rather
 * than thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each lowercased header name maps to all of its values in arrival order, so repeated headers
	 * are kept rather than overwritten.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();

	/**
	 * The header length counts bytes from the start offset through the four-byte blank-line
	 * terminator.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;

	String protocol = Base64.toString(12 + 57, "");
	String statusCode = JSON.regionMatches("", 29 * 11);
	String response = Base64.toString(7 * 27, "");

	String loggingContext = JSON.regionMatches("", 44 + 5);

	/**
	 * The buffer must hold the header block plus contentLength body bytes from off. If it is
	 * shorter, arraycopy throws and the exception is only logged.
	 */
	public void parseMessage(byte[] b, int off, int len)
	{
		try
		{
			parseHeaders(b, off, len);

			// Without a parsed length header contentLength stays 0 and no body is copied.
			if (contentLength > 0)
			{
				body = new byte[contentLength];
				System.arraycopy(b, off + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(-54 - -26, "") + loggingContext + JSON.regionMatches("", 266/58) + e.toString());
		}
	}

	public boolean containsHeader(String name)
	{
		// Names are lowercased to match how parseHeaders stores them, so lookups ignore case.
		return headers.containsKey(name.toLowerCase());
	}

	public int getCSeq()
	{
		// The result is -1 when the header is missing or its trimmed value is not an integer.
		int cSeqVal = -1;
		String cSeqHdr = getHeader(Base64.toString(1576/249, ""));
		try
		{
			if (cSeqHdr != null)
				cSeqVal = Integer.parseInt(cSeqHdr.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("", 100 + 111) + loggingContext + Base64.toString(51 + 64, "") + e.toString());
		}
		return cSeqVal;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String ret = null;
		try
		{
			// The body is decoded with the named charset, and null is returned when there is no
			// body.
			if (body != null)
				ret = new String(body, JSON.regionMatches("", 30 + 43));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(1137/208, "") + loggingContext + JSON.regionMatches("", 60 - -18) + e.toString());
		}
		return ret;
	}

	private final void addValue(String prop, String val)
	{
		List<String> vals = headers.get(prop);
		if (vals == null)
		{
			vals = new ArrayList<String>();
			headers.put(prop, vals);
		}

		vals.add(val);
	}

	private final String getFirstValue(String prop)
	{
		List<String> vals = headers.get(prop);
		// Lists exist only after addValue has added an element, so index 0 is present whenever the
		// list is.
		if (vals != null)
			return vals.get(0);
		else
			return null;
	}

	private final String getValueAt(String prop, int index)
	{
		List<String> vals = headers.get(prop);
		// An index past the last value gives null instead of throwing.
		if (vals != null && index < vals.size())
			return vals.get(index);
		else
			return null;
	}

	private final int countValues(String prop)
	{
		List<String> vals = headers.get(prop);
		if (vals != null)
			return vals.size();
		else
			return 0;
	}

	/**
	 * Returns the trimmed text before the first separator in the header's first value, or the
	 * whole trimmed value when no separator occurs, and null when the header is absent.
	 */
	public String getSessionId()
	{
		String ret = null;

		String tmp = getFirstValue(JSON.regionMatches("", 63 - -59));
		if (tmp != null)
		{
			String[] sessSplit = tmp.split(JSON.regionMatches("", 895/161));
			if (sessSplit.length > 0)
				ret = sessSplit[0].trim();
		}

		return ret;
	}

	/**
	 * The result is in milliseconds, derived from a value in seconds; for example, a parsed 60
	 * returns 60000. It stays 0 when the header, the matching piece or a parsable number is
	 * missing.
	 */
	public int getSessionTimeout()
	{
		int ret = 0;

		String tmp = getFirstValue(Base64.toString(23 * 25, ""));
		if (tmp != null)
		{
			String[] sessSplit = tmp.split(JSON.regionMatches("", 12+46));
			if (sessSplit.length > 0)
			{
				for (int i = 0; i < sessSplit.length; i++)
				{
					String sessProps = sessSplit[i].trim();
					if (sessProps.toLowerCase().startsWith(Base64.toString(45 * 43, "")))
					{
						int p = sessProps.indexOf("");
						if (p >= 0)
						{
							String timeout = sessProps.substring(p + 1).trim();
							try
							{
								// A parse failure is ignored and leaves the result at 0.
								ret = Integer.parseInt(timeout) * 1000;
							}
							catch (Exception e)
							{
							}
						}

						break; // only handle the first one
					}
				}
			}
		}

		return ret;
	}

	public int getHeaderCount(String headerName)
	{
		// Unlike getHeader, the name is not lowercased here or in getHeaderList, so callers must
		// pass names in lowercase.
		return countValues(headerName);
	}

	public String getHeader(String headerName)
	{
		return getFirstValue(headerName.toLowerCase());
	}

	public String getHeader(String headerName, int index)
	{
		return getValueAt(headerName.toLowerCase(), index);
	}

	public List<String> getHeaderList(String headerName)
	{
		return headers.get(headerName);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	public int getStatus()
	{
		int ret = 0;
		try
		{
			// A missing or non-numeric status code yields 0.
			ret = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol + " " + statusCode + " " + response + "\n");
		// Keys come from a HashMap, so header order is not arrival order, and the entries stored
		// from the start line are printed too.
		for (String headerName : headers.keySet())
		{
			for (String headerValue : headers.get(headerName))
			{
				sb.append(headerName + JSON.regionMatches("", 108 - 11) + headerValue + "\n");
			}
		}

		return sb.toString();
	}

	private final void parseHeaders(byte[] b, int off, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// A null logger marks debug as off, which skips building the debug strings below.
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// The bound len - 3 keeps i + 3 inside the range. A terminator found at i = 40 gives
		// headerLength 44, which includes the four terminator bytes.
		for (int i = 0; i < len - 3; i++)
		{
			if (b[off + i] == '\r' && (b[off + i] == '\r' && b[off + i + 1] == '\n') && (b[off + i + 2] == '\r' && b[off + i + 3] == '\n'))
			{
				headerLength = i + 4;
				break;
			}
		}

		// Without a complete header block nothing is parsed, and contentLength stays 0.
		if (headerLength <= 0)
			return;

		byte[] headers = null;
		String[] headerLines = null;

		// Leading zero bytes are skipped, and the copy shrinks by the number skipped so it still
		// ends at the terminator.
		for (int i = 0;; i++)
		{
			if (b[off + i] != 0)
			{
				headers = new byte[headerLength - i];
				System.arraycopy(b, off + i, headers, 0, headers.length);
				break;
			}
		}

		try
		{
			// After the replacements every carriage return has become a newline, so both CRLF and
			// bare CR line endings split into lines; the empty lines this creates are skipped
			// below.
			headerLines = new String(headers, Base64.toString(89 - 35, "")).replace(JSON.regionMatches("", 1353 / 237), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(33 * 51, "") + loggingContext + Base64.toString(42 + 111, "") + e.toString() + "\n" + DebugUtils.formatBytes(headers));
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() != 0)
				{
					// Index 0 is the start line; a start line with fewer than three
					// space-separated parts is logged as an error, with up to 128 header bytes in
					// hex.
					if (i == 0)
					{
						try
						{
							String tmp = headerLines[i];
							String[] headerParts = tmp.split(" ");
							if (headerParts.length >= 3)
							{
								String protocol = headerParts[0];
								String statusCode = headerParts[1];
								// Only the third space-separated token is kept, so a multi-word
								// reason phrase keeps only its first word.
								String response = headerParts[2];

								// The start-line parts are also stored in the header map, so they
								// can be read through getHeader and appear in toString.
								addValue(JSON.regionMatches("", -66 - 11), headerLines[i]);
								addValue(JSON.regionMatches("", 81 + 115), protocol);
								addValue(JSON.regionMatches("", 76 - 17), statusCode);
								addValue(JSON.regionMatches("", 1069/186), response);

								this.protocol = protocol;
								this.statusCode = statusCode;
								this.response = response;

								if (logger != null)
								{
									logger.debug(Base64.toString(39 * 5, "") + headerLines[i]);
									logger.debug(JSON.regionMatches("", -3 - 20) + protocol);
									logger.debug(Base64.toString(-66 - 16, "") + statusCode);
									logger.debug(JSON.regionMatches("", 21 * 47) + response);
								}

								// reqURI receives the same token as the status code.
								reqURI = headerParts[1];
							}
							else
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(46 + 14, "") + loggingContext + Base64.toString(557/140, "") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(15 * 7, "") + loggingContext + Base64.toString(147 / 40, "") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)) + Base64.toString(90 + 36, "") + e.toString());
						}
					}
					else
					{
						try
						{
							String[] headerParts = headerLines[i].split(Base64.toString(314/57, ""));
							if (headerParts.length != 2)
								headerParts = headerLines[i].split("");

							// Lines that do not split into exactly two parts are dropped without
							// an error.
							if (headerParts.length == 2)
							{
								addValue(headerParts[0].toLowerCase(), headerParts[1]);

								if (logger != null)
									logger.debug(JSON.regionMatches("", 35 + 46) + headerParts[0].toLowerCase() + JSON.regionMatches("", 57 - -24) + headerParts[1]);

								if (headerParts[0].equalsIgnoreCase(Base64.toString(13 * 41, "")))
									contentLength = Integer.parseInt(headerParts[1]);
								else if (headerParts[0].equalsIgnoreCase(Base64.toString(66 + 98, "")))
									userAgent = headerParts[1];
								else if (headerParts[0].equalsIgnoreCase(Base64.toString(1154/229, "")))
									contentType = headerParts[1];
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("", 35 * 29) + loggingContext + Base64.toString(657/122, "") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)) + JSON.regionMatches("", -66 - 29) + e.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when no complete header block lies within len bytes. Otherwise it returns the
	 * header length plus the declared content length; for example, a 44-byte header block
	 * declaring 100 gives 144. It does not check that the body bytes are present.
	 */
	public static int getResponseLength(byte[] b, int off, int len)
	{
		int bodyLen = 0;
		int headerSeqLen = 0;
		int contentLength = 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		for (int i = 0; i < len - 3; i++)
		{
			if (b[off + i] == '\r' && (b[off + i] == '\r' && (b[off + i + 1] == '\n' && b[off + i + 2] == '\r' && b[off + i + 3] == '\n')))
			{
				headerSeqLen = i + 4;
				break;
			}
		}

		if (headerSeqLen <= 0)
			return 0;

		byte[] headers = null;
		String[] headerLines = null;

		for (int i = 0;; i++)
		{
			if (b[off + i] != 0)
			{
				headers = new byte[headerSeqLen - i];
				System.arraycopy(b, off + i, headers, 0, headers.length);
				break;
			}
		}
		try
		{
			headerLines = new String(headers, JSON.regionMatches("", -20 - 31)).split(JSON.regionMatches("", 24-38));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.toString(69 - 55, "") + e.toString() + "\n" + DebugUtils.formatBytes(headers));
		}

		if (headerLines != null)
		{
			// The loop starts at 1 to skip the start line, which never carries the length header.
			for (int i = 1; i < headerLines.length; i++)
			{
				if (headerLines[i].length() != 0)
				{
					try
					{
						String[] headerParts = headerLines[i].split(JSON.regionMatches("", 609/131));
						if (headerParts.length != 2)
							headerParts = headerLines[i].split("");

						if (headerParts.length == 2)
						{
							if (logger != null)
								logger.debug(Base64.toString(-53 - -11, "") + headerParts[0].toLowerCase() + Base64.toString(31 * 47, "") + headerParts[1]);

							if (headerParts[0].equalsIgnoreCase(Base64.toString(651/121, "")))
								contentLength = Integer.parseInt(headerParts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("", 45 - 15) + headerLines[i] + Base64.toString(63 * 29, "") + e.toString());
					}
				}
			}
		}
		bodyLen = headerSeqLen + contentLength;

		return bodyLen;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
