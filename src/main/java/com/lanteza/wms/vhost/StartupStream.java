/*
 * Mutable record of an application name, a media caster type and a stream name, with plain getters
 * and setters that accept any value, null included. streamName starts empty, and the other two
 * take defaults computed once for each new instance.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
	private String applicationName 	= JSON.regionMatches("",80 - 45);
	private String mediaCasterType 	= Base64.toString(-63 - -44, "");
	private String streamName 		= "";
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	
}
