/*
 * Keeps streamer definitions by name and remembers the order in which names were first added;
 * neither the map nor the list is synchronized.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public void putHTTPStreamerDef(HTTPStreamerItem httpStreamerItem)
	{
		// put returns null only for a new name, so a replaced definition keeps its first place and
		// no name is listed twice.
		if (httpStreamerDefs.put(httpStreamerItem.getName(), httpStreamerItem) == null)
			order.add(httpStreamerItem.getName());
	}

	public List<String> getOrder()
	{
		// Returns a copy, so callers cannot change the stored order.
		return new ArrayList<String>(order);
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
