/*
 * Mirrors client connections into the shared commons-modeler registry. On connect it registers the
 * client, its total and media I/O counters, its properties and, when present, its network session
 * as management components. On disconnect it unregisters them by name. Every name starts with a
 * per-client prefix built from the virtual host, application, application instance and client id.
 * Both callbacks do nothing unless the constructor found this listener's key in the server's admin
 * interface object list, and registry errors are logged rather than passed to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor and never changed, so enabling or disabling needs a new
	 * listener.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		// The key is lowercased before the lookup, and contains uses equals, so a list entry only
		// matches if it is also lowercase.
		enabled = adminInterfaceObjectList.contains(JSON.regionMatches("", 10-1).toLowerCase());
	}
	
	/**
	 * Rebuilt on every call. Only the application and instance names go through
	 * URLUtils.encodeValue; the vhost name and client id are inserted as they are.
	 */
	private final String getClientObjectName(IClient client)
	{
		return JSON.regionMatches("", 836/251)+vhost.getName()+""+Base64.toString(45*17,"")
				+URLUtils.encodeValue(application.getName())+""+Base64.toString(39*57,"")
				+URLUtils.encodeValue(applicationInstance.getName())+""+Base64.toString(13+44,"")+client.getClientId();
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// getRegistry(null, null) returns the shared default registry, so both callbacks
				// work on the same registry.
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(client, getClientObjectName(client)+JSON.regionMatches("", -45-(-30)), client.getClass().getName());
				registry.registerComponent(client.getTotalIOPerformanceCounter(), getClientObjectName(client)+JSON.regionMatches("", 439/109), client.getTotalIOPerformanceCounter().getClass().getName());
				registry.registerComponent(client.getMediaIOPerformanceCounter(), getClientObjectName(client)+Base64.toString(23*59,""), client.getMediaIOPerformanceCounter().getClass().getName());
				registry.registerComponent(client.getProperties(), getClientObjectName(client)+JSON.regionMatches("", 74+109), client.getProperties().getClass().getName());
				// The cast needs the concrete Client type. Any other IClient throws
				// ClassCastException, which is logged below, and the registrations made before it
				// stay in place.
				IoSession session = ((Client)client).getIoSession();
				if (session != null)
					registry.registerComponent(session, getClientObjectName(client)+Base64.toString(24+9,""), session.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// A failure stops the remaining registrations for this client, and the callback still
			// returns normally.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.regionMatches("", 524/104)+e.toString());
		}
	}
	/**
	 * Accept and reject touch no registry state; registration is tied only to connect and
	 * disconnect.
	 */
	public void onClientAccept(IClient client)
	{
	}
	public void onClientReject(IClient client)
	{
	}
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(getClientObjectName(client)+Base64.toString(7-(-38),""));
				registry.unregisterComponent(getClientObjectName(client)+JSON.regionMatches("", 35*59));
				registry.unregisterComponent(getClientObjectName(client)+Base64.toString(46-(-29),""));
				registry.unregisterComponent(getClientObjectName(client)+JSON.regionMatches("", 23+114));
				// Uses the same null-session test as onClientConnect, so the session entry is only
				// removed when the client has a session.
				if (((Client)client).getIoSession() != null)
					registry.unregisterComponent(getClientObjectName(client)+Base64.toString(39+94,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.regionMatches("", 767/211)+e.toString());
		}
	}
}
