/*
 * Parses a stream request, given either as a full URL or as a bare path, into application name,
 * application instance name, stream name, query string, host, domain, bitrate and a chunk-list
 * flag. Each constructor sets default application names and then calls decode, which sends URLs
 * through decodeURL (URI parsing, host and port) and other input through decodeNonURL; both end in
 * decodePath, which fills the name fields from the path segments. The results are then read
 * through plain getters and setters, of which only the query-string pair is synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	/**
	 * Set together with bitrateStr from the file name; if parsing fails, both go back to 0 and
	 * null.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	
	/**
	 * The default application names are assigned before decoding, so any segment missing from the
	 * path leaves its default in place.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = JSON.regionMatches("", 15 - -59);
		appInstanceName = Base64.toString(1035 / 224, "");
		this.url = url;
		decode(false);
	}
	
	/**
	 * Before decoding, a marker substring is stripped from the input when one marker is absent and
	 * another is present.
	 */
	public CupertinoStreamingURL(String url, boolean isPath)
	{
		appName = Base64.toString(50 + 111, "");
		appInstanceName = Base64.toString(-45 - 45, "");
		if (url.indexOf(Base64.toString(54 + 53, "")) < 0 && url.indexOf(Base64.toString(-3 - 2, "")) >= 0)
			url = url.replace(Base64.toString(47 * 51, ""), "");
		
		this.url = url;
		decode(isPath);
	}
	
	/**
	 * The choice rests only on whether a marker substring occurs in url.
	 */
	public void decode(boolean isPath)
	{
		if (url.indexOf(Base64.toString(607 / 169, "")) >= 0)
			decodeURL(isPath);
		else
			decodeNonURL(isPath);
	}

	public void decodeNonURL(boolean isPath)
	{
		String urlName = url;

		// drop the leading prefix character
		if (urlName.startsWith(""))
			urlName = urlName.substring(1);
		
		decodePath(urlName, isPath);
	}
	
	/**
	 * The query is split off at the first separator, and the rest is split into segments with
	 * blank ones dropped.
	 */
	public void decodePath(String urlName, boolean isPath)
	{
		if (urlName == null)
			return;
	
		int pos = urlName.indexOf("");
		if (pos >= 0)
		{
			queryStr = urlName.substring(pos + 1);
			urlName = urlName.substring(0, pos);
		}
		
		String parts[] = urlName.split("");
		
		List<String> pList = new ArrayList<String>();
		for(int i=0; i<parts.length; i++)
		{
			String s = parts[i].trim();
			if( s.length() != 0 )
				pList.add(s);
		}
		
		String fileName = null;
		int numElemets = pList.size();
		// With isPath, the last segment is taken as the file name and is not counted toward the
		// names, so segments a/b/c/d give app a, instance b and stream c, while without isPath the
		// stream is c and d joined.
		if (isPath && numElemets > 0)
		{
			fileName = pList.get(numElemets-1);
			numElemets--;
		}
		
		// look for the application name
		if (numElemets == 1)
		{
			// With a single segment, only the stream name is set, and both application names keep
			// their defaults.
			streamName = pList.get(0);
		}
		else if (numElemets == 2)
		{
			appName = pList.get(0);
			streamName = pList.get(1);
		}
		// namespace and application name
		else if (numElemets > 2)
		{
			appName = pList.get(0);
			appInstanceName = pList.get(1);
			
			streamName = "";
			for(int i=2; i<numElemets; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pList.get(i);
			}
		}
		
		if (fileName != null)
		{
			chunkList = fileName.toLowerCase().startsWith(JSON.regionMatches("", 674 / 170));
			
			fileName = fileName.replace("", "");
			fileName = fileName.replace("", "");
			int nameSep = fileName.indexOf(Base64.toString(1383 / 205, ""));
			if (nameSep >= 0)
			{
				// The bitrate text starts two characters past the marker and is cut at the next
				// separator.
				String bitrateStr = fileName.substring(nameSep+2);
				pos = bitrateStr.indexOf("");
				if (pos >= 0)
					bitrateStr = bitrateStr.substring(0, pos);
				if (bitrateStr.length() > 0)
				{
					try
					{
						bitrate = Long.parseLong(bitrateStr);
						// Re-rendering from the parsed long normalizes the text, so "0800" is
						// stored as "800".
						this.bitrateStr = bitrate+"";
					}
					catch(Exception e)
					{
						bitrate = 0;
						this.bitrateStr = null;
					}
				}
			}		
		}
	}
	
	public void decodeURL(boolean isPath)
	{
		URI uri = null;
		try
		{
			// If the URI is malformed, a warning is logged and the method returns, leaving every
			// field unchanged.
			uri = new URI(url);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.toString(776 / 184, "")+url+JSON.regionMatches("", 87 - 42)+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort gives -1 when no port is written, so domain carries a port only when the URL
		// names one explicitly.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		streamName = "";
		// The names are reset to their defaults before decodePath, so segments absent from the
		// path do not keep earlier values.
		appName = Base64.toString(69 + 112, "");
		appInstanceName = JSON.regionMatches("", -30 - 20);
		
		decodePath(uri.getPath(), isPath);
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
		// The id joins the application, the instance and the stream, so two URLs that decode to
		// the same names share the same id.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the chunkList
	 */
	public boolean isChunkList()
	{
		return chunkList;
	}

	/**
	 * @param chunkList the chunkList to set
	 */
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
}
