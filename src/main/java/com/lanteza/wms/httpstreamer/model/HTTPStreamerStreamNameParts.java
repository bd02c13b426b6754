/*
 * Holds the original, resolved, extension and repeater parts of a stream name; toString formats
 * all four into one string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;

	@Override
	public String toString()
	{
		return String.format(Base64.toString(778/123, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}
