/*
 * Holds per-application settings for the DVR chunk streamer: a boolean flag and a cache-control
 * string. init first runs the base initialization, then reads both settings from the application's
 * properties. Each read uses the current field value as its default, so an absent property keeps
 * the built-in value. The setters let other code replace either value after init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Stays false unless a property or the setter overrides it.
	 */
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.toString(-50 - -4, "");

    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
    {
        super.init(appInstance, item);
        dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(JSON.regionMatches("", 34 + 77), dvrChunkDebugFragmentRequestErrors);      
        cacheControl = getProperties().getPropertyStr(Base64.toString(429 / 97, ""), cacheControl);      
    }
    
	public String getCacheControl()
	{
		return cacheControl;
	}
	
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
	
}
