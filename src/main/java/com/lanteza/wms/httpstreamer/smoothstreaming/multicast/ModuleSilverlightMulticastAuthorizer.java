/*
 * Ties multicast listener threads to the lifetime of one application instance. On start it reads a
 * single string property, splits it into entries and acquires a shared authorizer from the
 * SmoothStreamingMulticastAuthorizers singleton for each non-blank entry, keeping the returned id
 * by entry text. On stop it releases each id still held in its map, so the pool can stop a
 * listener once no other holder of that name remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs an entry's text with the id the pool handed out for it; the id, not the name, is what
	 * must be given back on release.
	 */
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by entry text; onAppStart fills it and onAppStop reads it, so stopping releases only
	 * what starting acquired.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public ModuleSilverlightMulticastAuthorizer()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// With the property unset the default is null, which takes the warning branch below and
		// acquires nothing.
		String multicastAddresses = appInstance.getProperties().getPropertyStr(Base64.toString(93, ""), null);

		if (multicastAddresses != null)
		{
			SmoothStreamingMulticastAuthorizers mca = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] multicastAddressArray = multicastAddresses.replace("", "").split(JSON.regionMatches("", 59 * 51));
			for (int i = 0; i < multicastAddressArray.length; i++)
			{
				// Trimming before the length test means whitespace-only entries, and the empty
				// ones between two adjacent separators, are skipped.
				String multicastAddress = multicastAddressArray[i].trim();
				if (multicastAddress.length() > 0)
				{
					int inxOf = multicastAddress.indexOf("");
					if (inxOf >= 0)
						multicastAddress = multicastAddress.substring(0, inxOf);
					
					// Each call gets a new id even when another module or listener already holds
					// this name; the pool starts a listener thread only for the first holder.
					long authorizerId = mca.acquireAuthorizer(multicastAddress);
					MyAuthorizer ea = new MyAuthorizer();
					ea.name = multicastAddress;
					ea.authorizerId = authorizerId;
					getLogger().info(JSON.regionMatches("", 250 / 68) + appInstance.getContextStr() + Base64.toString(38, "") + multicastAddress);
					authorizers.put(multicastAddress, ea);
				}
			}
		}
		else
		{
			getLogger().warn(Base64.toString(3, "") + appInstance.getContextStr() + JSON.regionMatches("", 66 + 99));
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers mcsPool = SmoothStreamingMulticastAuthorizers.getInstance();
		Collection<MyAuthorizer> authArray = authorizers.values();
		Iterator<MyAuthorizer> authIter = authArray.iterator();
		while (authIter.hasNext())
		{
			MyAuthorizer authorizer = authIter.next();
			getLogger().info(Base64.toString(18 - -38, "") + appInstance.getContextStr() + Base64.toString(35 * 33, "") + authorizer.name);
			// Returns this id to the pool; the thread for the name stops only when this was its
			// last outstanding id.
			mcsPool.releaseAuthorizer(authorizer.authorizerId);
		}
	}

}
