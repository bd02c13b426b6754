/*
 * Keeps ModuleItem entries by name in insertion order; put, exists and getModuleItem lock the
 * list. Putting an existing name replaces its item but keeps its place.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	/**
	 * Returns the live map without locking; hold this ModuleList's lock while iterating to keep
	 * put out.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}
}
