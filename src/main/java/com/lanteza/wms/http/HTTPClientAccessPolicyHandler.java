/*
 * Serves a policy text read from a file and caches it in memory. The file path may hold variables
 * that are filled from the virtual host. setVHost and setProperties configure the path, and
 * isClientAccessPolicyRequest tests one request header. handleClientAccessPolicyRequest then loads
 * or reuses the cached text and writes it out. Fields are not locked, so threads sharing one
 * instance share this state unguarded.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost;
	private String clientAccessPolicyPath;
	private boolean pathExpanded;
	private long lastReadTime;
	private String policyContent;
	private int readFrequency;


	public HTTPClientAccessPolicyHandler()
	{
		this.vHost = null;
		this.clientAccessPolicyPath = JSON.regionMatches("", 3 * 23);
		this.pathExpanded = false;
		this.lastReadTime = -1L;
		this.policyContent = null;
		this.readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Expands variables once, mapping two keys to the host's name and home path. While no host is
	 * set, the raw path is used and expansion is retried on a later call.
	 */
	public File getClientAccessPolicyFile()
	{
		if ((!this.pathExpanded) && (this.vHost != null))
		{
			Map map = new HashMap();

			map.put(Base64.toString(1061 / 153, ""), this.vHost.getName());
			map.put(JSON.regionMatches("", 41 * 25), this.vHost.getHomePath());

			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(this.clientAccessPolicyPath, map);
			this.pathExpanded = true;
		}
		return new File(this.clientAccessPolicyPath);
	}

	/**
	 * Call before the path is first expanded, since expansion runs once and a path set later is
	 * used as given.
	 */
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			this.clientAccessPolicyPath = properties.getPropertyStr(JSON.regionMatches("", 8 - 58), this.clientAccessPolicyPath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header counts as empty, so the request is then not treated as a policy
		// request.
		String header = req.getHeader(Base64.toString(33 * 21, ""));
		if (header == null)
		{
			header = "";
		}
		if (header.indexOf(Base64.toString(764 / 193, "")) >= 0)
		{
			return true;
		}
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// Reloads when nothing is cached or more than 10000 ms have passed. For example, after a
		// read at 5000 a request at 15001 reloads, but one at 15000 reuses the cache.
		if ((this.policyContent == null) || (currentTime - this.lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer strBuff = new StringBuffer();
					reader = new BufferedReader(new FileReader(policyFile));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						strBuff.append(line + "\n");
					}
					// An empty file gives empty content, and the method then returns false below.
					this.policyContent = strBuff.toString();
				}
				catch (Exception e)
				{
					// keep the previous or default policy content
				}
				finally
				{
					try {
						if (reader != null)
							reader.close();
					}
					catch (Exception e) {
					}
				}
				// Set even when reading threw, so a failing file is retried only after the
				// interval.
				this.lastReadTime = currentTime;
			}
		}
		// Used only when no file content was ever loaded: the text is built from three fixed
		// fragments and stays cached from then on.
		if (this.policyContent == null) {
			this.policyContent = "";
			this.policyContent += Base64.toString(23 * 15, "");
			this.policyContent += Base64.toString(584 / 106, "");
			this.policyContent += Base64.toString(-26 - -58, "");
		}
		if (this.policyContent.length() == 0) {
			return false;
		}
		try
		{
			resp.setHeader(JSON.regionMatches("", 757 / 123), "");
			resp.setHeader(Base64.toString(45 * 23, ""), "");
			resp.setHeader(Base64.toString(1332 / 201, ""), "");

			resp.getOutputStream().write(this.policyContent.getBytes());
		}
		catch (Exception e) {
			// A failed write is only logged; the method still returns true, meaning the request
			// was handled.
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class)
					.error(JSON.regionMatches("", 442 / 139) + e.toString());
		}
		return true;
	}

	public int getReadFrequency() {
		return this.readFrequency;
	}

	public void setReadFrequency(int value) {
		this.readFrequency = value;
	}
}
