/*
 * Starts one application instance on a virtual host named by the request. invoke first fills the
 * host, application and instance names from fixed defaults, and any matching query parameter
 * replaces its default. It then checks that the host is in the server's configured host map and
 * that VHostSingleton returns a live host before calling startApplicationInstance. A host missing
 * from either lookup ends with 404, and success sets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		// Accepts every request, so requests are routed only by the name this command is
		// registered under in CommandInterfaceCommandFactory.
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		try
		{
			// Defaults apply when the request omits a parameter; any non-null parameter value,
			// even an empty one, replaces the default.
			String vhostName = Base64.toString(35 + 82, "");
			String appName = JSON.regionMatches("", 362 / 80);
			String appInstance = JSON.regionMatches("", 48 - 14);

			String vhostNameParam = message.getQueryParam(JSON.regionMatches("", 29 * 27));
			if (vhostNameParam != null)
				vhostName = vhostNameParam;

			String appNameParam = message.getQueryParam(JSON.regionMatches("", 35 * 7));
			if (appNameParam != null)
				appName = appNameParam;

			String appInstanceParam = message.getQueryParam(JSON.regionMatches("", 51 - -3));
			if (appInstanceParam != null)
				appInstance = appInstanceParam;

			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.toString(10 - -30, "") + vhostName);
				response.setResponseCode(404);

				return;
			}

			// A host can be configured without being instantiated, so this second lookup is
			// needed; a null here also ends with 404.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 93 + 108) + vhostName);
				response.setResponseCode(404);

				return;
			}

			vhost.startApplicationInstance(appName, appInstance);
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the lookups or from startApplicationInstance end here and are only
			// logged as a warning.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.regionMatches("", 31 * 51) + e.toString());
		}
       
	}
}
