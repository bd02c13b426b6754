/*
 * Dispatches one raw request to the HTTP providers registered on the request's host port. It wraps
 * the message once in HTTPRequest and HTTPResponse and passes the same pair to each provider it
 * tries.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> httpProviders = hostPort==null?null:hostPort.getHttpProviders();
		// Without a host port or provider list the method returns without touching the response.
		if (httpProviders != null)
		{
			HTTPRequest request = new HTTPRequest(requestMessage);
			HTTPResponse response = new HTTPResponse(responseMessage);

			String requestPath = requestMessage.getPath();
			// the first provider that accepts the path handles the request
			for(IHTTPProvider httpProvider : httpProviders)
			{
				try
				{
					// Null entries are skipped, and providers that are not IHTTPProvider2 are
					// tried for every path.
					if (httpProvider == null || (httpProvider instanceof IHTTPProvider2 && !((IHTTPProvider2)httpProvider).canHandle(requestPath)))
						continue;
					httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
					return;
				}
				catch(Exception e)
				{
					// A provider that throws does not end dispatch: the next one gets the same
					// request and response objects.
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.regionMatches("", 55 - -40)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
