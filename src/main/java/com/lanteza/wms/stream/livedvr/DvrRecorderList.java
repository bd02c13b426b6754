/*
 * Holds DVR recorder definitions keyed by name in a hash map, with lookup and presence checks by
 * name.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	/**
	 * Returns the map itself rather than a copy, so callers add and remove definitions through it.
	 */
	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	/**
	 * Gives null for an unknown name, and also for a null name, since it uses a hash map.
	 */
	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
