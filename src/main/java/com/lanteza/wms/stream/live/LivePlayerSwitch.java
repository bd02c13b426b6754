/*
 * Holds the state for one switch of a live player to another stream name. The name, alt name and
 * transition are fixed at construction. The public fields are read and written directly by whoever
 * drives the switch.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private String altName = null;
	private int playerTransition = 0;

	/**
	 * The minus-one values and false act as not-yet-set markers. The timecode offset starts at
	 * zero instead.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String altName, int playerTransition)
	{
		this.name = name;
		this.altName = altName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
