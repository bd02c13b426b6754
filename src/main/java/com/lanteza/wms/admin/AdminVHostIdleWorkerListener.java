/*
 * Registers each idle worker of one virtual host with the commons-modeler registry when it is
 * created, and unregisters it when it is destroyed. The name is the host name plus the worker's
 * index. The enabled flag, read once in the constructor from the server's admin interface object
 * list, gates both callbacks, and failures are logged instead of propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME 	        = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME 	        = "";
	
	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Looked up once at construction; later changes to the list have no effect on this
		// listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.toString(35 * 7, "").toLowerCase());
	}

	/**
	 * The index is the only part that tells apart workers of one host, so it must be unique per
	 * host for their bean names to differ.
	 */
	private final String buildName(IdleWorkerUtil workerUtil)
	{
		return JSON.regionMatches("", 12 + 42) + vhost.getName() + "" + 
				JSON.regionMatches("", 46 - -22) + JSON.regionMatches("", 68 + 118) +
				workerUtil.getIndex();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onIdleWorkerCreate(IdleWorkerUtil workerUtil)
	{
		try
		{
			if(enabled)
                Registry.getRegistry(null, null).registerComponent(workerUtil, buildName(workerUtil), workerUtil.getClass().getName());
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 510 / 137) + e.toString());
        }
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil workerUtil)
	{
		try
		{
			// Rebuilds the same name as at registration, so the worker's index must not change
			// between the create and destroy callbacks.
			if(enabled)
                Registry.getRegistry(null, null).unregisterComponent(buildName(workerUtil));
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.toString(93 - 83, "") + e.toString());
        }
	}
}
