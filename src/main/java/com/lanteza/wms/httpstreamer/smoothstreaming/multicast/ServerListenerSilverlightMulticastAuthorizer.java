/*
 * Does at server level what the application module does per instance: the same property-driven
 * acquisition of shared listeners, run once at server init and undone when shutdown starts.
 * Entries from a server property are split, trimmed and skipped when blank, and each remaining one
 * is passed to the SmoothStreamingMulticastAuthorizers pool, whose id is kept by entry text. Only
 * the init and shutdown-start callbacks do work; the other lifecycle hooks are empty.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	/**
	 * Holds the ids this listener acquired, so onServerShutdownStart can hand each one back to the
	 * pool.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public ServerListenerSilverlightMulticastAuthorizer()
	{
		super();
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// A missing property yields null and only logs a warning; nothing is acquired, and
		// shutdown then has nothing to release.
		String multicastAddresses = server.getProperties().getPropertyStr(Base64.toString(30 - -19, ""), null);

		if (multicastAddresses != null)
		{
			SmoothStreamingMulticastAuthorizers mca = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] multicastAddressArray = multicastAddresses.replace("", "").split(JSON.regionMatches("", 684 / 147));
			
			for (int i = 0; i < multicastAddressArray.length; i++)
			{
				String multicastAddress = multicastAddressArray[i].trim();
				if (multicastAddress.length() > 0)
				{
					int inxOf = multicastAddress.indexOf("");
					if (inxOf >= 0)
						multicastAddress = multicastAddress.substring(0, inxOf);

					// Ids are unique per call, so this listener and any application module naming
					// the same entry share one listening thread while each keeps its own id.
					long authorizerId = mca.acquireAuthorizer(multicastAddress);
					MyAuthorizer ea = new MyAuthorizer();
					ea.name = multicastAddress;
					ea.authorizerId = authorizerId;
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.regionMatches("", 39 * 29) + multicastAddress);
					authorizers.put(multicastAddress, ea);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.regionMatches("", 77 + 81));
		}

	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	/**
	 * Release happens here because onServerShutdownComplete is empty; the pool stops a listener
	 * thread only when the last id for its name comes back.
	 */
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers mcsPool = SmoothStreamingMulticastAuthorizers.getInstance();
		Collection<MyAuthorizer> authArray = authorizers.values();
		Iterator<MyAuthorizer> authIter = authArray.iterator();
		while (authIter.hasNext())
		{
			MyAuthorizer authorizer = authIter.next();
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.regionMatches("", 13 * 53) + authorizer.name);
			mcsPool.releaseAuthorizer(authorizer.authorizerId);
		}
	}

}
