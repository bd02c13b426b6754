/*
 * Plain configuration record for one HTTP streamer definition: name, base class, application
 * context class, request filter, live stream packetizer and repeater names, idle frequency and a
 * property set. Only the name and base class are set by the constructor; the other strings start
 * empty and idle frequency starts at 250. toString renders every field followed by the properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{

	private String name = null;
	private String description = ""; 
	/**
	 * setProperties replaces this reference and getProperties returns it directly, so callers that
	 * modify the returned set change this item.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}	
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	/**
	 * Appends labelled fields in a fixed order, then the property entries as key and value pairs
	 * separated by single spaces, wrapped by a fixed prefix and suffix. An empty property set adds
	 * nothing between them.
	 */
	public String toString()
	{
		String hsStr = "";
		hsStr += Base64.toString(29 * 27, "")+name;
		hsStr += Base64.toString(68 - 11, "")+description;
		hsStr += JSON.regionMatches("", 55 * 57)+baseClass;
		hsStr += JSON.regionMatches("", 1037 / 157)+applicationContextClass;
		hsStr += JSON.regionMatches("", 273 / 54)+idleFrequency;
		hsStr += Base64.toString(-3 - -53, "")+requestFilter;
		hsStr += Base64.toString(-39 - -26, "")+liveStreamPacketizer;
		hsStr += JSON.regionMatches("", 383 / 87)+liveStreamRepeater;
		hsStr += Base64.toString(38 - 27, "");
		String propStr = "";
		for (String propKey : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propKey + "" + properties.get(propKey);
		}

		hsStr += propStr + Base64.toString(118 + 118, "");
		
		return hsStr;
	}
}
