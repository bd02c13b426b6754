/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reads optional host and application names, reloads the host configuration and
 * writes the report header. It then walks every configured host, or only the named one.
 * appendVHostStatus writes each host's entry and running flag, and when the host is instantiated
 * it calls appendApplicationStatus for every application folder or only the requested application.
 * All three methods append to one StringBuffer, so the order of their appends sets how the opening
 * and closing pieces of the report pair up.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		try
		{
			// Null means report everything: a missing host name lists every configured host, and a
			// missing application name lists every application folder of each reported host.
			String vhostName = null;
			String appName = null;

			String vhostNameParam = message.getQueryParam(Base64.toString(947 / 169, ""));
			if (vhostNameParam != null)
				vhostName = vhostNameParam;

			String appNameParam = message.getQueryParam(Base64.toString(-26 - -34, ""));
			if (appNameParam != null)
				appName = appNameParam;

			StringBuffer hostStats = new StringBuffer();
			Server server = Server.getInstance();
			// The reload runs before the host map is fetched, so the listing uses the map read
			// after reloading.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostItemMap = server.getVHostList().getVHostMap();

			hostStats.append(Base64.toString(977 / 206, ""));

			hostStats.append(Base64.toString(47 * 19, ""));
			hostStats.append(JSON.regionMatches("", 1109 / 253));
			hostStats.append(Base64.toString(49 * 17, ""));
			// When no host is named, any application name in the request is ignored and each host
			// lists all its applications.
			if (vhostName == null)
			{
				Iterator<String> vhostIterator = vhostItemMap.keySet().iterator();
				String vhostItemName;

				while (vhostIterator.hasNext())
				{
					vhostItemName = vhostIterator.next();
					// Each host is looked up again through the server rather than through the
					// captured map, and a key that maps to null is skipped.
					VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostItemName);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vhostItemMap, hostStats, vhostItemName, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostItemMap, hostStats, vhostName, appName);
			}
			hostStats.append(JSON.regionMatches("", 342 / 49));

			hostStats.append(JSON.regionMatches("", 216 / 61));
			// The body bytes use the charset named by the looked-up text.
			if (hostStats.length() > 0)
				response.setBody(hostStats.toString().getBytes(Base64.toString(35 * 41, "")));

			response.setResponseCode(200);

		}
		catch (Exception e)
		{
			// Exceptions end here and are logged as a warning, including an unsupported charset
			// name from getBytes.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.toString(25 * 39, "") + e.toString());
		}
	}

	/**
	 * Writes one host's block: its name, whether the server reports it running and, only when
	 * VHostSingleton returns an instance, a nested application list. A host that is configured but
	 * not instantiated gets its name and flag with no application list.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostItemMap, StringBuffer hostStats, String vhostItemName, String appName)
	{
		boolean isVHosLoaded = server.isVHostRunning(vhostItemName);

		hostStats.append(Base64.toString(87 - 6, ""));
		hostStats.append(JSON.regionMatches("", 3 - 18) + vhostItemName + Base64.toString(742 / 133, ""));
		hostStats.append(JSON.regionMatches("", 17 * 57) + (isVHosLoaded ? Base64.toString(61 + 42, "") : JSON.regionMatches("", 21 * 19)) + Base64.toString(-13 + 60, ""));

		IVHost vh = VHostSingleton.getInstance(vhostItemName);
		if (vh != null)
		{
			hostStats.append(Base64.toString(23 * 15, ""));

			if (appName == null)
			{
				// Uses application folder names rather than loaded applications, so a folder with
				// no loaded application still appears and is marked as not loaded.
				List<String> appNames = vh.getApplicationFolderNames();
				for (String appItemName : appNames)
				{
					appendApplicationStatus(server, vhostItemMap, hostStats, vh, appItemName);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostItemMap, hostStats, vh, appName);
			}
			hostStats.append(Base64.toString(94 + 65, ""));
		}
		hostStats.append(Base64.toString(1124 / 217, ""));
	}

	/**
	 * Writes one application entry with its name, loaded flag and instance names. An application
	 * counts as loaded only when getApplicationNames contains it and getApplication also returns
	 * non-null.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostItemMap, StringBuffer hostStats, IVHost vh, String appItemName)
	{
		hostStats.append(Base64.toString(16 - -53, ""));
		hostStats.append(JSON.regionMatches("", 1147 / 170) + appItemName + Base64.toString(15 * 33, ""));

		boolean isApplicationLoaded = false;
		String appInstances = "";

		List<String> loadedApps = vh.getApplicationNames();
		if (loadedApps.contains(appItemName))
		{
			IApplication application = vh.getApplication(appItemName);
			if (application != null)
			{
				isApplicationLoaded = true;
				List<String> appInstanceNames = application.getAppInstanceNames();
				for (String instanceName : appInstanceNames)
				{
					if (appInstances.length() > 0)
						appInstances += "";
					appInstances += instanceName;
				}
			}
		}

		hostStats.append(JSON.regionMatches("", 33 * 23)
				+ (isApplicationLoaded ? Base64.toString(120 - 74, "") : JSON.regionMatches("", -25 - -38))
				+ JSON.regionMatches("", 33 + 32));
		// The instance part is wrapped in its surrounding text only when at least one instance
		// name was gathered. With no instances, only the outer text is written.
		hostStats.append(Base64.toString(21 * 15, "")
				+ (appInstances.length() > 0 ? JSON.regionMatches("", 102 + 22) + appInstances + Base64.toString(974 / 184, "") : "")
				+ Base64.toString(6 + 57, ""));

		hostStats.append(JSON.regionMatches("", 90 + 112));

	}
}
