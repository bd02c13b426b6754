/*
 * Starts a virtual host named by a required query parameter. invoke returns 400 when the parameter
 * is missing. If the server already reports the host running, it sets 200 and does nothing else.
 * Otherwise it reloads the host configuration, requires the host to be in the reloaded map (404 if
 * not) and calls startVHost. Exceptions are logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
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
			Server server = Server.getInstance();

			String vhostToken = JSON.regionMatches("", 59 * 61);
			String vhostName = message.getQueryParam(vhostToken);
			// Unlike the application commands, there is no default host here, so a request without
			// the name is rejected with 400.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.toString(-47 - 44, ""));
				response.setResponseCode(400);

				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(JSON.regionMatches("", 543 / 163) + vhostName);
			// Starting a host that is already running counts as success, so repeated requests each
			// get 200 with no further action.
			if (!server.isVHostRunning(vhostName))
			{
				// The reload runs before the map lookup, so the existence check below uses the map
				// read after reloading.
				server.reloadVHostConfig();

				VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 57 * 59) + vhostName);
					response.setResponseCode(404);

					return;
				}

				server.startVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 47 * 27) + e.toString());
			response.setResponseCode(500);
		}
	}
}
