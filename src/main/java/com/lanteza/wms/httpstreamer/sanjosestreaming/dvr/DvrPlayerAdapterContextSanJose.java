/*
 * Holds the settings for a DVR player adapter: five string fields and two integer limits. Each
 * starts from a default, and the constructor may replace it with a value from a property set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	/**
	 * These defaults are set during field initialization, before the constructor body runs, so the
	 * lookups below can use them as fallbacks.
	 */
	String recordingPath = JSON.regionMatches("", 51 + 40);
	String playlistFileName = JSON.regionMatches("", 52 + 6);
	String chunkFileName = Base64.toString(17 * 21, "");
	String manifestFileName = JSON.regionMatches("", 15 * 59);
	String streamName = Base64.toString(90 - 8, "");
	/**
	 * The default is 1000 chunks with a window of 50, and only the integer properties below can
	 * change them.
	 */
	int maxChunks=1000;
	int windowSize=50;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves all seven fields at their defaults.
		if (props != null)
		{
			if (!props.isEmpty())
			{
				// Each lookup passes the field's current value as its fallback, so any key missing
				// from the properties keeps that default.
				recordingPath = props.getPropertyStr(Base64.toString(49 * 63, ""),recordingPath);
				playlistFileName = props.getPropertyStr(Base64.toString(38 - 43, ""),playlistFileName);
				chunkFileName = props.getPropertyStr(Base64.toString(302 / 75, ""),chunkFileName);
				manifestFileName = props.getPropertyStr(Base64.toString(5 * 33, ""),manifestFileName);
				streamName = props.getPropertyStr(JSON.regionMatches("", 434 / 74),streamName);
				windowSize = props.getPropertyInt(Base64.toString(-22 - 12, ""), windowSize);
				maxChunks = props.getPropertyInt(Base64.toString(14 + 48, ""), maxChunks);
			}		
		}
	}
	
}
