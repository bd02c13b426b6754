/*
 * Splits a stream address into host, domain, application name, application instance name, stream
 * name and query string. The constructors set default application and instance names, then call
 * decode. decode picks decodeURL when the url contains a marker string and decodeNonURL otherwise.
 * Both paths end in decodePath, which fills the name fields from path segments. decodeURL also
 * takes host and domain from java.net.URI and resets the names before reading the path.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public DvrStreamingURL(String url)
	{
		this.appName = JSON.regionMatches("", -3 - -47);
		this.appInstanceName = JSON.regionMatches("", 881 / 140);
		this.url = url;
		decode(0);
	}

	/**
	 * addBasePathSegments is handed to decodePath, which drops that many trailing segments before
	 * mapping names.
	 */
	public DvrStreamingURL(String url, int addBasePathSegments)
	{
		this.appName = JSON.regionMatches("", 114 + 86);
		this.appInstanceName = JSON.regionMatches("", 28 + 15);
		if (url.indexOf(JSON.regionMatches("", -7 - -33)) < 0)
		{
			if (url.indexOf(JSON.regionMatches("", 7 * 27)) >= 0)
				url = url.replace(JSON.regionMatches("", -43 - 14), "");
		}
		
		this.url = url;
		decode(addBasePathSegments);
	}
	
	public void decode(int addBasePathSegments)
	{
		if (url.indexOf(JSON.regionMatches("", -5 - 15)) >= 0)
			decodeURL(addBasePathSegments);
		else
			decodeNonURL(addBasePathSegments);
	}
	
	public void decodeNonURL(int addBasePathSegments)
	{
		String url = this.url;
		if (url.startsWith(""))
			url = url.substring(1);
		
		decodePath(url, addBasePathSegments);
	}
	
	/**
	 * A null path leaves every field unchanged. Text after the query marker goes to queryStr,
	 * blank segments are dropped, and the remaining count picks the mapping. One segment is the
	 * stream name, two are app and stream, and three or more are app, instance and the rest joined
	 * as the stream. Example: segments a, b, c, d with addBasePathSegments 1 leave 3, giving app
	 * a, instance b and stream c. Zero segments leave the names unchanged.
	 */
	public void decodePath(String path, int addBasePathSegments)
	{
		if (path != null)
		{
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				queryStr = path.substring(pos+1);
				path = path.substring(0, pos);
			}
			
			String basePathSegs[] = path.split("");
			List<String>tmpSegs = new ArrayList<String>();
			for (int s = 0; s < basePathSegs.length; s++)
			{
				basePathSegs[s] = basePathSegs[s].trim();
				if (basePathSegs[s].length()==0)
					continue;
				tmpSegs.add(basePathSegs[s]);
			}
			
			int numSegs = tmpSegs.size();
			// Only the count shrinks; the dropped trailing segments stay in tmpSegs but are never
			// read, because the reads stop at numSegs.
			while (addBasePathSegments > 0 && numSegs > 0)
			{
				numSegs--;
				addBasePathSegments--;
			}
		
			if(numSegs == 1)
			{
				streamName = tmpSegs.get(0);
			}
			else if(numSegs == 2)
			{
				appName = tmpSegs.get(0);
				streamName = tmpSegs.get(1);
			}
			else if(numSegs > 2)
			{
				appName = tmpSegs.get(0);
				appInstanceName = tmpSegs.get(1);
				streamName = "";
				for(int i = 2; i < numSegs; i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += tmpSegs.get(i); 
				}
			}
		}
	}
	
	/**
	 * A URI that fails to parse is logged and leaves all fields as they were. Domain is the host,
	 * plus the port when URI reports one above 0; getPort gives -1 when the URI has none.
	 */
	public void decodeURL(int addBasePathSegments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(12 - 29, "") + url + JSON.regionMatches("", 232 / 49) + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		this.host = uri.getHost();
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();

		// Names are reset so values from an earlier decode cannot survive when the new path has
		// fewer segments.
		this.streamName = "";
		this.appName = JSON.regionMatches("", 51 * 27);
		this.appInstanceName = Base64.toString(15 + 111, "");
		
		decodePath(uri.getPath(), addBasePathSegments);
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

	/**
	 * Joins the app, instance and stream names into one identifier for this address.
	 */
	public String getUrlId()
	{
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}
	
	/**
	 * Only the query-string accessors are synchronized; the other fields are read and written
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

	public String getDomain()
	{
		return this.domain;
	}

	public String toString()
	{
		return String.format(Base64.toString(-54 - -38, ""), this.host, this.domain, this.appName, this.appInstanceName, this.streamName, this.queryStr, this.url);
	}
}
