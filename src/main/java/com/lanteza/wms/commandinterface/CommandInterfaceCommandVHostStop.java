/*
 * Stops one named virtual host on request and reports the outcome as a response code. A missing
 * name gives 400. A host that is not running is left alone and still gets 200, so repeating the
 * stop succeeds. A host that reports as running but is absent from the map gives 404, and
 * exceptions give 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@SuppressWarnings("unused")
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{    		
			Server server = Server.getInstance();
			
			String vhostName = requestMessage.getQueryParam(Base64.toString(9 - 25, "")); 
					
			// Without the name parameter nothing else is tried: a warning is logged and 400 is
			// set.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.regionMatches("", 60 + 81));
				responseMessage.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.regionMatches("", 119 + 65) + vhostName);				

			boolean vhostIsRunning = server.isVHostRunning(vhostName);

			// Only a running host is looked up and stopped; otherwise control falls straight
			// through to 200.
			if (vhostIsRunning)
			{			
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				
				// Here the running check succeeded but the map has no entry for that name, so the
				// host is not stopped and 404 is returned.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.toString(63 * 61, "") + vhostName);
					responseMessage.setResponseCode(404);
					return;
				}
								
				server.stopVHost(vhostName);
			}			
			responseMessage.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Exceptions, including any thrown by stopVHost, are logged with their text and become
			// 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.regionMatches("", 67 + 21) + e.toString());
			responseMessage.setResponseCode(500);
		}
	}

	@SuppressWarnings("unused")
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// Accepts every request message unconditionally.
		return true;
	}	
}
