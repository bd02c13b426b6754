/*
 * Answers a request with a not-found status and nothing else, leaving the request unread.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class FCSRequestAdapter
{
	// RTMPT ident probes: the server does not identify itself, so the tunnel goes on with open
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
