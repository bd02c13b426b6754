/*
 * Shares listener threads among callers by name, with reference counting. acquireAuthorizer issues
 * a new id on every call but creates and starts a SmoothStreamingMulticastAuthorizer only when the
 * name has no entry yet. releaseAuthorizer drops one id and shuts the thread down once its entry
 * holds none. Both maps and nextId change only under lock, while init and shutdown run after the
 * lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * One per name; ids holds each outstanding id for the name, and each of those ids also maps to
	 * this same entry in entriesById.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	/**
	 * Starts at 1 and only grows, so issued ids are positive.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	/**
	 * Creates the single instance on first use while holding staticLock, so concurrent first calls
	 * still get one object.
	 */
	static public SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if(instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		Long key = new Long(id);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized (lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}

		return authorizer;
	}

	/**
	 * Example: two acquires of one name return ids 1 and 2. Releasing 1 returns true and leaves
	 * the thread running; releasing 2 empties ids, drops the name and stops the thread; releasing
	 * 2 again returns false.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean ret = false;
		Long key = new Long(id);
		boolean shutDown = false;
		AuthorizerEntry entry = null;
		synchronized (lock)
		{
			entry = entriesById.remove(key);
			if (entry != null)
			{
				ret = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					shutDown = true;
				}
			}
		}

		// Called outside lock; shutdown only clears a flag, and the thread exits within its
		// receive timeout.
		if (shutDown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.regionMatches("", 909 / 234) + e.toString());
			}
		}

		return ret;
	}

	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}

	public long acquireAuthorizer(String name, int flags)
	{
		boolean startup = false;
		long ret = -1;
		Long key = null;
		AuthorizerEntry entry = null;

		synchronized (lock)
		{
			entry = entriesByName.get(name);
			// First holder of a name: the entry is stored at once so later acquires share it, but
			// init waits until the lock is released.
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);

				startup = true;
				entriesByName.put(name, entry);
			}

			ret = nextId;

			key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);

			nextId++;
		}

		if (startup)
		{
			try
			{
				// Runs outside lock, so name resolution and socket setup do not block other
				// acquires and releases.
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.toString(728 / 137, "") + e.toString());
			}
		}

		return ret;
	}
}
