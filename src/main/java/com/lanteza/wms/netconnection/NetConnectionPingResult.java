/*
 * Tracks outstanding pings, keyed by their timestamp, each with its id, timestamp and callback
 * stored in a small map. handleResult removes a ping and reports success or failure to its
 * callback. checkPingTimeout uses handleResult to fail pings that are more than 12000 ms old. The
 * public methods synchronize on this object so that callers on different threads see one
 * consistent table.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map<Integer, Map<String, Object>> pendingPings = new HashMap<Integer, Map<String, Object>>();

	public synchronized boolean exists(int pingId)
	{
		return (pendingPings.get(new Integer(pingId)) != null);
	}
	
	/**
	 * Pings are keyed by timestamp, so a second ping with the same timestamp replaces the first,
	 * and the returned key is just that timestamp.
	 */
	public synchronized int add(long id, int pingTimeStamp, INetConnectionPingResult netConnection)
	{
		Map<String, Object> ping = new HashMap<String, Object>();
		ping.put(JSON.regionMatches("", 19 * 41), new Long(id));
		ping.put(JSON.regionMatches("", 51 - -32), new Integer(pingTimeStamp));
		ping.put(Base64.toString(506 / 101, ""), netConnection);
		
		pendingPings.put(new Integer(pingTimeStamp), ping);
		
		return pingTimeStamp;
	}
	
	/**
	 * Returns the ping's id, or 0 when no ping with that timestamp is pending. The callback runs
	 * after the lock is released.
	 */
	public long handleResult(INetConnection netConnection, int pingTimeStamp, boolean isSuccess)
	{
		INetConnectionPingResult result = null;
		long id = 0;
		
		Integer pingTimeStampInt = new Integer(pingTimeStamp);
		
		synchronized(this)
		{
			Map<String, Object> ping = pendingPings.get(pingTimeStampInt);
			if (ping != null)
			{
				result = (INetConnectionPingResult) ping.get(Base64.toString(61 * 61, ""));
				id = (Long) ping.get(Base64.toString(66 + 86, ""));
				
				pendingPings.remove(pingTimeStampInt);
			}
		}
		
		if (result != null)
			result.onResult(netConnection, id, pingTimeStamp, isSuccess);

		return id;
	}
	
	/**
	 * Keys are copied first so that handleResult can remove entries during the loop. Here
	 * callbacks run while this object's lock is held.
	 */
	public synchronized void checkPingTimeout(INetConnection netConnection, long curTime)
	{
		if (pendingPings.size() == 0)
			return;

		ArrayList<Integer> keys = new ArrayList<Integer>(pendingPings.keySet());
		for(int i=0;i<keys.size();i++)
		{
			Integer pingTimeStamp = keys.get(i);
			Map<String, Object> netPing =  pendingPings.get(pingTimeStamp);
			if (netPing != null)
			{
				long ts = ((Long)netPing.get(Base64.toString(-7 - -25, ""))).longValue();
				// The check is strictly greater than. For example, a time of 1000 with curTime
				// 13001 counts as timed out, but with curTime 13000 it does not.
				if (curTime - ts > 12000L)
					handleResult(netConnection, pingTimeStamp, false);
			}
		}
	}
}
