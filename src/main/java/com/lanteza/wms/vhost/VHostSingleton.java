package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = new HashMap();
	private static List vhostListeners = new ArrayList();
	private static IServer server = null;
	
	public static IVHost getInstance(String name)
	{
		return VHostSingleton.getInstance(name, false);
	}

    public static IVHost getInstance(String name, boolean autoCreate)
    {
    	if (vhosts.get(name) == null)
    	{
    		if (autoCreate)
    		{
    	    	VHost vhost = new VHost(name);
            	vhosts.put(name, vhost);
            	if (server != null)
            		((Server)server).onNewVHost(vhost);
            	
            	notifyVHostCreate(vhost);
    		}
    	}
        return (IVHost)vhosts.get(name);
    }
    
    public static void init(String name, String propFilePath)
    {
    	IVHost vhost = (IVHost)vhosts.get(name); 
    	if (vhost != null)
    	{
    		vhost.init(propFilePath);
    		WMSLoggerFactory.initContextLogging(vhost);
    		WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.toString(23 * 5, ""), "vhost-start", 200, name);
    		notifyVHostInit(vhost);
    	}
    }

	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}

	public static void shutdown(String name)
	{
		IVHost vhost = (IVHost)vhosts.get(name);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.regionMatches("", 26 - -25), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.toString(23 - 37, ""), "vhost-stop", 200, name);
		
		notifyVHostShutdownStart(vhost);
		
		if (vhost != null)
			vhost.shutdown();
		
		vhosts.remove(name);
		
		notifyVHostShutdownComplete(vhost);
	}
    
    public static List getVHostNames()
    {
    	return new ArrayList(vhosts.keySet());
    }
    
	public static void remove(String name) 
	{
		vhosts.remove(name);
	}
	
	/**
	 * @param listener a class implementing the IVHostNotify interface.
	 */
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}	

	/**
	 * 
	 * @param listener a class implementing the IVHostNotify interface.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}
	
	/**
	 * calls onVHostClientConnect method in all registered IVHostNotify instances.
	 * @param vhost vhost to pass to the notify methods
	 */	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function,  AMFDataList params)
	{
		ArrayList notifyListeners = null;
		synchronized (vhostListeners)
		{
			notifyListeners = new ArrayList(vhostListeners);
		}
		for (Iterator<?> iter = notifyListeners.iterator(); iter.hasNext();)
		{
			((IVHostNotify) iter.next()).onVHostClientConnect(vhost, client, function, params);
		}
	}

	/**
	 * calls onVHostCreate method in all registered IVHostNotify instances.
	 * @param vhost vhost to pass to the notify methods
	 */
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList notifyListeners = null;
		synchronized (vhostListeners)
		{
			notifyListeners = new ArrayList(vhostListeners);
		}
		for (Iterator<?> iter = notifyListeners.iterator(); iter.hasNext();)
		{
			((IVHostNotify) iter.next()).onVHostCreate(vhost);
		}
	}
	
	/**
	 * calls onVHostInit method in all registered IVHostNotify instances.
	 * @param vhost vhost to pass to the notify methods
	 */
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList notifyListeners = null;
		synchronized (vhostListeners)
		{
			notifyListeners = new ArrayList(vhostListeners);
		}
		for (Iterator<?> iter = notifyListeners.iterator(); iter.hasNext();)
		{
			((IVHostNotify) iter.next()).onVHostInit(vhost);
		}
	}


	/**
	 * calls onVHostShutdownStart method in all registered IVHostNotify instances.
	 * @param vhost vhost to pass to the notify methods
	 */
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList notifyListeners = null;
		synchronized (vhostListeners)
		{
			notifyListeners = new ArrayList(vhostListeners);
		}
		for (Iterator<?> iter = notifyListeners.iterator(); iter.hasNext();)
		{
			((IVHostNotify) iter.next()).onVHostShutdownStart(vhost);
		}
	}


	/**
	 * calls onVHostShutdownComplete method in all registered IVHostNotify instances.
	 * @param vhost vhost to pass to the notify methods
	 */	public static void notifyVHostShutdownComplete(IVHost vhost)
		{
			ArrayList notifyListeners = null;
			synchronized (vhostListeners)
			{
				notifyListeners = new ArrayList(vhostListeners);
			}
			for (Iterator<?> iter = notifyListeners.iterator(); iter.hasNext();)
			{
				((IVHostNotify) iter.next()).onVHostShutdownComplete(vhost);
			}
		}



}
