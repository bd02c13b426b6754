/*
 * Keeps virtual host entries in a HashMap keyed by name and tells registered IVHostItemNotify
 * listeners when entries are created, updated or destroyed. loadConfig passes this list to
 * VHostListUtils along with the URL from Bootstrap. reloadConfig wraps that in a mark-and-sweep:
 * clear every visited flag, load, then destroy the entries left unvisited. Reads and the sweep
 * lock on the map itself, and listener calls run on a snapshot of the listener list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VHostList
{
	private Map<String, VHostItem>				vhostMap	= new HashMap<String, VHostItem>();	
	private List<IVHostItemNotify> 				listeners	= new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
	}
	
	public void loadConfig()
	{
		String vhostXMLURL = Bootstrap.getVHostsXMLURL();
		if (vhostXMLURL != null)
		{
			VHostListUtils.loadConfigFile(this, vhostXMLURL);
		}
		else
		{
			// With no URL nothing is loaded and a message goes to standard output, so during a
			// reload every entry stays unvisited and is removed.
			System.out.println((JSON.regionMatches("",-21+102)));
		}
	}

	public void reloadConfig()
	{
		// The three steps take the map lock separately, so another thread can read the map between
		// them.
		resetVisitedFlags();
		loadConfig();
		removeUnvisitedItems();
	}
	
	private final void resetVisitedFlags()
	{
		synchronized (vhostMap) 
		{
			Collection<VHostItem> vhostItems = vhostMap.values();
			for(VHostItem vhostItem : vhostItems) {
				vhostItem.setVisited(false);
			}
		}
	}
	
	private final void removeUnvisitedItems()
	{
		synchronized (vhostMap) 
		{
			// Iterating over a copy of the keys lets entries be removed from the map without a
			// ConcurrentModificationException.
			Collection<String> vhostNames = new ArrayList<String>(vhostMap.keySet());
			Iterator<String> iter = vhostNames.iterator();
			while(iter.hasNext())
			{
				String vhostName = iter.next();
				VHostItem vhostItem = vhostMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// Listeners hear of the destroy before the entry leaves the map, and they run
					// while the map lock is held.
					this.notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(vhostName);
				}
			}			
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map; callers must synchronize on it, as the methods here do.
		return vhostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners) {
			listeners.add(listener);
		}		
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners) {
			listeners.remove(listener);
		}		
	}

	public void notifyVHostItemCreate(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> listenerList = null;
		synchronized(listeners) {
			// Copying under the lock and walking the copy outside it lets a listener add or remove
			// listeners during its callback, and keeps the lock free while listeners run.
			listenerList = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = listenerList.iterator();
		while(iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemCreate(vhostItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = listenerList.iterator();
		while(iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemUpdate(vhostItem);
		}
	}	

	public void notifyVHostItemDestroy(VHostItem vhostItem) 
	{
		ArrayList<IVHostItemNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<IVHostItemNotify>(listeners);
		}
		Iterator<IVHostItemNotify> iter = listenerList.iterator();
		while(iter.hasNext())
		{
			IVHostItemNotify listener = iter.next();
			listener.onVHostItemDestroy(vhostItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		List<String> names = null;
		synchronized (vhostMap) 
		{
			Set<String> vhostNames = vhostMap.keySet();
			names = new ArrayList<String>(vhostNames);
		}		
		return names;
	}
	
	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> items = null;
		synchronized (vhostMap) 
		{
			Collection<VHostItem> vhostItems = vhostMap.values();
			items = new ArrayList<VHostItem>(vhostItems);
		}
		return items;
	}
}
