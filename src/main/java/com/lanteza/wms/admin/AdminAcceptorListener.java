/*
 * Registers each virtual-host acceptor's I/O performance counter with the commons-modeler Registry
 * when the acceptor is created, and unregisters it when the acceptor is destroyed. Both callbacks
 * take the handler from the params map, resolve it to a ServerHandler, and build the entry name
 * from the vhost name and host/port. A flag fixed at construction gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
        this.agent = agent;
        this.vhost = vhost;
        // Computed once here, so later changes to the server's admin interface list do not affect
        // this listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 50 - -20).toLowerCase());
	}

	/**
	 * Joins the vhost name with hostPort.toString(true), so each host/port on a vhost gets its own
	 * name.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
        return (Base64.toString(105 + 86, "")+vhost.getName()+""+
        		Base64.toString(60 - -33, "")+hostPort.toString(true));
	}

	/**
	 * A plain handler is used as-is and a threaded wrapper is unwrapped to its inner handler; any
	 * other type, or null, yields null and the caller skips the registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;

		if (ioHandler instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandler;
		else if (ioHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();

		return(serverHandler);
	}

	public void onAcceptorCreate(HostPort hostPort, Map params)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)params.get(Base64.toString(299 / 89, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)params.get(Base64.toString(33 + 61, ""));
				String name = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if (serverHandler != null)
		        {
					// The entry is typed by the counter's runtime class name.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), name+Base64.toString(224 / 48, ""),serverHandler.getIoPerformanceCounter().getClass().getName());
		        }
			}
		}
		catch(Exception e)
		{
			// Failures are logged and printed but not rethrown, so the caller's acceptor setup
			// carries on.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 9*51)+e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map params)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)params.get(Base64.toString(20 - -18, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)params.get(Base64.toString(1378 / 208, ""));
				String name = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if (serverHandler != null)
		        {
					// Unregistering needs only the name; the counter object is not consulted.
					Registry.getRegistry(null, null).unregisterComponent(name+Base64.toString(739 / 152, ""));
		        }
			}
		}
		catch(Exception e)
		{
			// Unlike creation, no stack trace is printed here.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 5*17)+e.toString());
		}
	}
}
