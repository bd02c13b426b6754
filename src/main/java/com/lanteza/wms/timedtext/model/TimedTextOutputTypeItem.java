/*
 * Describes one timed-text output type by name, timed-text type and base interface, with extra
 * settings kept in a property bag. The bag is reached through setProperty, getProperty and
 * clearProperty, or directly via getProperties. No field is synchronized, and toString formats the
 * three descriptive fields.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem 
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextOutputTypeItem> loggerClass = TimedTextOutputTypeItem.class;
	
	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getTimedTextType() 
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType) 
	{
		this.timedTextType = timedTextType;
	}
	
	public String getBaseInterface()
	{
		return this.baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}

	public void setProperty(String key, String value) 
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key) 
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		// Returns the live property bag, so changes made through it are seen by getProperty and
		// the other property accessors.
		return properties;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", -61 - 7), JSON.regionMatches("", 9 * 51), name, timedTextType, baseInterface);
	}

}
