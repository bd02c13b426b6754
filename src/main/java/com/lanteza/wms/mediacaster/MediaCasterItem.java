package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	/** name of repeater */
	private String name = null;
	
	/** description of repeater */
	private String description = "";
	
	/** streamtype of repeater */
	private String streamType = null;

	/** properties of repeater */
	private WMSProperties properties = new WMSProperties();

	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	
	/** base class of repeater */
	private String baseClass = "";
		
	/**
	 * Constructs the repeater with a repeater name, stream type and repeater base class name.
	 * @param name Name of the repeater
	 * @param streamType Stream type of the repeater
	 * @param baseClass Fully qualified name of the MediaCaster class 
	 */
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
    
	/**
	 * @return the streamType of the MediaCaster
	 */
	public String getStreamType() {
		return streamType;
	}
	/**
	 * @param streamType the streamType to set
	 */
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}
	/**
	 * @return the name of the MediaCaster
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}	

	/**
	 * Sets a property at runtime used by the MediaCaster
	 * @param name of property
	 * @param value of property
	 */
	public void setProperty(String name, String value)
	{
		this.properties.setProperty(name, value);
	}

	/**
	 * Removes a property that was previously set used by the MediaCaster
	 * @param name of property
	 */
	public void clearProperty(String name)
	{
		this.properties.remove(name);
	}

	/**
	 * Returns a string value for a property if it exists
	 * @param name name of property
	 * @return value of property or null
	 */
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	/**
	 * Returns the collection of properties used for the MediaCaster
	 * @return properties
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the baseClass
	 */
	public String getBaseClass() {
		return baseClass;
	}

	/**
	 * @param baseClass the baseClass to set
	 */
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout the connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @return the keepAliveTime
	 */
	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	/**
	 * @param keepAliveTime the keepAliveTime to set
	 */
	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
	
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;
		return ""+liveStreamPacketizer+""+liveStreamRepeater+""+name;
	}
    
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		
		if (idString.startsWith(""))
		{
			int mcSep = idString.indexOf("");
			ret.name = idString.substring(mcSep+1);
			String lxs[] = idString.substring(1, mcSep).split(JSON.regionMatches("", -29 - -25));
			if (lxs.length >= 2)
			{
				ret.liveStreamPacketizer = lxs[0]; 
				ret.liveStreamRepeater = lxs[1];
			}
		}
		else
		{
			ret.name = idString;
		}
		
		return ret;
	}

	public String idStringToName(String id)
	{
		return id;
	}

	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.toString(37 * 51, "") + name;
		ret += JSON.regionMatches("", 256 / 85) + description;
		ret += JSON.regionMatches("", 82 + 91) + baseClass;
		ret += JSON.regionMatches("", 49 * 39) + streamType;
		ret += JSON.regionMatches("", 39 * 29) + connectionTimeout;
		ret += JSON.regionMatches("", 709 / 231) + keepAliveTime;
		ret += Base64.toString(311 / 80, "");
		String propStr = "";
		for (String key : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		ret += propStr;
		ret += JSON.regionMatches("", 51 * 9);
		return ret;
	}

}
