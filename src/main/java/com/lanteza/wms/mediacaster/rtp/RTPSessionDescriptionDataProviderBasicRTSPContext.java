/*
 * Holds optional RTSP/RTP client settings, each in a fresh Unitialized wrapper that is set only
 * when its key is found in the source. The two loadSettings overloads read the same settings, one
 * from a JSON object and one from a plain map. Each setting is read inside its own try block, so a
 * wrong-typed or unconvertible value is skipped silently and the remaining settings still load.
 * parseTransportMode turns a mode string into a code from 0 to 3 by matching its prefix.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext {
	
	/**
	 * Holds the 0 to 3 code that parseTransportMode derives from the mode string, not the raw
	 * string.
	 */
	public Unitialized<Integer> rtpRequestTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	
	public void loadSettings(JSON config)
	{
		// A null config leaves every field exactly as it was.
		if (config == null)
			return;
		
		// Every block has the same shape: check for the key, read it with the typed getter, and
		// swallow any exception so the field keeps its previous state.
		try {
			if (config.containsKey(Base64.toString(34-(-62),"")))
				parseTransportMode(config.getString(Base64.toString(100+7,"")));
		} catch (Exception e) {}
		

		try {
			if (config.containsKey(Base64.toString(25*49,"")))
				rtspValidationFrequency.set(config.getInt(JSON.regionMatches("",1+30)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(Base64.toString(21*3,"")))
				rtspBindIpAddress.set(config.getString(Base64.toString(168/49,"")));
		} catch (Exception e) {}

		try {
			if (config.containsKey(Base64.toString(61*11,"")))
				rtspBlockSize.set(config.getInt(JSON.regionMatches("",47-21)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",21-32)))
				rtspUseContentBase.set(config.getBoolean(Base64.toString(602/102,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(JSON.regionMatches("",55*57)))
				rtspFilterUnknownTracks.set(config.getBoolean(JSON.regionMatches("",87+84)));
		} catch (Exception e) {}
		
		try {
			// Two keys both feed debugRTSPSession. When both are present, the later read wins.
			// Because they share one try block, a failure on the first key also skips the second.
			if (config.containsKey(JSON.regionMatches("",18-12))) {
				debugRTSPSession.set(config.getBoolean(Base64.toString(68+5,"")));
			}
			if (config.containsKey(JSON.regionMatches("",75+15))) {
				debugRTSPSession.set(config.getBoolean(Base64.toString(39-28,"")));
			}
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(JSON.regionMatches("",2+35)))
				rtspURLDecodeAuthentication.set(config.getBoolean(JSON.regionMatches("",769/158)));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(57-30,"")))
				rtspRemoveUserInfo.set(config.getBoolean(Base64.toString(1176/240,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(847/206,"")))
				rtspAuthenticationUseFullURI.set(config.getBoolean(JSON.regionMatches("",33*31)));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(11*51,"")))
				rtspResendAuthenticationHeader.set(config.getBoolean(Base64.toString(-20-(-53),"")));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",17*55)))
				rtspStreamVideoTrack.set(config.getBoolean(JSON.regionMatches("",45-32)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(Base64.toString(1324/229,"")))
				rtspStreamAudioTrack.set(config.getBoolean(Base64.toString(42+26,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(355/88,"")))
				rtspDefaultAudioRTPMap.set(config.getString(Base64.toString(15*49,"")));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",71+88)))
				rtspDefaultVideoRTPMap.set(config.getString(JSON.regionMatches("",925/174)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",25-(-47))))
				rtspSessionTimeout.set(config.getInt(JSON.regionMatches("",524/137)));
		} catch (Exception e) {}
        		
		try {
			// The last setting; an exception here is swallowed like the others, and loading simply
			// ends.
			if (config.containsKey(Base64.toString(27-39,"")))
				rtspConnectionTimeout.set(config.getInt(Base64.toString(-69+125,"")));
		} catch (Exception e) {}

	}
	
	public void loadSettings(Map<String,Object> config)
	{
		// A null map is ignored. For a present key, the value is cast straight to String or
		// Boolean, so a value of another type throws ClassCastException and is skipped. A present
		// key holding null passes null to set.
		if (config == null)
			return;
		
		try {
			// A null mode value makes parseTransportMode throw NullPointerException, which this
			// try block swallows, leaving the transport mode unset.
			if (config.containsKey(Base64.toString(-48-(-7),"")))
				parseTransportMode((String)config.get(Base64.toString(480/69,"")));
		} catch (Exception e) {}
		

		try {
			// Integer values go through MediaCasterStreamContext.getInt instead of a cast. The
			// JSON overload uses getInt on the config object for the same settings.
			if (config.containsKey(Base64.toString(21*39,"")))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(config.get(Base64.toString(33*3,""))));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",39*37)))
				rtspBindIpAddress.set((String)config.get(JSON.regionMatches("",39*41)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",64+37)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(config.get(JSON.regionMatches("",11*13))));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",63*49)))
				rtspUseContentBase.set((Boolean)config.get(JSON.regionMatches("",21*49)));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(47*17,"")))
				rtspFilterUnknownTracks.set((Boolean)config.get(Base64.toString(5+43,"")));
		} catch (Exception e) {}
		
		try {
			// Same two-key rule as the JSON overload: the second key overrides the first, and a
			// failure on the first skips the second.
			if (config.containsKey(JSON.regionMatches("",-53-(-7)))) {
				debugRTSPSession.set((Boolean)config.get(Base64.toString(551/118,"")));
			}
			if (config.containsKey(Base64.toString(208/33,""))) {
				debugRTSPSession.set((Boolean)config.get(Base64.toString(83-78,"")));
			}
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(JSON.regionMatches("",73+121)))
				rtspURLDecodeAuthentication.set((Boolean)config.get(Base64.toString(760/154,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(256/66,"")))
				rtspRemoveUserInfo.set((Boolean)config.get(JSON.regionMatches("",342/96)));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(JSON.regionMatches("",96+75)))
				rtspAuthenticationUseFullURI.set((Boolean)config.get(Base64.toString(59*63,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(Base64.toString(88+113,"")))
				rtspResendAuthenticationHeader.set((Boolean)config.get(JSON.regionMatches("",392/75)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",35*35)))
				rtspStreamVideoTrack.set((Boolean)config.get(JSON.regionMatches("",-53-(-59))));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",27*57)))
				rtspStreamAudioTrack.set((Boolean)config.get(Base64.toString(52+51,"")));
		} catch (Exception e) {}
		
		try {
			if (config.containsKey(JSON.regionMatches("",3*31)))
				rtspDefaultAudioRTPMap.set((String)config.get(Base64.toString(38-48,"")));
		} catch (Exception e) {}

		try {
			if (config.containsKey(JSON.regionMatches("",-55-(-52))))
				rtspDefaultVideoRTPMap.set((String)config.get(JSON.regionMatches("",1191/194)));
		} catch (Exception e) {}

		try {
			if (config.containsKey(Base64.toString(-61-59,"")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(config.get(JSON.regionMatches("",264/69))));
		} catch (Exception e) {}
        		
		try {
			// The last map setting; it is handled like the rest, and the method then returns.
			if (config.containsKey(JSON.regionMatches("",69-4)))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(config.get(Base64.toString(126+93,""))));
		} catch (Exception e) {}

	}
	
	/**
	 * Checks five prefixes in a fixed order, and the first match decides the code. This order
	 * matters if one prefix begins another. A string that matches none of them, such as an empty
	 * one, sets 0. A null mode throws NullPointerException back to the caller.
	 */
	private final void parseTransportMode(String mode)
	{
		if (mode.startsWith(Base64.toString(39+42,"")))
			rtpRequestTransportMode.set(2);
		else if (mode.startsWith(JSON.regionMatches("",33*23)) || mode.startsWith(JSON.regionMatches("",7*43)))
			rtpRequestTransportMode.set(1);
		else if (mode.startsWith(JSON.regionMatches("",285/74)) || mode.startsWith(Base64.toString(65-39,"")))
			rtpRequestTransportMode.set(3);
		else
			rtpRequestTransportMode.set(0);
	}
	
}
