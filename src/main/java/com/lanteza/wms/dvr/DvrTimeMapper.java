/*
 * Maps packet timestamps onto DVR time by keeping a DVR base and the packet time it is anchored
 * to. A packet time of -1 means no anchor has been set yet.
 */
package com.lanteza.wms.dvr;

public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * The first call after construction or a reset sets the anchor: with dvrTime 5000, packet
	 * 120000 returns 5000 and then 121500 returns 6500.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}
}
