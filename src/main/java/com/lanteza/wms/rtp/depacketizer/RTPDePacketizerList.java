/*
 * Registry of depacketizer items keyed by name, where every method takes this object's lock.
 * Iteration follows insertion order.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizers = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizers.containsKey(name);
	}

	/**
	 * Putting an existing name replaces its item but keeps its original place in the order, as
	 * LinkedHashMap does.
	 */
	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		dePacketizers.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizers.get(name);
	}

	/**
	 * Returns a copy, so callers may iterate it while others call put.
	 */
	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(dePacketizers.keySet());
	}
}
