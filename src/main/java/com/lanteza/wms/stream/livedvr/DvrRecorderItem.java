/*
 * Holds the configuration of one DVR recorder: a name, a description, the name of the class to
 * create for it, and a property set. The recorder factory reads the name and the class, and the
 * recorder base copies the properties into its own settings.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so callers can read it before setProperties is ever called.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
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
	
	/**
	 * Builds a one-line display string from the name, description, base class and properties,
	 * joining each key to its value and separating the pairs with single spaces.
	 */
	public String toString()
	{
		String dspStr = ""+Base64.toString(-11-9,"")+this.name;
		dspStr += JSON.regionMatches("",98+110)+this.description;
		dspStr += Base64.toString(21+29,"")+this.baseClass;
		dspStr += JSON.regionMatches("",40+91);
		String s = "";
		for(String k : (Set<String>)this.properties.keySet())
		{
			if (s.length()>0)
				s+=" ";
			s+=k+""+this.properties.get(k);
		}
		dspStr += s;
		dspStr += JSON.regionMatches("",9*53);
		return dspStr;
	}

}
