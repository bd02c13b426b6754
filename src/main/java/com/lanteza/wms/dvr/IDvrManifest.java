/*
 * Contract that DvrManifestBase implements: lifecycle and persistence calls, purge planning
 * followed by purging, whole-manifest serialization, and per-type queries of recorded and live
 * entries by index, time or time range.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean persist);
	/**
	 * The usual order is getEntriesToPurge for a time, then purgeEntries with that group;
	 * purgeEntries returns the entries it removed.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time);
	/**
	 * In the base class, the bytes begin with the channel count, and each channel follows with its
	 * own length prefix.
	 */
	public byte[] serialize(boolean clearStart);
	public void deserialize(byte[] data);
	public DvrChannelManifest getManifestChannel(int type);
	public DvrTimeMap getTimeMap();
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);
	/**
	 * Next indexes continue after the last recorded entry and start at 0 when a type is empty.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit);
	public int getNumberLiveEntries(int type, long time);
	public int getNumberRecordedEntries(int type, long fromTime, long toTime);
}
