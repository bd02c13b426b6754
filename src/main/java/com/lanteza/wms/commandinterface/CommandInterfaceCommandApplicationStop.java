/*
 * Stops either a whole application or one of its instances on a virtual host. invoke fills the
 * host and application names from defaults, and query parameters override them. The instance stays
 * null unless the request supplies one. After checking that the host is both configured and
 * instantiated, a null instance leads to shutdownApplication. Otherwise the application must
 * exist, and shutdownAppInstance is called on it. Each failed lookup logs a warning and ends with
 * 404, and success sets 200.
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

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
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
			String vhostName = Base64.toString(793 / 247, "");
			String appName = Base64.toString(881 / 253, "");
			// A null instance, meaning no instance parameter was sent, selects the
			// whole-application shutdown path below.
			String appInstance = null;

			String vhostNameParam = message.getQueryParam(JSON.regionMatches("", -57 - 22));
			if (vhostNameParam != null)
				vhostName = vhostNameParam;

			String appNameParam = message.getQueryParam(JSON.regionMatches("", 6 - 1));
			if (appNameParam != null)
				appName = appNameParam;

			String appInstanceParam = message.getQueryParam(Base64.toString(-11 - 28, ""));
			if (appInstanceParam != null)
				appInstance = appInstanceParam;

			Server server = Server.getInstance();
			VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.toString(5 * 61, "") + vhostName);
				response.setResponseCode(404);

				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.toString(637 / 142, "") + vhostName);
				response.setResponseCode(404);

				return;
			}

			// For example, a request with only host and application parameters shuts down the
			// application through the host. Adding an instance parameter stops just that instance
			// through the application.
			if (appInstance == null)
			{
				vhost.shutdownApplication(appName);
			}
			else
			{
				// Only the instance path checks that the application exists; the whole-application
				// path passes the name straight to the host.
				IApplication application = vhost.getApplication(appName);
				if (application == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.toString(67 - 14, "") + vhostName + "" + appName);
					response.setResponseCode(404);

					return;
				}
				application.shutdownAppInstance(appInstance);
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the lookups or the shutdown calls end here and are only logged.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.toString(768 / 128, "") + e.toString());
		}
	}
}
