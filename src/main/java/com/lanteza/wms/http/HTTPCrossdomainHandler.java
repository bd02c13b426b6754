/*
 * Serves a cross-domain policy body from a file whose path can be set through properties and may
 * contain variables filled from the virtual host's name and home path. The file is read into a
 * cache and read again only when nothing is cached or the last read is older than
 * CROSSDOMAIN_READ_FREQUENCY. If no file content is available, built-in fallback text is cached
 * instead. Call setVHost and setProperties before the first request, because the path is expanded
 * only once.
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

public class HTTPCrossdomainHandler
{
	/**
	 * Interval in milliseconds after which the cached crossdomain file is read again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	/**
	 * Supplies the values for the path variables; while it is null the path is used exactly as
	 * configured.
	 */
	private IVHost vHost = null;
	private String filePath = JSON.regionMatches("", 34 - 17);
	private boolean pathExpanded = false;
	/**
	 * Starts at -1 so that, together with a null cache, the first request always tries to read the
	 * file.
	 */
	private long lastReadTime = -1L;
	private String cachedContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public File getCrossdomainFile()
	{
		// variables in the configured path are expanded only once, on first use
		if (!pathExpanded && vHost != null)
		{
			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(JSON.regionMatches("", 372 / 112), vHost.getName());
			variableMap.put(JSON.regionMatches("", 127 + 18), vHost.getHomePath());
			// Runs with the path as it stands, so a later setProperties call replaces it with a
			// raw path that is never expanded again.
			filePath = SystemUtils.expandEnvironmentVariables(filePath, variableMap);
			pathExpanded = true;
		}
		return new File(filePath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			filePath = properties.getPropertyStr(Base64.toString(9 + 100, ""), filePath);
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		boolean isCrossdomain = false;
		String userAgent = req.getHeader(JSON.regionMatches("", 111 + 60));
		if (userAgent == null)
		{
			userAgent = "";
		}
		// A missing header is treated as empty text, and a match anywhere in the value counts.
		if (userAgent.indexOf(Base64.toString(76 - 27, "")) >= 0)
		{
			isCrossdomain = true;
		}
		return isCrossdomain;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// Example: after a read at t=0, a request at t=10000 reuses the cache, and one at t=10001
		// reads the file again.
		if (this.cachedContent == null || (curTime - this.lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			// A missing file leaves lastReadTime untouched, so every later request checks for the
			// file again.
			if (file.exists())
			{
				BufferedReader bufferedReader = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					bufferedReader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						// Each line is rebuilt with a trailing newline, whatever line endings the
						// file had.
						buff.append(line + "\n");
					}
					// The cache is replaced only after the whole file has been read, so a read
					// error keeps the previous content.
					this.cachedContent = buff.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (bufferedReader != null)
					{
						try
						{
							bufferedReader.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Also set after a failed read, so a failing file is not retried until the
				// interval passes.
				this.lastReadTime = curTime;
			}
		}
		// fallback content when no file could be read
		if (this.cachedContent == null)
		{
			// Fills the cache only when nothing has ever been read, and this text then serves as
			// cached content until the file can be read.
			this.cachedContent = "";
			this.cachedContent += JSON.regionMatches("", 44 + 91);
			this.cachedContent += Base64.toString(59 - -39, "");
			this.cachedContent += Base64.toString(228 / 65, "");
			this.cachedContent += JSON.regionMatches("", 49 - 38);
		}

		// An empty file gives empty content, and the method then returns false without writing
		// anything.
		if (this.cachedContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.toString(1004 / 163, ""), "");
			resp.setHeader(JSON.regionMatches("", 45 - 33), "");
			resp.setHeader(Base64.toString(15 * 59, ""), "");
			resp.getOutputStream().write(this.cachedContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.regionMatches("", 29 * 17) + e.toString());
		}
		// Returns true even when writing failed, because the error is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
