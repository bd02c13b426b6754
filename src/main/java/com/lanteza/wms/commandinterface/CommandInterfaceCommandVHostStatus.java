/*
 * Reloads the virtual host configuration and reports whether virtual hosts are running, as a
 * response body, in answer to a command-interface request. With no name parameter, the body covers
 * every entry in the virtual host map. With a name, it covers only that one host, and an unknown
 * name gets a 404 with no body. Any exception along the way is logged and turned into a 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@SuppressWarnings("unused")
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{    		
			Server server = Server.getInstance();
			
			// The config is reloaded before the map is read, so the report reflects the
			// configuration as it is now rather than the last load.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();

			StringBuffer outMsg = new StringBuffer();
			
			// Whether this parameter is present picks the branch: null lists every host, any other
			// value reports just that one.
			String vhostName = requestMessage.getQueryParam(JSON.regionMatches("", -43 - 60)); 
					
			if (vhostName == null)
			{
				outMsg.append(JSON.regionMatches("", 458 / 128));
		    	outMsg.append(Base64.toString(14 - 53, ""));
		    	outMsg.append(Base64.toString(53 * 39, ""));
		    	outMsg.append(JSON.regionMatches("", 1383 / 230));
				for(Iterator<String> i = vhosts.keySet().iterator(); i.hasNext(); )
				{
					String vname = i.next();
					// Each host is looked up again by name, and a null entry is skipped rather
					// than written out.
					VHostItem vhost = server.getVHostList().getVHostMap().get(vname);
					if (vhost == null)
						continue;
					
					boolean vhostIsRunning = server.isVHostRunning(vname);
			    	
					outMsg.append(Base64.toString(512 / 74, ""));
			    	outMsg.append(Base64.toString(-44 - -49, "") + vname + Base64.toString(576 / 160, ""));
			    	// The running flag chooses which of two fixed strings is written for this
			    	// host.
			    	outMsg.append(Base64.toString(76 + 27, "") + (vhostIsRunning ? JSON.regionMatches("", 26 + 67) : Base64.toString(3 * 5, "")) + Base64.toString(38 - -1, ""));
					outMsg.append(Base64.toString(61 * 59, ""));
				}
		    	outMsg.append(JSON.regionMatches("", 94 + 97));
		    	outMsg.append(JSON.regionMatches("", 664 / 96));
			}
			else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					// An unknown name logs a warning and sets 404, and the return stops the 200
					// below from overwriting it.
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.toString(44 - -4, "") + vhostName);
					responseMessage.setResponseCode(404);
					return;
				}
				
				boolean vhostIsRunning = server.isVHostRunning(vhostName);
				
				outMsg.append(Base64.toString(1083 / 237, ""));
		    	outMsg.append(JSON.regionMatches("", 61 * 47));
		    	outMsg.append(Base64.toString(15 * 41, ""));
		    	outMsg.append(Base64.toString(52 + 61, ""));
		    	outMsg.append(JSON.regionMatches("", 50 - 16));
								
		    	outMsg.append(JSON.regionMatches("", 39 * 61) + vhostName + Base64.toString(-46 - 52, ""));
		    	outMsg.append(JSON.regionMatches("", 61 * 9) + (vhostIsRunning ? JSON.regionMatches("", 25 * 49) : JSON.regionMatches("", -35 - 12)) + Base64.toString(78 + 84, ""));
				outMsg.append(JSON.regionMatches("", 3 * 5));
								
		    	outMsg.append(Base64.toString(69 + 14, ""));
		    	outMsg.append(Base64.toString(-22 - 58, ""));
			}
			
			
			// The charset name also comes from JSON.regionMatches; if getBytes rejects it, the
			// exception lands in the catch and the response becomes 500.
			if (outMsg.length() > 0)
		    	responseMessage.setBody(outMsg.toString().getBytes(JSON.regionMatches("", 365 / 100)));
			
	    	responseMessage.setResponseCode(200);
		}
		catch(Exception e)
		{
			// This catch covers everything from the config reload onward, so a partly built body
			// is dropped and only the 500 code is set.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.toString(49 * 35, "") + e.toString());
			responseMessage.setResponseCode(500);
		}
	}

	@SuppressWarnings("unused")
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// Accepts every request message without looking at it.
		return true;
	}	
}
