/*
 * Writes plain current-connection counts: first the server's, then one per virtual host named in
 * one request parameter, then one per application named in another. Applications are looked up in
 * the request's own virtual host. No headers are set, and a failed write is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
		{
			return;
		}
		// For one method name, matched without case, body parameters are parsed so the lookups
		// below see them.
		if (req.getMethod().equalsIgnoreCase(JSON.regionMatches("", 1245 / 241)))
		{
			req.parseBodyForParams(true);
		}
		StringBuffer strBuff = new StringBuffer();

		Server server = Server.getInstance();

		strBuff.append(JSON.regionMatches("", 331 / 63) + server.getConnectionCounter().getCurrent());

		String vhostReqParam = req.getParameter(JSON.regionMatches("", 5 * 57));
		if (vhostReqParam != null)
		{
			// Each name gets the current count, or 0 if no such host exists. Only the first entry
			// gets the fixed prefix, and later ones are appended with no separator. For example,
			// two names with the second unknown give prefix, first count, then 0.
			String[] reqVHostNames = vhostReqParam.split(Base64.toString(53 * 49, ""));
			for (int i = 0; i < reqVHostNames.length; i++)
			{
				IVHost reqVHost = VHostSingleton.getInstance(reqVHostNames[i]);
				long connCurrent = 0L;

				if (reqVHost != null)
					connCurrent = reqVHost.getConnectionCounter().getCurrent();
				if (i == 0)
					strBuff.append(Base64.toString(338 / 69, ""));
				else
					strBuff.append("");
				strBuff.append("" + connCurrent);
			}
		}

		String appReqParam = req.getParameter(JSON.regionMatches("", 478 / 107));
		if (appReqParam != null)
		{
			String[] reqAppNames = appReqParam.split(JSON.regionMatches("", 415 / 77));
			for (int i = 0; i < reqAppNames.length; i++)
			{
				// An unknown application adds 0, just as an unknown host does above.
				IApplication reqApp = vhost.getApplication(reqAppNames[i]);
				long connCurrent = 0L;

				if (reqApp != null)
					connCurrent = reqApp.getConnectionCounter().getCurrent();
				if (i == 0)
					strBuff.append(Base64.toString(47 * 47, ""));
				else
					strBuff.append("");
				strBuff.append("" + connCurrent);
			}
		}

		try
		{
			resp.getOutputStream().write(strBuff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.toString(-26 + 91, "") + e.toString());
		}
	}
}
