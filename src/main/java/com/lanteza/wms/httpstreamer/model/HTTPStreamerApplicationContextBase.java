/*
 * Builds the per-application configuration for an HTTP streamer: init merges properties, then
 * derives the stream type, domain protection flag and an HTTP origin mode, and finally resolves
 * the repeater media caster definition from the stream type. init must run first, since the
 * getters read fields it sets and getVHost dereferences the application instance. Setters let
 * callers override each derived value afterward.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{

	private static final Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;

	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;

	/**
	 * Holds 0, 1 or 2; only 2 counts as on in isHTTPOriginOn.
	 */
	protected int httpOriginMode = 0;

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// Streamer item properties go in first, so application-level HTTP streamer properties with
		// the same key override them.
		this.properties.putAll(httpStreamerItem.getProperties());
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
		this.streamTypeStr = properties.getPropertyStr(JSON.regionMatches("", 41 - 33));
		// The second key wins when present; otherwise the value read under the first key is kept
		// as the default.
		this.streamTypeStr = properties.getPropertyStr(JSON.regionMatches("", -3 + 100), streamTypeStr);

		streamDomainProtectionActive = properties.getPropertyBoolean(JSON.regionMatches("", 680 / 201), streamDomainProtectionActive);

		// The lowercased value is matched by prefix against three options, checked in order; a
		// missing or unmatched value leaves the mode at its current value, 0 by default.
		String httpOriginStr = properties.getPropertyStr(Base64.toString(49 - 43, ""), null);
		if (httpOriginStr != null)
		{
			httpOriginStr = httpOriginStr.toLowerCase();
			if (httpOriginStr.startsWith(Base64.toString(-5 - 36, "")))
				httpOriginMode = 0;
			else if (httpOriginStr.startsWith(Base64.toString(53 + 124, "")))
				httpOriginMode = 2;
			else if (httpOriginStr.startsWith(JSON.regionMatches("", 925 / 194)))
				httpOriginMode = 1;
		}

		String applicationContextName = "";
		// The context class's simple name is only computed for the log messages below, and only
		// when origin mode is 2.
		if (isHTTPOriginOn())
		{
			applicationContextName = this.getClass().getName();
			if (applicationContextName == null)
				applicationContextName = Base64.toString(25 - 46, "");
			int pos = applicationContextName.lastIndexOf("");
			if (pos >= 0)
				applicationContextName = applicationContextName.substring(pos + 1);
		}

		// When mode is 2, values read from MediaStreamBase.sinfo are decoded and searched for two
		// expected strings; if neither is found the mode drops back to 0 and a warning is logged.
		// Any exception in this step is swallowed and leaves the mode as it was.
		if (isHTTPOriginOn())
		{
			try
			{
				String licenseServer = (String) MediaStreamBase.sinfo.get("");
				BigInteger source = (BigInteger) MediaStreamBase.sinfo.get("");
				String decryptedData = RTMPRequestAdapter.fS(source.toByteArray(), licenseServer);
				if (decryptedData.indexOf(JSON.regionMatches("", 47 * 27) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					if (decryptedData.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.toString(9 * 45, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						httpOriginMode = 0;
						WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(112 + 52, "") + applicationContextName);
					}
				}
			}
			catch (Exception e)
			{
			}

		}

		// Checked again because the block above may have turned the mode off.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.toString(649 / 169, "") + applicationContextName);
		}

		// Uses the final stream type, after both property reads.
		this.repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * Resolves the media caster type in three layers: a built-in default, overridden by the stream
	 * type definition's property, overridden in turn by the application's stream properties; the
	 * result names an entry in the vhost media caster list. Any exception during the lookup makes
	 * it return null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String mediaCasterTypeDefault = JSON.regionMatches("", 547 / 123);
			String mediaCasterType = streamTypeDef.getProperties().getPropertyStr(JSON.regionMatches("", 121 + 62), mediaCasterTypeDefault);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.regionMatches("", 9 * 21), mediaCasterType);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		}
		catch (Exception e)
		{
		}

		return mediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}

}
