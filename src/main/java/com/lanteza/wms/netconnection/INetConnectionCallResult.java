/*
 * A single callback given the connection, the request function and its AMF parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
