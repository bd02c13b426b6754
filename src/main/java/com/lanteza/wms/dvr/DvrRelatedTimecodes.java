/*
 * Holds an audio, a video and a data timecode together; the no-argument constructor leaves all
 * three at -1.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;

	public DvrRelatedTimecodes()
	{

	}

	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", 124 - 63), a, v, d);
	}
}
