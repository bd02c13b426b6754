/*
 * A time gap from startTime to endTime on a given time scale. Gaps sort by start time, so a
 * TreeSet of them is ordered by start.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0L;
	public long endTime = 0L;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Two gaps with the same start compare as equal, so a TreeSet keeps only one of them.
	 */
	public int compareTo(DvrSpanGap serverEntry)
	{
		return (int)(this.startTime - serverEntry.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 118 - 17), startTime, endTime, timeScale);
	}

}
