package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * Name-keyed map of media caster definitions; the getter returns the live map, and looking up an
 * unknown name returns null.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}
