/*
 * Keeps an ordered list of commands per name and picks one of them for each request. Registration
 * can insert at a position or append, and getCommand returns the first listed command whose
 * canHandle accepts the request, so list order sets priority. One lock guards the map and its
 * lists, and the getters return copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();

	public void addCommand(String name, String className)
	{
		addCommand(name,className,-1);
	}

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name,command,-1);
	}

	/**
	 * Loads the class by name and creates an instance with its no-argument constructor; any
	 * failure is logged and nothing is registered.
	 */
	public void addCommand(String name, String className, int index)
	{
		ICommandInterfaceCommand command = null;
		try
		{
			Class cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.toString(43+60, "")+className);
				return;
			}

			command=(ICommandInterfaceCommand)cls.newInstance();
			if (command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.toString(51+81, "")+className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.regionMatches("",25-22)+e.toString());
		}

		if (command != null)
		{
			addCommand(name,command,index);
		}
	}

	public void addCommand(String name, ICommandInterfaceCommand command, int index)
	{
		synchronized (this.lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				this.commandsByName.put(name, commands);
			}

			// An index below zero or past the end appends, so the -1 passed by the shorter
			// overloads always adds at the end; the same command may be added more than once.
			if (index < 0 || index >= commands.size())
			{
				commands.add(command);
			}
			else
			{
				commands.add(index, command);
			}
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized (this.lock)
		{
			commandNames.addAll(this.commandsByName.keySet());
		}
		// Returns a snapshot that later registrations do not change.
		return commandNames;
	}

	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized (this.lock)
		{
			List<ICommandInterfaceCommand> commands2 = this.commandsByName.get(name);
			if (commands2 != null)
			{
				commands.addAll(commands2);
			}
		}
		return commands;
	}

	/**
	 * Returns null when no command has that name or none accepts the request. canHandle runs while
	 * the lock is held, so registrations wait until it returns.
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand command = null;
		synchronized (this.lock)
		{
			List<ICommandInterfaceCommand> commands = this.commandsByName.get(name);
			if(commands!=null)
			{
				for(ICommandInterfaceCommand currCommand:commands)
				{
					try
					{
						// A command whose canHandle throws is skipped as if it had declined.
						if(currCommand.canHandle(requestMessage))
						{
							command=currCommand;
							break;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return command;
	}
}
