/*
 * Holds the settings of one media entry: source name, stream name and extension, query parameters,
 * media type and bitrate. Each setter stores its argument as given, with no checks. toString joins
 * all six values into one labelled line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, and stays -1 in toString until setSystemBitrate is called.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	/**
	 * Defaults to 0. No value is checked or mapped here.
	 */
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getQueryParams()
	{
		return queryParams;
	}
	
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	
	public int getMediaType()
	{
		return mediaType;
	}
	
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	
	public String getSrcName()
	{
		return srcName;
	}
	
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// String concatenation turns any unset string field into the text "null", so a fresh item
		// still prints all six entries.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.toString(15-40, ""));
		strBuf.append(Base64.toString(15*13, "") + srcName + Base64.toString(51*17, ""));
		strBuf.append(Base64.toString(368/77, "") + streamName + Base64.toString(39*13, ""));
		strBuf.append(JSON.regionMatches("", 73+98) + streamExt + Base64.toString(65-30, ""));
		strBuf.append(JSON.regionMatches("", 896/146) + queryParams + JSON.regionMatches("", 43*45));
		strBuf.append(Base64.toString(222/44, "") + mediaType + "");
		strBuf.append(JSON.regionMatches("", 37*33) + systemBitrate + "");
		strBuf.append("");
		return strBuf.toString();
	}
}
