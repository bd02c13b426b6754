/*
 * Collects counters and a timecode range while playlist data is written. Callers bump the per-type
 * packet counters and report each timecode through setLastTC, which also records the first one.
 * The dataPackets and totalSize setters have no matching getters here.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	/**
	 * Minus one means no timecode has been reported yet, and setLastTC relies on that to detect
	 * the first call.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * The first call also sets firstTC. For example, calls with 100, 250 and 400 leave firstTC at
	 * 100 and lastTC at 400. A negative argument while firstTC is still negative leaves firstTC
	 * unset, so the next call claims it.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
