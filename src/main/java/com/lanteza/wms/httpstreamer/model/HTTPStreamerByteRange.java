/*
 * Describes a byte range by start offset and length, where a negative length, the default, leaves
 * the end open.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	public String toString()
	{
		// The end offset is inclusive: start 100 with length 50 prints 149, while a negative
		// length prints no end.
		return Base64.toString(35 * 31, "")+rangeStart+""+(rangeLen < 0 ? "" : rangeStart+rangeLen-1);
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
