/*
 * Holds package-private playlist and caching flags, all false by default, and public gzip settings
 * that default to off with a threshold of 4000.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	boolean forceLivePlaylist = false;
	boolean forceNonLivePlaylist = false;
	boolean allowCaching = false;
	public boolean useGzip = false;
	public int gzipThreshold = 4000;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
	}
}
