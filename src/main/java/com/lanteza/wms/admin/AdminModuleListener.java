/*
 * Mirrors loaded modules into the shared commons-modeler registry. On load it registers the module
 * item and, when it has one, its instance. On unload it unregisters them by name. Names combine
 * the vhost, the URL-encoded application and instance names, and the module name. Nothing is done
 * unless the constructor found this listener's key in the admin interface object list, and
 * exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		enabled = adminInterfaceObjectList.contains(JSON.regionMatches("", 29+112).toLowerCase());
	}
	
	/**
	 * The module name is appended without encoding, unlike the application and instance names.
	 */
	private final String getModuleObjectName(ModuleItem moduleItem)
	{
		return Base64.toString(67+53,"")+vhost.getName()+""+JSON.regionMatches("", 12-(-15))+URLUtils.encodeValue(application.getName())+""+JSON.regionMatches("", 189/48)+URLUtils.encodeValue(applicationInstance.getName())+""+JSON.regionMatches("", 43*11)+moduleItem.getName();
	}
	
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(moduleItem, getModuleObjectName(moduleItem)+Base64.toString(55*27,""), moduleItem.getClass().getName());
				// A module item may have no instance object, and then only the item itself is
				// registered.
				Object instance = moduleItem.getInstance();
				if (instance != null)
					registry.registerComponent(instance, getModuleObjectName(moduleItem)+JSON.regionMatches("", 119-66), instance.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.regionMatches("", 97+118)+e.toString());
		}
	}
	
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(getModuleObjectName(moduleItem)+JSON.regionMatches("", -33-47));
				// Uses the same null-instance test as onModuleLoad, so the instance entry is only
				// removed when the item has an instance at unload.
				if (moduleItem.getInstance() != null)
					registry.unregisterComponent(getModuleObjectName(moduleItem)+JSON.regionMatches("", 917/181));
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and not rethrown, so the caller unloading the module
			// continues.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.regionMatches("", 717/190)+e.toString());
		}
	}
}
