/*
 * A pluggable command-interface handler: canHandle decides whether a request belongs to it, and
 * invoke fills in the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage message);

	public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response);
}
