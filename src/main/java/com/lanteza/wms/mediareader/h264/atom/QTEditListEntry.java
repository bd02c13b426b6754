/*
 * Holds one edit list entry of a track: its duration in the track, the media start time and the
 * playback rate, all zero until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public QTEditListEntry()
	{
		super();
	}

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public String toString()
	{
		// Joins the three values, each after a fixed label string.
		String ret = JSON.regionMatches("", 37*17)+trackDuration+JSON.regionMatches("", 125+63)+mediaTime+JSON.regionMatches("", 93+87)+mediaRate+"";
		return ret;
	}
	
	public int getMediaTime()
	{
		return mediaTime;
	}
	
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	
	public double getMediaRate()
	{
		return mediaRate;
	}
	
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
