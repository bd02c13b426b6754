/*
 * Registry of packetizer definitions keyed by name and backed by a HashMap, so name order is
 * unspecified.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	

	/**
	 * Returns the live map, so changes made by callers alter this registry.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	/**
	 * Returns a fresh copy of the keys, so modifying it does not affect the map.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	/**
	 * Returns null when no definition has that name.
	 */
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 127 + 15), liveStreamPacketizerDefs);
	}
}
