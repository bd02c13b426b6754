/*
 * Holds one packetizer definition: its name, description, class names for the packetizer and its
 * live repeater player and receiver, a repeater flag and a property set, all settable after
 * construction. LiveStreamPacketizerBase.init reads the repeater flag and copies the properties
 * from it. toString renders the fields followed by the properties.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass)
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
		// Stores the given reference, so later edits through the caller's object are seen here.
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

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}
	
	@Override
	public String toString()
	{
		// Builds labelled field text, then appends each property's key and value, with entry order
		// following the properties' key set.
		String s = "";
		s += JSON.regionMatches("", 47 * 27)+name;
		s += JSON.regionMatches("", 17 * 57)+description;
		s += Base64.toString(23 + 27, "")+baseClass;
		s += JSON.regionMatches("", 569 / 102)+repeater;
		s += Base64.toString(238 / 51, "")+liveRepeaterPlayerClass;
		s += Base64.toString(42 - -20, "")+liveRepeaterReceiverClass;
		s += Base64.toString(-32 - 45, "");
		String props = "";
		for(String key :(Set<String>)properties.keySet())
		{
			// The space is added only after the first entry, so no entry starts with one.
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		s+= props+JSON.regionMatches("", 944 / 150);
		return s;
	}
}
