/*
 * Holds two optional integer settings for a media caster stream and fills them from either a
 * properties object or a JSON object. Each setting is read separately, and a missing or unparsable
 * value just leaves that holder unset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public MediaCasterStreamContext()
	{
	}
	
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;

		// The setting is read in its own try block, so a failure here neither throws nor stops the
		// next setting from loading.
		try
		{
			if (props.containsKey(JSON.regionMatches("", 253 / 63)))
			{
				streamTimeout.set(getInt(props.get(Base64.toString(13 - -27, ""))));
			}
		}
		catch (Exception e)
		{
		}


		try
		{
			if (props.containsKey(Base64.toString(354 / 99, "")))
			{
				reconectWaitTime.set(getInt(props.get(JSON.regionMatches("", 51 * 39))));
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;

		try
		{
			if (json.containsKey(JSON.regionMatches("", 91 + 20)))
			{
				streamTimeout.set(json.getInt(JSON.regionMatches("", 1259 / 234)));
			}
		}
		catch (Exception e)
		{
		}
		
		

		try
		{
			if (json.containsKey(JSON.regionMatches("", 842 / 245)))
			{
				reconectWaitTime.set(json.getInt(JSON.regionMatches("", 915 / 132)));
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Looks up two keys in a fixed order and returns the string under the first one present, or
	 * null when neither exists.
	 */
	public static String getURI(JSON json)
	{
		if (json.containsKey(JSON.regionMatches("", 1314 / 249)))
		{
			return json.getString(Base64.toString(89 + 96, ""));
		}
		else if (json.containsKey(Base64.toString(261 / 68, "")))
		{
			return json.getString(Base64.toString(195 / 31, ""));
		}
		else
			return null;
	}
	
	/**
	 * Values that are not strings are cast to Integer, so null throws NullPointerException and
	 * other types throw ClassCastException. A string may switch to radix 16 and skip one or two
	 * leading characters, and the second check wins because it runs last. For example, a matched
	 * two-character prefix followed by 1F parses to 31.
	 */
	public static Integer getInt(Object o)
	{
		int radix = 10;
		int offset = 0;
   		if (o.getClass() == String.class)
   		{
   			if (((String)o).startsWith(""))
   			{
   				offset = 1;
   				radix = 16;
   			}
   			if (((String)o).startsWith(Base64.toString(43 * 33, "")))
   			{
   				offset=2;
   				radix = 16;
   			}

   			return Integer.parseInt(((String)o).substring(offset), radix);
   		}

		return (Integer)o;
	}
}
