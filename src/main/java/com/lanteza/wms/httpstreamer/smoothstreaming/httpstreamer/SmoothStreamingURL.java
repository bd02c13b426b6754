/*
 * Splits a Smooth Streaming request into application name, application instance name, stream name,
 * query string and host. The constructors preset default application and instance names and then
 * call decode. decode parses the string with java.net.URI (which supplies host, query and path)
 * when a marker is present, and otherwise treats it as a bare path. decodePath splits off the
 * query, drops empty path parts and, if asked, strips the trailing fragment parts. It then maps
 * the remaining parts to stream, application/stream or application/instance/stream. getUrlId joins
 * the three names into a single key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;

	private String host;

	public SmoothStreamingURL(String url)
	{
		appName = JSON.regionMatches("", 39 - -60);
		appInstanceName = JSON.regionMatches("", 43 + 35);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean fragmentStripQueryStr)
	{
		appName = JSON.regionMatches("", 305 / 96);
		appInstanceName = JSON.regionMatches("", 29 - 16);
		queryStr = "";
		host = null;
		// This constructor removes a substring from the URL before decoding when one marker is
		// absent and another is present; the single-argument constructor does not.
		if (url.indexOf(Base64.toString(26 - -48, "")) < 0)
		{
			if (url.indexOf(Base64.toString(642 / 120, "")) >= 0)
				url = url.replace(Base64.toString(65 + 117, ""), "");
		}

		this.url = url;
		decode(fragmentStripQueryStr);
	}

	public void decode(boolean fragmentStripQueryStr)
	{
		if (url.indexOf(Base64.toString(61 * 5, "")) >= 0)
			decodeURL(fragmentStripQueryStr);
		else
			decodeNonURL(fragmentStripQueryStr);

	}

	/**
	 * At most one leading character is stripped before the path is decoded.
	 */
	public void decodeNonURL(boolean fragmentStripQueryStr)
	{
		String path = url;
		if(path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, fragmentStripQueryStr);
		
	}
	
	public void decodePath(String path, boolean fragmentStripQueryStr)
	{
		if (path != null)
		{
			// The split happens at the first occurrence; everything after it becomes queryStr.
			int qPos = path.indexOf("");
			if (qPos >= 0)
			{
				queryStr = path.substring(qPos + 1);
				path = path.substring(0, qPos);
			}

			String pathSplit[] = path.split("");
			List<String> pathParts = new ArrayList<>();
			for (int i = 0; i < pathSplit.length; i++)
			{
				String part= pathSplit[i].trim();
				if(part.length()==0)
					continue;
				
				pathParts.add(part);
			}

			int pathc = pathParts.size();


			// When stripping, the last part is always dropped. Walking backwards, each part that
			// isPathItemFragment recognises is also dropped, stopping at the first part it does
			// not recognise. Example: five parts whose last two are fragment sections give pathc
			// 5, then 4, then 3 at index 3, and the loop stops at index 2, leaving application,
			// instance and stream.
			if(fragmentStripQueryStr)
			{
				if(pathc>0)
					pathc--;
				for(int i=pathc; i>0; i--)
				{
					if(isPathItemFragment(pathParts.get(i - 1)))
						pathc--;
					else
						break;
				}
			}
			
			// start of app/appinstance/fullStreamName
			if (pathc == 1)
			{
				streamName = pathParts.get(0);
			}
			else if (pathc == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (pathc > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				// Every part from index 2 up to pathc is joined into the stream name, so nested
				// stream paths keep all their parts.
				for (int i = 2; i < pathc; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(i);
				}
			}
			// end of app/appinstance/fullStreamName

		}
	}

	
	/**
	 * A part counts as a fragment only if it contains the marker and its lowercased text starts
	 * with one of the SECTIONSTARTS entries.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		if(pathItem.indexOf("")<0)
			return false;
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if(pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
				return true;
		}
	
		return false;
	}
	
	
	public void decodeURL(boolean fragmentStripQueryStr)
	{
		URI uri = null;
		try
		{
			// If the URL cannot be parsed, a warning is logged and the method returns. The
			// constructor's defaults stay, with an empty stream name and query.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.toString(51 + 62, "") + url + JSON.regionMatches("", -22 - -61) + e.toString());
			return;
		}

		// queryStr is overwritten only when the URI actually has a query.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// start of app/appinstance/fullStreamName
		streamName = "";

		// The names are reset before path decoding, so a path with fewer parts leaves these values
		// in place.
		appName = Base64.toString(290 / 46, "");
		appInstanceName = JSON.regionMatches("", 513 / 99);

		// getPath can return null for an opaque URI, and in that case decodePath does nothing.
		decodePath(uri.getPath(), fragmentStripQueryStr);

	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
