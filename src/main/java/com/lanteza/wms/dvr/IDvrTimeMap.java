/*
 * Maps packet or other timescale times onto DVR time and looks up the manifest entries recorded
 * around a time or within an index range.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale timeScale);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public DvrManifestEntry getLastRecordedEntry();
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
}
