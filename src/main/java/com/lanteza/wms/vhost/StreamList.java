/*
 * Holds stream type definitions keyed by name. Lookups return null for unknown names, and
 * getStreamTypeNames returns a copy of the keys in the hash map's unspecified order.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
