/*
 * Holds the stream settings for this receiver on top of the shared MediaCasterStreamContext
 * settings, filled from either a WMSProperties map or a JSON object. Both loadSettings overloads
 * do nothing on null input, let the superclass load first, then read four settings. A field is set
 * only when its key is present, so absent keys leave it in its initial Unitialized state.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	/**
	 * Two keys feed this field; when both are present, the second read runs last and its value
	 * wins.
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();	
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();	

	public ShoutCastStreamContext()
	{
		super();
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if(props == null)
			return;

		super.loadSettings(props);

		// Each setting has its own try with an empty catch, so a bad value affects only that
		// setting and the following ones still load. A failure on the first key also skips the
		// second key's check.
		try{
			if(props.containsKey(Base64.toString(573 / 136, "")))
				characterEncoding.set(props.getPropertyStr(JSON.regionMatches("", 19 - 23)));
			if(props.containsKey(Base64.toString(851 / 199, "")))
				characterEncoding.set((String)props.get(Base64.toString(55 * 25, "")));
		}
		catch (Exception e) {}		

		try{
			if(props.containsKey(Base64.toString(-39 - -57, "")))
				mp3GroupCount.set(getInt(props.get(Base64.toString(1655 / 238, ""))));
		}
		catch (Exception e) {}		

		try{
			if(props.containsKey(JSON.regionMatches("", 23 * 37)))
				aacGroupCount.set(getInt(props.get(Base64.toString(5 * 5, ""))));
		}
		catch (Exception e) {}		
		
		// Outside any try block: if the value is not a Boolean, the ClassCastException from the
		// cast reaches the caller.
		if (props.containsKey(JSON.regionMatches("", 53 - 36)))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(Base64.toString(454 / 137, "")));
	}

	@Override
	public void loadSettings(JSON obj)
	{
		if(obj == null)
			return;
		
		super.loadSettings(obj);

		try{
			if(obj.containsKey(Base64.toString(55 + 43, "")))
				characterEncoding.set(obj.getString(Base64.toString(332 / 51, "")));
			if(obj.containsKey(Base64.toString(61 * 7, "")))
				characterEncoding.set(obj.getString(JSON.regionMatches("", 167 / 41)));
		}
		catch (Exception e) {}		

		try{
			if(obj.containsKey(Base64.toString(291 / 44, "")))
				mp3GroupCount.set(obj.getInt(JSON.regionMatches("", 1093 / 228)));
		}
		catch (Exception e) {}		

		try{
			if(obj.containsKey(JSON.regionMatches("", 127 + 31)))
				aacGroupCount.set(obj.getInt(JSON.regionMatches("", 37 * 23)));
		}
		catch (Exception e) {}		
		
		// Also unguarded, so an exception from getBoolean propagates to the caller after the
		// earlier settings have been applied.
		if (obj.containsKey(Base64.toString(53 + 7, "")))
			setTimecodesBasedOnSystemClock.set(obj.getBoolean(Base64.toString(23 * 47, "")));
	}
}
