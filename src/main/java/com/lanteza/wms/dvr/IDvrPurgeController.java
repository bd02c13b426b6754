/*
 * Tracks a store's current DVR time and the time up to which it last purged.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentTime);
	public long getLastPurgeTime();
}
