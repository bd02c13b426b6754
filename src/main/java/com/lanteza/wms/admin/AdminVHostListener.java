/*
 * Root of the admin registration tree for virtual hosts. onVHostCreate attaches an idle-worker
 * listener to the new host. When enabled, onVHostInit registers the host, its watchdog thread, IO
 * scheduler, thread pools, IO performance counters, properties, connection counters and each
 * stream type definition with its properties; it then attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those names and detaches whichever of the three listeners it
 * finds. Three maps keyed by host, guarded by synchronized(this), hold the listeners between
 * creation and shutdown so the same instances can be removed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
Registers virtual hosts and their components as management beans and attaches the per-host admin listeners.
*/
public class AdminVHostListener implements IVHostNotify 
{
	/**
	Management Bean object name
	*/
	public static final String VHOST_OBJECTNAME 	            = "";
	public static final String VHOST_FILTERNAME 	            = "";
	
	private AdminAgent agent = null;
	/**
	 * Host to its AdminApplicationListener, filled in onVHostInit and emptied in
	 * onVHostShutdownComplete; the map is raw, so the cast on removal depends on only that type
	 * being stored.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Map applicationListeners = new HashMap();
	/**
	 * Host to its AdminAcceptorListener, with the same lifecycle as applicationListeners.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Map acceptorListeners = new HashMap();
	/**
	 * Host to its AdminVHostIdleWorkerListener, filled in onVHostCreate rather than onVHostInit.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		// Gates only the registry calls of this class; attaching and detaching listeners happens
		// whatever its value.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.toString(50 - -11, "").toLowerCase());
	}
	
	private final String buildName(IVHost vhost)
	{
		// Common prefix for every bean of this host; each component appends its own suffix, and
		// shutdown must rebuild exactly the same strings.
		return JSON.regionMatches("", 35 + 44) + vhost.getName();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onVHostCreate(IVHost vhost)    
	{
		try
		{
			// The idle-worker listener is attached even when registration here is disabled; that
			// listener checks its own flag.
			synchronized(this)
			{
				// IdleWorker
				AdminVHostIdleWorkerListener aivwl = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, aivwl);
				vhost.addIdleWorkerListener(aivwl);
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.toString(122 - 82, "") + e.toString());
        }
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				String name = buildName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, name + Base64.toString(25 * 21, ""), vhost.getClass().getName());
				
				// Casts to the VHost class, so another IVHost implementation throws
				// ClassCastException here; the outer catch logs it and skips the remaining
				// registrations and the listener attachment below.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), name + Base64.toString(603 / 150, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), name + JSON.regionMatches("", 5 * 47), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), name + JSON.regionMatches("", 7 * 45), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), name + JSON.regionMatches("", 5 * 43), vhost.getTransportThreadPool().getClass().getName());
				// The overall IO counter and the indexed counters 0, 1, 2, 4 and 3 are each
				// registered under their own suffix, six beans in all.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), name + JSON.regionMatches("", 74 - 6), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), name + JSON.regionMatches("", 205 / 55), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), name + Base64.toString(276 / 43, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), name + JSON.regionMatches("", 59 * 57), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), name + Base64.toString(127 + 28, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), name + JSON.regionMatches("", 3 * 29), vhost.getIoPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), name + Base64.toString(24 - -47, ""), vhost.getProperties().getClass().getName());
				// Connection counters follow the same pattern as the IO counters: the overall one
				// plus indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), name + JSON.regionMatches("", 51 * 7), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), name + JSON.regionMatches("", 319 / 51), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), name + Base64.toString(61 - -23, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), name + Base64.toString(791 / 171, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), name + Base64.toString(130 / 36, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), name + Base64.toString(35 * 25, ""), vhost.getConnectionCounter(3).getClass().getName());

	            // Stream types are optional, and a null list skips the loop. Each type yields two
	            // beans, its definition and its properties, named from the host prefix, the type
	            // name and a suffix.
	            StreamList streamList = vhost.getStreamTypes();
	            if (streamList != null)
	            {
			        List<String> nameList = streamList.getStreamTypeNames();
			        Iterator<String> i = nameList.iterator();
			        while(i.hasNext())
			        {
			        	String name2 = i.next();
						StreamItem si = streamList.getStreamDef(name2);
						Registry.getRegistry(null, null).registerComponent(si, name + JSON.regionMatches("", 429 / 131) + name2 + Base64.toString(-6 + 82, ""), si.getClass().getName());						
						Registry.getRegistry(null, null).registerComponent(si.getProperties(), name + JSON.regionMatches("", -6 - 62) + name2 + Base64.toString(39 * 13, ""), si.getProperties().getClass().getName());						
			        }
	            }
			}
			
			// Reached only if every registration above succeeded, because an earlier exception
			// jumps to the catch and leaves the host without application and acceptor listeners.
			synchronized(this)
			{
				// Application and acceptor listeners
				AdminApplicationListener aal = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, aal);
		        vhost.addApplicationListener(aal);
		        
				AdminAcceptorListener acl = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acl);
		        vhost.addAcceptorListener(acl);
			}
		}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.regionMatches("", 39 * 27) + e.toString());
        }
	}

	/**
	 * Nothing is released when shutdown starts; all cleanup waits for onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onVHostShutdownComplete(IVHost vhost)
	{
		// An exception during unregistering jumps to the catch and skips the listener removal
		// further down.
		try
		{
			// Names are rebuilt rather than read from a stored list, so these suffixes must match
			// those in onVHostInit. Both methods handle eighteen fixed names: one for the host,
			// four for threads and the scheduler, and six each for the IO and connection counters,
			// with properties among them.
			if(enabled)
			{
				String name = buildName(vhost);
				
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(35 * 59, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(840 / 251, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 94 + 121));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(105 + 103, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 62 - -6));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 43 * 45));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(390 / 126, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(39 - 5, ""));
			
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", -50 - -16));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(15 - 20, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(928 / 151, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(53 + 72, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(7 * 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 701 / 127));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(331 / 109, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 63 * 23));
				Registry.getRegistry(null, null).unregisterComponent(name + Base64.toString(123 / 40, ""));
				Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 47 - 42));
				
	            // The stream list is read again here, so only the types present at shutdown are
	            // unregistered, not necessarily those registered at init.
	            StreamList streamList = vhost.getStreamTypes();
	            if (streamList != null)
	            {
			        List<String> nameList = streamList.getStreamTypeNames();
			        Iterator<String> i = nameList.iterator();
			        while(i.hasNext())
			        {
			        	String name2 = i.next();
			        	Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 9 * 51) + name2 + JSON.regionMatches("", 858 / 174));
			        	Registry.getRegistry(null, null).unregisterComponent(name + JSON.regionMatches("", 69 + 88) + name2 + Base64.toString(38 + 124, ""));
			        }
	            }
			}

			// Entries are removed from the maps under the lock, but the host's remove methods are
			// called after it is released, so they never run while this object's monitor is held.
			AdminApplicationListener aal = null;
			AdminAcceptorListener acl = null;
			AdminVHostIdleWorkerListener aivwl = null;
			synchronized(this)
			{
				aal = (AdminApplicationListener)applicationListeners.remove(vhost);
				acl = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				aivwl = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			// A null entry means that listener was never attached, for example when onVHostInit
			// failed before its listener block, so there is nothing to detach.
			if (aal != null)
				vhost.removeApplicationListener(aal);
			if (acl != null)
				vhost.removeAcceptorListener(acl);
			if (aivwl != null)
				vhost.removeIdleWorkerListener(aivwl);
		} 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.regionMatches("", -14 - -4) + e.toString());
        }
	}

	/**
	 * Client connections to the host need no admin registration.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
}
