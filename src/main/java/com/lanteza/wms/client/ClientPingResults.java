/*
 * Tracks pings that await a reply. A reply or a timeout removes every pending entry with that ping
 * id, records the round trip on the client, and notifies each entry's callback with success or
 * failure.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientPingResults
{
	class PendingPing
	{
		/**
		 * Milliseconds since the client connected, the base that handleResult and checkPingTimeout
		 * both compare against.
		 */
		protected long pingTime = -1;
		protected int pingId = -1;
		protected IModulePingResult resultObj = null;
	}
	
	private List<PendingPing> pendingPings = new ArrayList<PendingPing>();

	public int add(long pingTime, int pingId, IModulePingResult resultObj)
	{
		new HashMap();
		PendingPing pendingPing = new PendingPing();
		
		pendingPing.pingTime = pingTime;
		pendingPing.pingId = pingId;
		pendingPing.resultObj = resultObj;

		synchronized (this)
		{
			pendingPings.add(pendingPing);
		}

		return pingId;
	}

	public void handleResult(IClient client, int pingId, boolean resultOK)
	{
		List<PendingPing> tmpList = null;

		synchronized (this)
		{
			if (pendingPings.size() > 0)
			{
				tmpList = new ArrayList<PendingPing>();
				for(PendingPing pendingPing : pendingPings)
					if (pendingPing.pingId == pingId)
						tmpList.add(pendingPing);
				pendingPings.removeAll(tmpList);
			}
		}

		if (tmpList != null)
		{
			long current = System.currentTimeMillis() - client.getConnectTime();
			for(PendingPing pendingPing : tmpList)
			{
				// For a ping sent 1200 ms after connect and answered at 1450 ms, the round trip is
				// 250 ms.
				long roundtrip = current - pendingPing.pingTime;
				
				((Client) client).setPingRoundTripTime(roundtrip);
				if (pendingPing.resultObj != null)
					pendingPing.resultObj.onResult(client, pendingPing.pingTime, pendingPing.pingId, resultOK);
			}
		}
	}

	public void checkPingTimeout(IClient client, long timeout)
	{
		List<PendingPing> tmpList = null;

		synchronized (this)
		{
			if (pendingPings.size() > 0)
			{
				tmpList = new ArrayList<PendingPing>();
				// Scans a copy, because handleResult changes the pending list during the loop.
				tmpList.addAll(pendingPings);
			}
		}

		if (tmpList == null)
			return;

		int maxPingLimit = client.getPingTimeout();		
		for(Iterator<PendingPing> iter = tmpList.iterator(); iter.hasNext();)
		{
			PendingPing pendingPing = iter.next();

			// timeout is the current time on the same base as pingTime. With pingTime 1000,
			// timeout 7000 and a 5000 ms limit, the gap of 6000 exceeds the limit, so the ping is
			// failed through handleResult.
			if ((timeout - pendingPing.pingTime) > maxPingLimit)
			{
				synchronized(this)
				{
					iter.remove();
				}
				
				handleResult(client, pendingPing.pingId, false);
			}
		}
	}

}
