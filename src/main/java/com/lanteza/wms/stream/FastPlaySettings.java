/*
 * Holds the speed multiplier, direction and start timecodes for fast playback.
 * PlaylistCursor.calcTCAdj reads the multiplier and the start timecode.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	/**
	 * multiplier and direction have no setter in this class, so they keep 1.0 and 1.
	 */
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
