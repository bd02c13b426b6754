/*
 * A callback given a client, a ping time, a ping id and a result flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean result);
}
