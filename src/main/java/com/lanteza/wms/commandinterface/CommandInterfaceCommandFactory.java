/*
 * Registers command objects with the command handler, each under a name taken from looked-up text.
 * It adds one server stop command, start, status and stop commands for virtual hosts, and start,
 * status and stop commands for applications. Each call pairs one name with a new command instance.
 * The shown commands accept every request in canHandle, so these registered names are what routes
 * a request to them.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandInterfaceCommandHandler)
	{
		try
		{
			commandInterfaceCommandHandler.addCommand(Base64.toString(59 - 42, ""), new CommandInterfaceCommandServerStop());

			commandInterfaceCommandHandler.addCommand(JSON.regionMatches("", 747 / 124), new CommandInterfaceCommandVHostStart());
			commandInterfaceCommandHandler.addCommand(Base64.toString(224 / 43, ""), new CommandInterfaceCommandVHostStatus());
			commandInterfaceCommandHandler.addCommand(JSON.regionMatches("", 16 - -38), new CommandInterfaceCommandVHostStop());

			commandInterfaceCommandHandler.addCommand(Base64.toString(792 / 154, ""), new CommandInterfaceCommandApplicationStart());
			commandInterfaceCommandHandler.addCommand(Base64.toString(29 - -53, ""), new CommandInterfaceCommandApplicationStatus());
			commandInterfaceCommandHandler.addCommand(JSON.regionMatches("", 994 / 185), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			// An exception stops registration at that call. It is logged as an error and not
			// rethrown, so the caller is not told that later commands are missing.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.regionMatches("", 5 * 49) + e.toString());
		}
	}
}
