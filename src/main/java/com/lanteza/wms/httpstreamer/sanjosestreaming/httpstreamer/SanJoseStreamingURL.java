/*
 * Turns a request URL into its stream URL by cutting trailing file elements before the Cupertino
 * URL parser sees it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;

public class SanJoseStreamingURL extends CupertinoStreamingURL
{
	// fileParts: count of path elements at the end of the url that name the manifest, bootstrap or fragment, not the stream
	public SanJoseStreamingURL(String url, int fileParts)
	{
		// fileParts minus one elements are cut, so fileParts of 1 or less cuts none; the flag
		// passed up is true whenever fileParts is above zero.
		super(stripParts(url, fileParts - 1), fileParts > 0);
	}

	/**
	 * "app/stream/Seg1-Frag3?x=1" with count 1 gives "app/stream?x=1"; trailing slashes go first,
	 * and cutting stops early once no slash remains.
	 */
	private static String stripParts(String url, int count)
	{
		String queryStr = "";
		int pos = url.indexOf('?');
		if (pos >= 0)
		{
			queryStr = url.substring(pos);
			url = url.substring(0, pos);
		}
		for (int i = 0; i < count; i++)
		{
			while (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);
			pos = url.lastIndexOf('/');
			if (pos < 0)
				break;
			url = url.substring(0, pos);
		}
		return url + queryStr;
	}
}
