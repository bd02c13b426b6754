/*
 * Declares a handler that receives each HTTP request together with its virtual host and response
 * object, and that takes configuration properties.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void setProperties(WMSProperties properties);
}
