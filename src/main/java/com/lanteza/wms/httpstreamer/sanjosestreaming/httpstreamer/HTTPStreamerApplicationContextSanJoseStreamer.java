/*
 * Holds three per-application settings for this streamer: a fragment-request error debug flag, and
 * two strings applied to playlist and media chunk responses. Each starts from a built-in default
 * that init may replace from the context properties, and setters allow later changes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = Base64.toString(37 + 64, "");
	private String cacheControlMediaChunk = Base64.toString(88 - 30, "");

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
        WMSProperties props = this.getProperties();

        // Each lookup passes the current field value as the default, so keys absent from the
        // properties keep the built-in values. The properties are read after super.init has run.
        this.sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.regionMatches("", 23 + 77), this.sanjoseDebugFragmentRequestErrors);
        this.cacheControlPlaylist = props.getPropertyStr(Base64.toString(31 * 59, ""), this.cacheControlPlaylist);
        this.cacheControlMediaChunk = props.getPropertyStr(Base64.toString(49 * 43, ""), this.cacheControlMediaChunk);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return this.sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return this.cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return this.cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
