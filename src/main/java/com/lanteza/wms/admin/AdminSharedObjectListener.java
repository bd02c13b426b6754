/*
 * Mirrors the lifecycle of shared objects into the commons-modeler registry. onSharedObjectCreate
 * registers the object under a name built from the virtual host, application, application
 * instance, persistence flag and shared-object name, and onSharedObjectDestroy unregisters the
 * name rebuilt the same way. Both callbacks do nothing unless the constructor found a specific
 * entry in the server's admin interface object list, and both catch and log any exception instead
 * of throwing it.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

/**
Registers shared objects as management beans when they are created and unregisters them when they are destroyed.
*/
public class AdminSharedObjectListener implements ISharedObjectNotify
{
	/**
	Management Bean object name
	*/
	public static final String SHAREDOBJECTSTORED_OBJECTNAME 	    = "";
	/**
	Management Bean object name 
	*/
	public static final String SHAREDOBJECTTEMP_OBJECTNAME 	        = "";
	public static final String SHAREDOBJECT_FILTERNAME 	            = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
		
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;		
		// Computed once, so a later change to the server's admin interface object list does not
		// affect this listener; the looked-up entry is lowercased before the contains test.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.toString(41 * 15, "").toLowerCase());		
	}
	
	/**
	 * Register and unregister both call this and must get identical strings for the same shared
	 * object. The persistence flag picks between two different segments, so a persistent and a
	 * temporary object with the same name get distinct bean names.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		return Base64.toString(11 * 35, "") + vhost.getName() + "" + JSON.regionMatches("", 23 - -43) + 
				URLUtils.encodeValue(application.getName()) + "" + Base64.toString(16 - -4, "") +
				URLUtils.encodeValue(applicationInstance.getName()) + "" +
				(so.isPersistent() ? Base64.toString(15 * 17, "") : Base64.toString(570 / 88, "")) +
				so.getName();
	}
	
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			// registerComponent takes the object, its full bean name and its class name as the
			// type.
			if(enabled)
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + JSON.regionMatches("", 82 + 124), so.getClass().getName());
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.toString(58 + 7, "") + e.toString());
        }
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			// Relies on buildObjectName giving the same string it gave at creation, with a suffix
			// appended just as on create.
			if(enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + JSON.regionMatches("", 29 - -33));
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.toString(44 + 122, "") + e.toString());
        }
	}

	/**
	 * Connect and disconnect events leave the registration unchanged.
	 */
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}
}
