/*
 * Per-application state for one HTTP streamer. init ties it to an application instance and a
 * streamer item, and the other members get and set the stream type string, the repeater media
 * caster definition, domain protection and an origin mode.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
	public boolean isStreamDomainProtectionActive();
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int httpOriginMode);
	public boolean isHTTPOriginOn();
}
