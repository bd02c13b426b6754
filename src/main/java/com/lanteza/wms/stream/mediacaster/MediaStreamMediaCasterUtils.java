/*
 * Rewrites a requested stream name into one or more origin stream URLs for repeater playback,
 * unless the name or its resolved alias contains certain substrings. The string variant of
 * mapMediaCasterName takes the origin URL template from the application instance or the client. It
 * fills in two variables derived from the client's connection URL and referrer, and decodes the
 * result into LiveMediaStreamURL entries. It then fills missing application and instance names,
 * sets each stream name to the request and joins the entries into the returned name.
 * getRepeaterOriginURLs follows the same path with fixed substitution values and returns the
 * decoded array. The stream overload wraps the string mapping together with the caller's play
 * parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{	
	/**
	 * Shared logger class for every log call in both mapping methods.
	 */
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;	

	/**
	 * Returns the unchanged name when mapping is skipped, no origin URL is set or decoding yields
	 * nothing; after an exception it returns whatever name held at that point, which may be a
	 * partly built string.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		try
		{
			boolean mapMediaCasterName = true;
			// Mapping is turned off when the alias-resolved name contains one substring while the
			// raw name lacks another; appInstance must be an ApplicationInstance, or the
			// ClassCastException is caught below.
			if (((ApplicationInstance)appInstance).internalResolveStreamAlias(name).indexOf(Base64.toString((25 * 6) + 14, "")) >= 0 && name.indexOf(JSON.regionMatches("", (19 * 7) + 32)) < 0)
				mapMediaCasterName = false;
			
			// Check if the name uses our format.  If so, don't map it
			String lname = name.toLowerCase();
			// Each check tests the lower-cased name, so matching ignores case; the first substring
			// found turns mapping off and short-circuits the remaining tests.
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", 72 + 47)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (50 * 46) + 1)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (-2 * 9) + 14)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (76 / 19) + 1)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((4 * 3) + 48, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((-13) + 6, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((36 * 5) - 176, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((-14 * 4) + 129, "")) >= 0)
				mapMediaCasterName = false;
				
			if (mapMediaCasterName)
			{
				// Get profile url info and expand it
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
				// A non-null client overrides the application instance's origin URL even when the
				// client's own value is null, which then skips mapping.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();

				// Only perform a map if we have a valid url
				if (repeaterOriginUrl != null)
				{
					// User's repeater origin url
					String repeaterOriginTarget = Base64.toString((-43) + 47, "");
					// Without a client the target keeps its default string.
					if (client != null)
					{
						
						// Get the remote URI data from the client
						String clientUrl = client.getProperties().getPropertyStr(Base64.toString((30 * 42) + 11, ""));
						if (clientUrl != null)
						{
							URI remoteURI = null;
							try
							{
								remoteURI = new URI(clientUrl);
								repeaterOriginTarget = remoteURI.getHost();
								// getPort returns -1 when the URI has no port, so only an explicit
								// port is appended, directly after the host.
								if (remoteURI.getPort() >= 0)
									repeaterOriginTarget += "" + remoteURI.getPort();
							}
							catch (Exception e)
							{
								// malformed URI: keep the default target
							}
						}
					}
					
					// User's referrer address
					String refererAuthority = Base64.toString((27 * -3) + 84, "");
					// Same host-plus-port extraction as above, applied to the referrer; a missing
					// or malformed referrer leaves the default.
					if (client != null)
					{
						String refererurl = client.getReferrer();
						if (refererurl != null)
						{
							URI refererURI = null;
							try
							{
								refererURI = new URI(refererurl);
								refererAuthority = refererURI.getHost();
								if (refererURI.getPort() >= 0)
									refererAuthority += "" + refererURI.getPort();
							}
							catch (Exception e)
							{
								// malformed URI: keep the default referrer
							}
						}
					}
					
					// The two derived values are stored under variable names that
					// expandEnvironmentVariables substitutes into the origin URL template.
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(JSON.regionMatches("", (35 * 50) + 5), repeaterOriginTarget);
					envMap.put(JSON.regionMatches("", 29 - 23), refererAuthority);
					
					String urlsStr = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, envMap);
					
					// decodeURL may return several entries; null and an empty array are logged as
					// separate errors and leave name unchanged.
					LiveMediaStreamURL[] repeaterStreamURLs = LiveMediaStreamURL.decodeURL(urlsStr, false);
					// Kept because name is rebuilt from scratch below and each URL still needs the
					// requested stream name.
					String originalName = name;
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName =appInstance.getName();
					
	                if(repeaterStreamURLs!=null)
	                {
	                	if(repeaterStreamURLs.length>0)
	                	{
	                		name = "";
	                		for(int i=0;i<repeaterStreamURLs.length;i++)
	                		{
	                			LiveMediaStreamURL liveStreamUrl = repeaterStreamURLs[i];
	                			
	                			// Empty application or instance fields inherit the current
	                			// application's names, so a template without them still points at
	                			// this application.
	                			if (liveStreamUrl.getApplication().length() <= 0 && applicationName != null)
	                				liveStreamUrl.setApplication(applicationName);
	                			if (liveStreamUrl.getAppInstance().length() <= 0 && appInstanceName != null)
	                				liveStreamUrl.setAppInstance(appInstanceName);
	                			liveStreamUrl.setStreamName(originalName);
	
								// Entries are concatenated in decode order into the single
								// returned name.
								if (name.length() > 0)
									name += "";

								name += liveStreamUrl.toString();
	                		}
	                		
							WMSLoggerFactory.getLogger(logClass).debug(Base64.toString(60 - 57, "") + originalName + Base64.toString(100 / 20, "") + urlsStr + Base64.toString((-45) + 760, "") + name);
	                	}
	                	else
	                		WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 130 - 92) + urlsStr);
	                }
	                else
	                    WMSLoggerFactory.getLogger(logClass).error(Base64.toString((29 * 3) - 37, "") + urlsStr);
				}
			}
		}
		catch (Exception e)
		{
            // Any exception, including a null name or failed cast, is logged with its stack trace
            // and not rethrown.
            WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", (4 * 52) + 1) + e.toString());
            e.printStackTrace();
		}

		return name;
	}	
	
	/**
	 * Returns decoded origin URLs for streamName, or null when neither the alias branch nor the
	 * url branch decodes anything, or when an exception occurs first.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String url, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] repeaterStreamURLs = null;
		
		try
		{
			boolean mapMediaCasterName = true;
			String mapName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// Unlike the string variant, an alias match here is decoded directly as the URL list
			// instead of only disabling mapping.
			if (mapName.indexOf(Base64.toString(22 - 18, "")) >= 0 && streamName.indexOf(Base64.toString(-20 - -47, "")) < 0)
			{
                repeaterStreamURLs = LiveMediaStreamURL.decodeURL(mapName, false);
                mapMediaCasterName = false;
			}
			
			// Check if the name uses our format.  If so, don't map it
			String lname = streamName.toLowerCase();
			if (mapMediaCasterName && lname.indexOf(Base64.toString((411 / 137) + 1, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", 112 + 57)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (19 * 8) + 163)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (27 * 92) + 15)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (6 * 128) - 3)) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((31 * -1) - 51, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(Base64.toString((11 * 1) - 15, "")) >= 0)
				mapMediaCasterName = false;
			if (mapMediaCasterName && lname.indexOf(JSON.regionMatches("", (30 * 6) + 26)) >= 0)
				mapMediaCasterName = false;
				
			// A null url skips expansion, so the result stays null unless the alias branch already
			// decoded one.
			if (mapMediaCasterName && url != null)
			{
				// Both substitution values are fixed here rather than taken from a client.
				String repeaterOriginTarget = Base64.toString((-30) + 97, "");
				String keyFqName = JSON.regionMatches("", -20 - 47);
					
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(Base64.toString((-34) + 27, ""), repeaterOriginTarget);
				envMap.put(JSON.regionMatches("", 29 * 61), keyFqName);
				
				String urlsStr = SystemUtils.expandEnvironmentVariables(url, envMap);
				
				// A null or empty decode is logged and still returned as is.
				repeaterStreamURLs = LiveMediaStreamURL.decodeURL(urlsStr, false);
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName =appInstance.getName();
				
                if(repeaterStreamURLs!=null)
                {
                	if(repeaterStreamURLs.length>0)
                	{
                		for(int i=0;i<repeaterStreamURLs.length;i++)
                		{
                			LiveMediaStreamURL liveStreamUrl = repeaterStreamURLs[i];
                			
                			if (liveStreamUrl.getApplication().length() <= 0 && applicationName != null)
                				liveStreamUrl.setApplication(applicationName);
                			if (liveStreamUrl.getAppInstance().length() <= 0 && appInstanceName != null)
                				liveStreamUrl.setAppInstance(appInstanceName);
                			// Every entry is pointed at the caller's stream name, overwriting
                			// whatever the template held.
                			liveStreamUrl.setStreamName(streamName);
                		}                		
                	}
                	else
                		WMSLoggerFactory.getLogger(logClass).error(Base64.toString((103 * 12) + 29, "") + urlsStr);
                }
                else
                    WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", (31 * 80) + 21) + urlsStr);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(Base64.toString((20 * 11) + 5, "") + e.toString());
            e.printStackTrace();
		}

		return repeaterStreamURLs;
	}	
	
	/**
	 * Maps the name through the stream's client and bundles it with the unchanged play parameters
	 * for the caller.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// A null client is passed through, in which case the application instance's origin URL is
		// used.
		name = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);		
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = name;
		mappedName.oldName = oldName;
		mappedName.ext = extension;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		
		return mappedName;
	}
	
}
