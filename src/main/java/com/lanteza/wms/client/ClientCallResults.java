/*
 * Matches replies to calls by number. add stores a callback under the current index and advances
 * the index. handleResult reads the number carried in the reply, removes that entry and runs its
 * callback.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 0x01;
	public static final int RESULTINDEX_SERVER2CLIENT = 0x0732FA88;

	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(IModuleCallResult resultObj)
	{
		// With the default start 0x0732FA88, the first add returns that value and the next returns
		// 0x0732FA89. Past Integer.MAX_VALUE the counter wraps to negative.
		int ret = resultIndex;

		pendingResults.put(new Integer(ret), resultObj);
		resultIndex++;

		return ret;
	}

	public void handleResult(IClient client, RequestFunction request, AMFDataList parameters)
	{
		IModuleCallResult resultObj = null;

		synchronized (this)
		{
			// The reply's second parameter must hold a Double; it is truncated to int to form the
			// key.
			Integer resultPtr = new Integer(((Double) parameters.get(1).getValue()).intValue());
			resultObj = (IModuleCallResult) pendingResults.get(resultPtr);
			if (resultObj != null)
			{
				pendingResults.remove(resultPtr);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.toString(38 - 40, "") + resultPtr);
			}
		}

		// The callback runs outside the lock, and an unknown number only logs, so a registered
		// result fires at most once.
		if (resultObj != null)
			resultObj.onResult(client, request, parameters);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
