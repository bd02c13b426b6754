/*
 * Holds the player adapter settings for smooth DVR playback: fixed defaults, then a codec id taken
 * from a smooth streamer application context when one is supplied, then any values found in the
 * given properties, which take precedence over both.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth 
{
	int segmentCount = 2;
	int startIndex = 1;
	boolean enableDvr = true;
	boolean enableSeek = true;
	boolean enableAudio = true;
	boolean enableVideo = true;
	boolean enableLive = true;
	boolean enableDecrypt = false;
	String codecId = JSON.regionMatches("", 27 + 55);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// Any other kind of application context, or null, leaves the default codec id in place.
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			codecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		// Null or empty properties keep the defaults, and each lookup falls back to the current
		// field value when its key is missing.
		if (props != null && !props.isEmpty())
		{
			enableDvr = props.getPropertyBoolean(Base64.toString(25 - -11, ""), enableDvr);
			enableSeek = props.getPropertyBoolean(JSON.regionMatches("", 7 * 31), enableSeek);
			enableAudio = props.getPropertyBoolean(Base64.toString(34 + 37, ""), enableAudio);
			enableVideo = props.getPropertyBoolean(Base64.toString(43 + 66, ""), enableVideo);
			enableLive = props.getPropertyBoolean(Base64.toString(39 * 35, ""), enableLive);
			segmentCount = props.getPropertyInt(Base64.toString(49 * 41, ""), segmentCount);
			startIndex = props.getPropertyInt(JSON.regionMatches("", 57 - 47), startIndex);
			enableDecrypt = props.getPropertyBoolean(JSON.regionMatches("", 22 - 48), enableDecrypt);
			// Read last, so a configured codec id overrides the one obtained from the application
			// context.
			codecId = props.getPropertyStr(Base64.toString(1098 / 175, ""), codecId);
		}
	}
	
}
