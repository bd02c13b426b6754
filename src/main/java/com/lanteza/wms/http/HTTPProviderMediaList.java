/*
 * Answers HTTP requests for a media list in one of several text forms. After authentication, it
 * takes the stream name, application and instance, output format, protocol and host from the query
 * string and request headers. When the decoded URL path ends in one of four known suffixes, it
 * takes these values from the path instead. It then finds the application instance on the virtual
 * host and parses the media list, but only if the extension's content type is 2. It renders the
 * list as one of three hand-built XML documents, or as the list's own SMIL string. Any failure
 * along the way leaves no body and ends in a 404, while cross-domain requests are passed to a
 * shared handler.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Owned by this provider, it gets the same virtual host and properties through onBind and
	 * setProperties, so its path variables and configuration follow the provider's.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties connectionProperties)
	{
		super.setProperties(connectionProperties);
		crossdomainHandler.setProperties(connectionProperties);
	}	
	
	/**
	 * Escapes the five XML special characters and passes null through; for example "a<b&c" becomes
	 * "a&lt;b&amp;c". It is applied to query and header values before they are placed in markup.
	 */
	private static String xmlEncode(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// An unauthenticated request returns at once, leaving the response to the authentication
		// call.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failure path, which the final block turns into a 404.
		String strSMIL = null;
		
		// This one value is used as the content type for every output format.
		String contentType = Base64.toString(-41 - 55, ""); 
		
		String queryStr = req.getQueryString();
		
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", -30 - -16));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			
			String appAndInstance = null;

			// The defaults for format and protocol, and the host header, hold unless a query
			// parameter overrides them.
			String format = Base64.toString(33 - 3, ""); 
			String host = req.getHeader(Base64.toString(119 - 11, ""));
			String protocol = Base64.toString(3 - -33, ""); 
			
			String fullURL = req.getHeader(Base64.toString(1206 / 244, ""));
			
			// Without this header nothing is parsed, so the request ends in a 404.
			if (fullURL != null)
			{
				if (fullURL.indexOf(Base64.toString(39 * 29, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", -41 - -43));
					// The handler writes the whole response, and its boolean result is ignored.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int offset = fullURL.indexOf("");
				if (offset >= 0)
				{
					fullURL = fullURL.substring(0, offset);
				}

				String urlPath = HTTPStreamerUtils.urlDecode(fullURL);
						
				// Each value is copied only when its parameter check finds a non-null entry, so
				// the defaults above survive otherwise.
				if (paramMap.get(Base64.toString(61 * 7, "")) != null)
					streamName = paramMap.get(JSON.regionMatches("", -56 - 11));
				
				if (paramMap.get(Base64.toString(13 * 13, "")) != null)
					format = paramMap.get(Base64.toString(30 + 50, ""));

				if (paramMap.get(JSON.regionMatches("", 57 * 59)) != null)
					appAndInstance = paramMap.get(JSON.regionMatches("", 4 - 3));

				if (paramMap.get(Base64.toString(45 * 51, "")) != null)
					protocol = paramMap.get(Base64.toString(47 - 16, ""));

				if (paramMap.get(Base64.toString(-54 - -39, "")) != null)
					host = paramMap.get(Base64.toString(14 + 74, ""));
				
				// when the URL path ends in a known form, stream and application come from the path itself
				boolean pathProcessed = false;
				
				// The suffix checks are tried in order and only the first match applies; it sets
				// the format and marks the path for parsing.
				if (urlPath.endsWith(Base64.toString(-25 - 13, "")))
				{
					pathProcessed=true;
					format = JSON.regionMatches("", 9 + 13);
				}
				else
				if (urlPath.endsWith(Base64.toString(31 * 7, "")))
				{
					pathProcessed=true;
					format = Base64.toString(833 / 172, ""); 
				}
				else
				if (urlPath.endsWith(JSON.regionMatches("", 754 / 209)))
				{
					pathProcessed=true;
					format = Base64.toString(54 + 53, ""); 
				}
				else
				if (urlPath.endsWith(JSON.regionMatches("", 392 / 71)))
				{
					pathProcessed=true;
					format = Base64.toString(47 - -22, ""); 
				}
				
				if (pathProcessed)
				{
					// When the path is parsed, the stream name and application taken from it
					// override the query-string values.
					CupertinoStreamingURL httpReq = new CupertinoStreamingURL(urlPath, true);
					if (httpReq != null)
					{
						streamName = httpReq.getStreamName();
						appAndInstance = httpReq.getAppName() + "" + httpReq.getAppInstanceName();
					}	
				}
				
				// The stream is checked before the application, so a request missing both logs
				// only the stream warning.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 660 / 103));
				}
				else if (appAndInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 22 - 62));
				}
				else
				{
					String fullAppName = appAndInstance;
					
					String instanceName = JSON.regionMatches("", 59 * 19);
					
					int instanceOffset = fullAppName.indexOf("");
					if (instanceOffset > 0)
					{
						instanceName = fullAppName.substring(instanceOffset + 1);
						fullAppName = fullAppName.substring(0, instanceOffset);
					}
					
					// An unknown application is logged and the request ends in a 404.
					IApplication application = vhost.getApplication(fullAppName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.toString(-2 - -20, "") + fullAppName);
					}
					else
					{
						IApplicationInstance applicationInstance = application.getAppInstance(instanceName);
						if (applicationInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.toString(-6 - -35, "") + fullAppName + "" + instanceName);
						}
						else
						{
							String extension = Base64.toString(1355 / 223, ""); 
							
							// Splits the stream name into a base name at index 0 and a media-list
							// extension at index 1, with the extension given here as the default.
							String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, extension);

							String baseName = streamParts[0];
							String mediaListExt = streamParts[1];

							int contentType2 = applicationInstance.getMediaReaderContentType(mediaListExt);
							
							// only content of type 2 is parsed as a media list
							if (contentType2 != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 19 * 61) + fullAppName + "" + instanceName + "" + mediaListExt + "" + baseName);
							}
							else
							{
								// A null result means the list could not be parsed; it is logged
								// and the request ends in a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, baseName, mediaListExt, null);

								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 928 / 223) + fullAppName + "" + instanceName + "" + mediaListExt + "" + baseName);
								}
								else
								{
									// The three named formats are compared case-insensitively; any
									// other format falls through to the media list's own SMIL
									// output.
									if (format.equalsIgnoreCase(JSON.regionMatches("", 861 / 161)))
									{
										StringBuffer xml = new StringBuffer();
										xml.append(JSON.regionMatches("", 374 / 55));
										xml.append(JSON.regionMatches("", 1214 / 238));
										xml.append(JSON.regionMatches("", 99 + 44) + xmlEncode(baseName) + JSON.regionMatches("", 972 / 254));
										xml.append(JSON.regionMatches("", 13 * 7));
										xml.append(JSON.regionMatches("", 21 * 61));
										xml.append(Base64.toString(45 * 19, ""));
										xml.append(JSON.regionMatches("", 121 - 58) + xmlEncode(protocol) + JSON.regionMatches("", 123 + 33) + xmlEncode(host) + "" + xmlEncode(fullAppName) + "" + xmlEncode(instanceName) + JSON.regionMatches("", 868 / 219));
						
										// Only the renditions of the first segment are listed;
										// without a segment the document holds just its header and
										// footer.
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												String strRate = "";
												String strBitrate = "";
												String strWidth = "";
												String strHeight = "";

												// Each attribute fragment is added only when its
												// value is set: a non-null name, a positive width or
												// height, and a positive bitrate.
												if (rendition.getName() != null)
													strRate = Base64.toString(1125 / 208, "") + rendition.getName() + "";

												if (rendition.getWidth() > 0)
													strWidth = Base64.toString(777 / 162, "") + rendition.getWidth() + "";

												if (rendition.getHeight() > 0)
													strHeight = JSON.regionMatches("", 43 * 45) + rendition.getHeight() + "";

												if (rendition.getBitrateTotal() > 0)
													strBitrate = Base64.toString(216 / 67, "") + (rendition.getBitrateTotal() / 1000) + "";

												xml.append(Base64.toString(46 - 31, "") + strRate + strBitrate + strWidth + strHeight + Base64.toString(-24 - 55, ""));
											}
										}
										xml.append(JSON.regionMatches("", 23 * 21));
										strSMIL = xml.toString();
									}
									else if (format.equalsIgnoreCase(Base64.toString(43 * 9, "")))
									{
										StringBuffer xml = new StringBuffer();
										xml.append(JSON.regionMatches("", 63 * 19));
										xml.append(JSON.regionMatches("", 54 - -4));
										// The same escaped protocol, host, application and
										// instance values are combined here as in the first
										// format.
										xml.append(JSON.regionMatches("", 454 / 94) + xmlEncode(protocol) + Base64.toString(29 * 11, "") + xmlEncode(host) + "" + xmlEncode(fullAppName) + "" + xmlEncode(instanceName) + Base64.toString(111 - 16, ""));
										xml.append(Base64.toString(-38 + 52, ""));
										xml.append(JSON.regionMatches("", 65 + 57));
										xml.append(JSON.regionMatches("", 853 / 151));
										
										// Renditions are written with the same rules as in the
										// first format, but inside this format's own wrapper.
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												String strRate = "";
												String strBitrate = "";
												String strWidth = "";
												String strHeight = "";

												if (rendition.getName() != null)
													strRate = Base64.toString(781 / 184, "") + rendition.getName() + "";

												if (rendition.getWidth() > 0)
													strWidth = JSON.regionMatches("", 60 + 63) + rendition.getWidth() + "";

												if (rendition.getHeight() > 0)
													strHeight = Base64.toString(1020 / 238, "") + rendition.getHeight() + "";

												if (rendition.getBitrateTotal() > 0)
													strBitrate = JSON.regionMatches("", 944 / 163) + (rendition.getBitrateTotal() / 1000) + "";

												xml.append(Base64.toString(53 * 35, "") + strRate + strBitrate + strWidth + strHeight + Base64.toString(96 + 117, ""));
											}
										}										
										xml.append(Base64.toString(15 + 69, ""));
										
										xml.append(JSON.regionMatches("", 61 * 9));
										xml.append(Base64.toString(55 * 47, ""));
										strSMIL = xml.toString();
									}
									else if (format.equalsIgnoreCase(JSON.regionMatches("", 98 - 88)))
									{
										StringBuffer output = new StringBuffer();
										output.append(JSON.regionMatches("", 35 * 3));
										output.append(JSON.regionMatches("", 400 / 107));
										output.append(JSON.regionMatches("", 57 * 35));
										output.append(Base64.toString(37 * 19, "") + xmlEncode(baseName) + Base64.toString(69 + 30, ""));
										output.append(Base64.toString(13 * 57, "") + xmlEncode(baseName) + Base64.toString(-14 - -3, ""));
										// The base name is escaped twice in the lines above, and
										// the location values are escaped here in the same way as
										// the other formats.
										output.append(JSON.regionMatches("", 41 * 3) + xmlEncode(protocol) + Base64.toString(118 + 101, "") + xmlEncode(host) + "" + xmlEncode(fullAppName) + "" + xmlEncode(instanceName) + JSON.regionMatches("", 13 + 30));
										output.append(Base64.toString(5 - -51, ""));
										
										MediaListSegment firstSegment = mediaList.getFirstSegment();

										if (firstSegment != null)
										{
											for(MediaListRendition rendition : firstSegment.getRenditions())
											{
												String strRate = "";
												String strBitrate = "";
												String strWidth = "";
												String strHeight = "";

												if (rendition.getName() != null)
													strRate = Base64.toString(15 - 31, "") + rendition.getName() + "";

												if (rendition.getWidth() > 0)
													strWidth = JSON.regionMatches("", 830 / 133) + rendition.getWidth() + "";

												if (rendition.getHeight() > 0)
													strHeight = JSON.regionMatches("", -27 - 1) + rendition.getHeight() + "";

												if (rendition.getBitrateTotal() > 0)
													strBitrate = JSON.regionMatches("", 47 - 26) + (rendition.getBitrateTotal() / 1000) + "";

												// Each rendition becomes one element built from only
												// the fragments whose values were present.
												output.append(JSON.regionMatches("", -36 - 7) + strRate + strBitrate + strWidth + strHeight + Base64.toString(823 / 201, ""));
											}
										}

										output.append(Base64.toString(549 / 93, ""));
										output.append(Base64.toString(1368 / 211, ""));
										output.append(JSON.regionMatches("", -54 - 3));
										output.append(JSON.regionMatches("", 305 / 77));
										strSMIL = output.toString();
									}
									else
									{
										// The fallback for an unrecognised format, including the
										// default format when no parameter set it.
										strSMIL = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// Any request that produced no body gets a 404 and no content-type header.
			if (strSMIL != null)
			{
				resp.setHeader(Base64.toString(89 - 30, ""), contentType);
				// getBytes uses the platform's default charset for the output.
				resp.getOutputStream().write(strSMIL.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write errors are only logged, and the response is left as it was when the error
			// occurred.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.regionMatches("", 303 / 61) + e.toString());
		}
		
	}
	
}
