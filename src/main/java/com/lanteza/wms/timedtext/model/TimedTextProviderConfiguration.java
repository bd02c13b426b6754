/*
 * Keeps three name-keyed registries of definitions: VOD timed-text providers, timed-text types and
 * output types. Each registry has four accessors: the live map, a copied list of names, a lookup
 * that yields null for an unknown name, and a containment check. Nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration 
{
	private Map<String, VODTimedTextProviderItem> vodProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> outputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();

	/**
	 * Returns the map itself, not a copy, so callers register or remove definitions by changing
	 * it.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}
	
	public List<String> getTimedTextTypeNames()
	{
		// Returns a new list on each call, so callers may change it freely; its order follows
		// HashMap iteration and is not fixed.
		return new ArrayList<String>(timedTextTypeDefs.keySet());
	}
	
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}
	
	/**
	 * Unlike a null result from the lookup, this tells an absent name apart from a name mapped to
	 * null.
	 */
	public boolean containsTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.containsKey(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return outputTypeDefs;
	}
	
	public List<String> getTimedTextOutputTypeNames()
	{
		return new ArrayList<String>(outputTypeDefs.keySet());
	}
	
	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return outputTypeDefs.get(name);
	}
	
	public boolean containsTimedTextOutputTypeDef(String name)
	{
		return outputTypeDefs.containsKey(name);
	}
	
	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodProviderDefs;
	}
	
	public List<String> getVODTimedTextProviderNames()
	{
		return new ArrayList<String>(vodProviderDefs.keySet());
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodProviderDefs.get(name);
	}
	
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodProviderDefs.containsKey(name);
	}
}
