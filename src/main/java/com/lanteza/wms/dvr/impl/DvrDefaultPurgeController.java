/*
 * Purges old chunks as the DVR clock moves: each setCurrentDvrTime call stores the time, works out
 * the cutoff one window behind it and, if that cutoff has moved forward, asks the manifest which
 * ranges fall before it. Those ranges go to the stream manager for purging, and the manifest is
 * refreshed afterwards. lastPurgeTime stops the same cutoff being worked twice.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;

// Drops the chunks that end before the DVR window, which trails the newest chunk start time
public class DvrDefaultPurgeController implements IDvrPurgeController
{
	private IDvrStreamStore store = null;
	private long currentTime = 0;
	private long lastPurgeTime = 0;

	public void init(IDvrStreamStore streamStore)
	{
		this.store = streamStore;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentTime)
	{
		this.currentTime = currentTime;

		int windowSeconds = store.getDvrStorageWindowSeconds();
		// No window or no manifest means nothing is purged, though the current time is still
		// recorded.
		if (windowSeconds <= 0 || store.getManifest() == null)
			return;

		// The long multiply keeps large windows from overflowing int; e.g. current time 100000
		// with a 60 second window gives a cutoff of 40000.
		long purgeTime = currentTime - (windowSeconds * 1000L);
		// Cutoffs only move forward, so a repeated or earlier time, such as after a time reset,
		// leaves the store untouched.
		if (purgeTime <= lastPurgeTime)
			return;

		DvrManifestEntryRangeGroup ranges = store.getManifest().getEntriesToPurge(purgeTime);
		// Recorded even when no ranges come back, so the same cutoff is not queried again.
		lastPurgeTime = purgeTime;
		if (!ranges.isEmpty())
		{
			store.getDvrManager().purgeManifestEntries(store.getStreamName(), ranges);
			store.getManifest().refreshManifest();
		}
	}
}
