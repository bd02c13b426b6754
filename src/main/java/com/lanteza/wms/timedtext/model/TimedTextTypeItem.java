/*
 * Pairs a name with a property set. setProperty, clearProperty and getProperty pass straight
 * through to that set, and getProperties returns the set itself for direct edits.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextTypeItem> selfClass = TimedTextTypeItem.class;

	private String name = null;
	/**
	 * Allocated with the item and never reassigned, so a reference taken from getProperties stays
	 * current.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Pattern and first argument both come from JSON.regionMatches, followed by the name.
	 */
	@Override
	public String toString()
	{
		return String.format(
				JSON.regionMatches("", 61 * 49),
				JSON.regionMatches("", 16 - -54), 
				name
			);
	}

}
