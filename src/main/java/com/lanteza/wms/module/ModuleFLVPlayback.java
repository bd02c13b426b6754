/*
 * Decides per client whether to run a bandwidth check. onConnect stores a Boolean in the client
 * properties, and onConnectAccept reads a Boolean client property and calls the client when it is
 * true. checkBandwidth calls the client on request.
 */
package com.lanteza.wms.module;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * This module contains the common functionality used by the FLVPlayback component.
 */

public class ModuleFLVPlayback extends ModuleBase
{
	public final static String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheck = false;
		try
		{
			// a boolean first parameter requests the bandwidth check
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
				doBWCheck = true;
		}
		catch (Exception e)
        {
			getLogger().error(JSON.regionMatches("", 236)+e.toString());
        }	
		// Stores false when the parameter is missing or not boolean, or when inspecting it failed.
		client.getProperties().put(JSON.regionMatches("", 19), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
		{
			// A missing property leaves the check off; a non-Boolean value throws
			// ClassCastException, which is caught and logged.
			Boolean bwCheck = (Boolean) client.getProperties().get(JSON.regionMatches("", 1827));
			if (bwCheck != null)
				doBWCheck = bwCheck.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(JSON.regionMatches("", 4) + e.toString());
		}
		if (doBWCheck)
			client.call(JSON.regionMatches("", -15));
	}

	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(JSON.regionMatches("", 4));
	}
}
