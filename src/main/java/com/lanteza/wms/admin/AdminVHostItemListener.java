/*
 * Each virtual host item is registered in the commons-modeler registry under a prefix, the item's
 * name and a suffix, and on destroy its recomputed name is unregistered. Updates are ignored, and
 * both registry calls are skipped when the constructor's check of the server's admin interface
 * object list fails.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

/**
Registers virtual host items as management beans when they are created and unregisters them when they are destroyed.
*/
public class AdminVHostItemListener implements IVHostItemNotify
{
	/**
	Management Bean object name
	*/
	public static final String VHOSTITEM_OBJECTNAME 	            = "";
	public static final String VHOSTITEM_FILTERNAME 	            = "";
	
	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.toString(27 * 11, "").toLowerCase());
	}

	private final String buildName(VHostItem vhostItem)
	{
		// Only the item's name tells items apart, so two items sharing a name yield the same base
		// name.
		return Base64.toString(76 + 69, "") + vhostItem.getName();
	}
	
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			// The suffix appended here comes from a different call than the one appended on
			// destroy, so an edit to either must keep the registered and unregistered names equal.
			if(enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildName(vhostItem) + Base64.toString(1049 / 202, ""), vhostItem.getClass().getName());
		} 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.regionMatches("", 37 * 33) + e.toString());
        }
	}

	/**
	 * Updates change nothing in the registry.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{		
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			// Any exception from the registry is caught and logged, so the destroy callback
			// returns normally.
			if(enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildName(vhostItem) + JSON.regionMatches("", 912 / 231));
		} 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.toString(37 * 15, "") + e.toString());
        }
	}	
}
