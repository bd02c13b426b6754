/*
 * Hands out sequential integer IDs for pending call-result callbacks and dispatches each callback
 * when a result message carries its ID. add stores the callback under the current index and then
 * increments it. handleResult takes the ID from the second parameter, removes the entry under the
 * lock, and then invokes the callback outside it. The no-argument constructor starts IDs at
 * RESULTINDEX_SERVER2CLIENT, while the other constructor can start them anywhere, such as
 * RESULTINDEX_CLIENT2SERVER.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448; 

	private Map<Integer, INetConnectionCallResult> results = new HashMap<Integer, INetConnectionCallResult>();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int initResultIndex)
	{
		initResultIndex(initResultIndex);
	}
	
	private final void initResultIndex(int initResultIndex) {
		resultIndex = initResultIndex;
	}

	/**
	 * On a new default instance, the first add returns 120781448 and the next returns 120781449.
	 */
	public synchronized int add(INetConnectionCallResult netConnectionCallResult)
	{
		int result = resultIndex;
		results.put(new Integer(result), netConnectionCallResult);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.toString(-25 - 47, "") + result);
		
		return result;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult result = null;
		
		synchronized(this)
		{
			// Parameter 1 must hold a Double; it is truncated to an int to form the lookup key.
			Integer resultID = new Integer(((Double)params.get(1).getValue()).intValue());

			result = results.get(resultID);
			if (result != null)
			{
				// Removing the entry lets each callback fire at most once; a repeated or unknown
				// ID only logs an error.
				results.remove(resultID);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.toString(119 - 3, "") + netConnection.getNetConnectionId() + Base64.toString(96 + 17, "") + resultID);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.toString(7 * 17, "") + netConnection.getNetConnectionId() + JSON.regionMatches("", 9 + 6) + resultID);
			}
		}

		// The callback runs outside the synchronized block, so a slow callback does not hold up
		// add or other results.
		if (result != null)
			result.onResult(netConnection, function, params);
	}
	
	public int getResultIndex() {
		return resultIndex;
	}

	/**
	 * This is not synchronized. Setting it to an ID that is still pending makes the next add
	 * replace that callback.
	 */
	public void setResultIndex(int value) {
		resultIndex = value;
	}
}
