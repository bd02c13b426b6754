/*
 * Answers an authenticated request with the server name, version and build number, placed twice
 * into a template of fixed fragments. A failed write is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// line2 keeps a copy of this text before line1 is reassigned, so the wrapped result
		// contains the same version string twice.
		String line1 = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 1077 / 238) + ReleaseInfo.getBuildNumber();
		String line2 = line1;

		line1 = Base64.toString(336 / 54, "") + line1 + JSON.regionMatches("", 861 / 182) + line2 + JSON.regionMatches("", 860 / 225);
		try
		{
			resp.getOutputStream().write(line1.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.regionMatches("", 45 * 47) + e.toString());
		}

	}

}
