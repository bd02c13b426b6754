/*
 * Extends IHTTPProvider with init, a canHandle test on a URL, get/set pairs for request filter and
 * authentication method strings, and callbacks for binding to and unbinding from a host port.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String url);
	public String getRequestFilters();
	public void setRequestFilters(String requestFilters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
	public void onBind(IVHost vhost, HostPort hostPort);
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
