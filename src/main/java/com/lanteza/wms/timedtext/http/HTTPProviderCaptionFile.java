/*
 * Serves a stream's caption file over HTTP. onHTTPRequest authenticates, reads a request header
 * holding the original streaming URL, and parses it with CupertinoStreamingURL into a stream name
 * and an application/instance path. It checks that the application and instance exist on the
 * virtual host, reads the file chosen by resolveCaptionFile, and writes it to the response, or
 * sets 404 when nothing was read. resolveCaptionFile needs the host that onBind stores: it expands
 * a path template with the host's name and home path, and uses isInsideFolder to require that the
 * file lies under the template's base directory.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> CLASS = HTTPProviderCaptionFile.class;
	
	/**
	 * Host captured at bind time and read only by resolveCaptionFile; onHTTPRequest uses the host
	 * passed with each request.
	 */
	private IVHost vhost = null;
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort); 
		// Without this assignment resolveCaptionFile skips template expansion and the folder
		// check.
		this.vhost = vhost;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String contentType = Base64.toString(12,"");

		String streamName = null;

		// A request with no query string is only logged, and no response code or body is set here.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",82));
		}
		else
		{
			String origUrl = null;
			String urlStr = null;
			String instancePath = null;

			// get the original url from the request header
			origUrl = req.getHeader(JSON.regionMatches("",115)); //$NON-NLS-1$
			if (origUrl != null)
			{
				// cut the url at the separator
				int nLenQualityInfo = origUrl.indexOf(""); //$NON-NLS-1$
				if (nLenQualityInfo >= 0)
					origUrl = origUrl.substring(0, nLenQualityInfo);

				// parse the original url
				String decodedUrl = HTTPStreamerUtils.urlDecode(origUrl);
				// The URL is decoded before parsing, so percent-encoded application and stream
				// names come out in plain form.
				CupertinoStreamingURL httpCupertinoRequest = new CupertinoStreamingURL(decodedUrl, false);
				if (httpCupertinoRequest != null)
				{
					streamName = httpCupertinoRequest.getStreamName();
					// App name and instance name are joined here so they can be split apart again
					// further down.
					instancePath = httpCupertinoRequest.getAppName()+""+httpCupertinoRequest.getAppInstanceName(); //$NON-NLS-1$
				}
				
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",85) + decodedUrl); //$NON-NLS-1$
				}
				else
				{			
					// app name and instance path
					urlStr = instancePath;
					
					// set the default app instance name
					String appName = urlStr;
					String appInstanceName = JSON.regionMatches("",3);
	
					// find the app name
					int appInstanceBreak = urlStr.indexOf(""); //$NON-NLS-1$
					// A break at position 0 is ignored, so the split never yields an empty app
					// name; the default instance name is then kept.
					if (appInstanceBreak > 0)
					{
						appInstanceName = urlStr.substring(appInstanceBreak + 1);
						appName = urlStr.substring(0, appInstanceBreak);
					}
					
					// Application and instance are looked up only to confirm they exist; neither
					// is used after the checks.
					IApplication appInst = vhost.getApplication(appName);
					if (appInst == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.toString(16,"")+appName); //$NON-NLS-1$
					}
					else if (appInst.getAppInstance(appInstanceName) == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",5)+appName+""+appInstanceName); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						String captionFileData = null;
						// resolve the caption file for the stream
						File timedTextXMLFile = resolveCaptionFile(streamName);
						
						// check if the timed text file exist
						if (timedTextXMLFile != null && timedTextXMLFile.exists())
						{
							// Declared outside the try so the finally block can close it.
							BufferedReader bufferedReader = null;
							try
							{
			        			StringBuffer stringBuffer = new StringBuffer();
			        			
			          		    bufferedReader = new BufferedReader(new FileReader(timedTextXMLFile));
			
			        			String line = null;
			        			// readLine strips line terminators, so each line is rejoined with
			        			// "\n". A file with no lines yields an empty string, which leads
			        			// to a 404 below.
			        			while ((line = bufferedReader.readLine()) != null)
			        				stringBuffer.append(line + "\n"); //$NON-NLS-1$
		        			
			        			captionFileData = stringBuffer.toString();
		        			}
			  				catch (Exception e)
			  				{
							}		
							finally
							{
								// If opening the file fails, bufferedReader is still null; the
								// NullPointerException from close is caught by the empty handler.
								try
								{
									bufferedReader.close();
								}
								catch (Exception e)
								{
								}
							}
						}
		
						try
						{
							// A missing file, a path rejected by resolveCaptionFile, a read error
							// and an empty file all end here as a 404.
							if (!StringUtils.isEmpty(captionFileData))
							{
								resp.setHeader(JSON.regionMatches("",6), contentType);
								// getBytes uses the platform default charset.
								resp.getOutputStream().write(captionFileData.getBytes());
							}
							else		
							{
								resp.setResponseCode(404);
							}
						}
						catch (Exception e)
						{
							// Write failures are only logged; the response code is left as it was.
							WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",4) + e.toString());
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the expanded path falls outside the base directory; onHTTPRequest treats
	 * that the same as a missing file.
	 */
	private File resolveCaptionFile(String streamName)
	{
		String modulePath = ""; //$NON-NLS-1$

		if (vhost != null)
		{
			Map<String, String> exprParams = new HashMap<String, String>();
			exprParams.put(Base64.toString(56,""), vhost.getName());
			exprParams.put(JSON.regionMatches("",2457), vhost.getHomePath());
	
			modulePath = SystemUtils.expandEnvironmentVariables(Base64.toString(95,"")+streamName, exprParams); //$NON-NLS-1$

			String basePath = SystemUtils.expandEnvironmentVariables(Base64.toString(95,""), exprParams); //$NON-NLS-1$
			File baseDir = new File(basePath);
			// A base path without a trailing separator is treated as ending in a file-name prefix,
			// so its parent becomes the base: "/data/captions/pre" gives "/data/captions".
			if (basePath.length() > 0 && !basePath.endsWith("/") && !basePath.endsWith(File.separator)) //$NON-NLS-1$
				baseDir = baseDir.getAbsoluteFile().getParentFile();

			File captionFile = new File(modulePath);
			// A stream name containing ".." that canonicalizes outside the base is rejected here.
			if (baseDir == null || !isInsideFolder(baseDir, captionFile))
				return null;
			return captionFile;
		}

		return new File(modulePath);		
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
	 * appended so that base "/a/b" does not accept "/a/bc/x". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
