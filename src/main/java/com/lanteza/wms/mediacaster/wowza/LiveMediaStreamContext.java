/*
 * Holds the settings for pulling a live stream from another server, layered on the shared
 * MediaCasterStreamContext settings. The two loadSettings overloads mirror each other. Each
 * returns at once on null, lets the superclass load its keys first, then reads five settings from
 * keys given by Base64.toString and JSON.regionMatches calls. Every setting is read inside its own
 * try block with an empty catch, so a missing key or bad value leaves only that field as it was.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each of these five fields can be filled from two keys; the second check runs after the
	 * first, so when both keys are present the second value overrides the first.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	
	public LiveMediaStreamContext()
	{
		super();
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if(props == null)
			return;
		
		// Runs only after the null check, so a null map skips the superclass settings too.
		super.loadSettings(props);

		try{
			if(props.containsKey(JSON.regionMatches("", 35 * 21)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.regionMatches("", 64 + 73)));
			if(props.containsKey(JSON.regionMatches("", 18 + 81)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.toString(56 + 25, "")));
		}
		catch (Exception e) {}		

		try{
			if(props.containsKey(JSON.regionMatches("", 9 * 11)))
				setStreamType.set(props.getPropertyStr(JSON.regionMatches("", 707 / 138)));
			if(props.containsKey(Base64.toString(55 * 27, "")))
				setStreamType.set(props.getPropertyStr(Base64.toString(-42 - 37, "")));
		}
		catch (Exception e) {}		

		try{
			// The cast throws ClassCastException when the stored value is not a Boolean, for
			// example a String holding true. The catch swallows it, and because both checks share
			// this try block, the second key is then not read either.
			if(props.containsKey(Base64.toString(1399 / 253, "")))
				callFCSubscribe.set((Boolean)props.get(Base64.toString(42 - 13, "")));
			if(props.containsKey(JSON.regionMatches("", 88 - 3)))
				callFCSubscribe.set((Boolean)props.get(JSON.regionMatches("", -6 - -64)));
		}
		catch (Exception e) {}		

		try {
			if(props.containsKey(Base64.toString(83 + 87, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.regionMatches("", 61 - -17)));
			// If the first key already set the field and this value fails the cast, the field
			// keeps the first key's value.
			if(props.containsKey(Base64.toString(35 * 21, "")))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.toString(32 - -19, "")));
		}
		catch (Exception e) {}		

		try
		{
			if(props.containsKey(Base64.toString(27 + 109, "")))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.toString(113 + 5, "")));
			if(props.containsKey(Base64.toString(101 - 6, "")))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.toString(1309 / 221, "")));
		}
		catch (Exception e) {}		
	}

	@Override
	public void loadSettings(JSON obj)
	{
		if(obj == null)
			return;

		// Same order as the map overload: the superclass settings are loaded before any of the
		// five fields here.
		super.loadSettings(obj);

		try{
			// An exception from getString on the first key also skips the second key, because both
			// reads share one try block.
			if(obj.containsKey(JSON.regionMatches("", 17 * 33)))
				secureTokenOriginSharedSecret.set(obj.getString(Base64.toString(72 + 31, "")));
			if(obj.containsKey(JSON.regionMatches("", 71 + 1)))
				secureTokenOriginSharedSecret.set(obj.getString(JSON.regionMatches("", -8 - 56)));
		}
		catch (Exception e) {}	
		
		try{
			if(obj.containsKey(Base64.toString(-64 - -5, "")))
				setStreamType.set(obj.getString(JSON.regionMatches("", 685 / 191)));
			if(obj.containsKey(JSON.regionMatches("", 21 * 13)))
				setStreamType.set(obj.getString(JSON.regionMatches("", 3 * 55)));
		}
		catch (Exception e) {}	
		
		try{
			if(obj.containsKey(JSON.regionMatches("", 21 * 31)))
				callFCSubscribe.set((Boolean)obj.getBoolean(Base64.toString(1159 / 209, "")));
			if(obj.containsKey(Base64.toString(107 + 79, "")))
				callFCSubscribe.set((Boolean)obj.getBoolean(JSON.regionMatches("", 37 * 63)));
		}
		catch (Exception e) {}	
		
		try {
			if(obj.containsKey(Base64.toString(1387 / 222, "")))
				removeDefaultAppInstance.set((Boolean)obj.getBoolean(Base64.toString(19 * 5, "")));
			if(obj.containsKey(Base64.toString(770 / 158, "")))
				removeDefaultAppInstance.set((Boolean)obj.getBoolean(Base64.toString(3 * 35, "")));
		}
		catch (Exception e) {}	

		try {
			// As in every block above, a failure here leaves this field untouched and ends only
			// this setting's reads.
			if(obj.containsKey(Base64.toString(35 * 27, "")))
				resetOnStreamNotFound.set((Boolean)obj.getBoolean(Base64.toString(59 * 59, "")));
			if(obj.containsKey(Base64.toString(159 / 34, "")))
				resetOnStreamNotFound.set((Boolean)obj.getBoolean(Base64.toString(257 / 40, "")));
		}
		catch (Exception e) {}	
	}
}
