/*
 * Keeps one alignment entry per bitrate variant of a multi-bitrate DVR recording and maps a
 * playlist index or time requested on one variant's store to a store, store index and delta that
 * actually hold recorded data. The constructor pairs bitrates with stores by list position,
 * registers as a recording listener on every store's DVR manager, and reads gap sizes, debug flags
 * and the time scale from the DVR properties of the first app instance found. Entries arrive
 * through add and are kept both by stream name and by bitrate. Lookups may first trigger a
 * recalculation, then use the requested store's own entry; if that entry defers to an alternative
 * or its store lacks the data, they try lower bitrates nearest first, then higher ones. Subclasses
 * supply recalculateAlignment; this base decides when to call it and whether the rebuild is full.
 * Map access synchronizes on this, and the scanning checks copy the entries under the lock and
 * examine them outside it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	/**
	 * Gap thresholds for the two time scales; property values in the constructor can override
	 * them, and getMinimumGapSize picks one by the current time scale.
	 */
	protected int								minimumPacketTimeGapSize	= 100;
	protected int								minimumUtcTimeGapSize		= 750;
	/**
	 * One entry per stream name; a later add with the same name replaces the earlier one.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry>	streamMap					= new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Ascending bitrate order defines which entries count as before or after a store in the
	 * fallback search; two entries with one bitrate keep only the later here but both stay in
	 * streamMap, which size counts.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry>	sortedMap					= new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore>			orderedStores				= new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Passed as the channel to every manifest lookup in the resolution and rebuild checks; the
	 * constructor lowers it to 8 when any store lacks video.
	 */
	protected int								alignmentType				= 9;
	protected IDvrConstants.DvrTimeScale		timeScale					= IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String							id;
	protected boolean							doDebug						= false;
	protected boolean							doAlignmentResolutionDebug	= false;
	protected WMSProperties						properties					= new WMSProperties();

	/**
	 * Needs at least as many stores as bitrates, since each bitrate takes the store at the same
	 * position; a repeated bitrate keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> orderedStores)
	{
		int bitrateIndex = 0;
		for (Long bitRate : bitrates)
			this.orderedStores.put(bitRate, orderedStores.get(bitrateIndex++));
		// The id is derived from the stores in ascending bitrate order, not in the order given.
		this.id = DvrMbrAlignmentManager.getInstance().determineId(this.orderedStores.values());
		for (IDvrStreamStore store : orderedStores)
			store.getDvrManager().addDvrRecordingListener(this);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : orderedStores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// Without video in every store, alignment falls back to the audio channel
			if (!store.hasVideo())
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties applicationProperties = appInstance.getDvrProperties();
			properties.putAll(applicationProperties);
		}
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.toString(11 * 23, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", -47 - -22), this.minimumUtcTimeGapSize);
		// This default is read while doDebug still holds false, because doDebug itself is only
		// loaded on the next line.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.toString(270 / 51, ""), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.toString(826 / 184, ""), this.doDebug);
		// A forced UTC setting wins; otherwise DvrMbrUtils chooses the time scale from the stores.
		boolean forceUtcTimeScale = properties.getPropertyBoolean(JSON.regionMatches("", 592 / 107), false);
		if (forceUtcTimeScale)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Walks entries by ascending bitrate and stops at the store's own entry, e.g. bitrates 300,
	 * 800, 1500 with the store at 800 give [300]; a store with no entry yields every entry.
	 */
	@Override
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> beforeList = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry next : sortedMap.values())
		{
			String streamName = next.getStreamName();
			if (streamName.equals(store.getStreamName()))
				break;
			beforeList.add(next);
		}
		return beforeList;
	}

	/**
	 * Returns entries after the store's own entry in bitrate order, e.g. [1500] for the store at
	 * 800 above; a store with no entry yields an empty list.
	 */
	@Override
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean foundStream = false;
		List<DvrPlaylistAlignmentEntry> beforeList = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry next : sortedMap.values())
		{
			String streamName = next.getStreamName();
			if (streamName.equals(store.getStreamName()))
			{
				foundStream = true;
				continue;
			}
			if (foundStream)
				beforeList.add(next);
		}
		return beforeList;
	}

	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(166 / 48, ""), store.getStreamName(), storeIndex));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(37 + 123, "") + entry);
				}
			}
		}

		// Requires an entry for the store's stream name; the actual mapping is done by that entry.
		return get(store.getStreamName()).getPlaylistIndex(storeIndex);
	}

	/**
	 * With no entry for the store, the result keeps the requested index as store index with a null
	 * store and zero delta.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long indexParam)
	{
		long index = indexParam;

		long storeDelta = 0;
		IDvrStreamStore retStore = null;
		long storeIndex = index;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 24 + 122), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(60 - 17, "") + entry);
				}
			}
		}
		// A recalculation triggered here must happen before the entry is read so the mapping below
		// uses fresh data.
		recalculateIfIndexMissing(index);

		DvrPlaylistAlignmentEntry playlistAlignmentEntry = get(store.getStreamName());
		if (playlistAlignmentEntry != null)
		{
			boolean resolveFromAlternative = false;
			resolveFromAlternative = playlistAlignmentEntry.hasAlternative(index);
			if (!resolveFromAlternative)
			{
				storeIndex = playlistAlignmentEntry.getStoreIndex(index);
				storeDelta = playlistAlignmentEntry.getStoreDelta(index);
				retStore = store;
				// A negative mapped index skips this check and is returned with the requested
				// store; a non-negative index missing from the manifest discards the own-store
				// result, asks for an incremental recalculation and falls through to the fallback
				// search.
				if (storeIndex >= 0 && retStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex) == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 49 - -63), index, store.getStreamName(), storeIndex));
					resolveFromAlternative = true;
					storeIndex = -1;
					storeDelta = 0;
					retStore = null;
					recalculateAlignment(false);
				}
			}

			if (resolveFromAlternative)
			{
				DvrPlaylistAlignmentEntry alternativePlaylistEntry = findAlignmentForStore(store, index);
				if (alternativePlaylistEntry != null)
				{
					retStore = alternativePlaylistEntry.getStore();
					storeIndex = alternativePlaylistEntry.getStoreIndex(index);
					storeDelta = alternativePlaylistEntry.getStoreDelta(index);

					DvrManifestEntry manifestEntry = retStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(5 * 3, ""), index, retStore, storeIndex, storeDelta, manifestEntry));
					// The alternative's store lacks the data too, so the result is reset to
					// unresolved: null store, index -1, delta 0.
					if (manifestEntry == null)
					{
						retStore = null;
						storeIndex = -1;
						storeDelta = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(2 + 113, ""), store, index));
				}
			}
		}

		DvrMbrAlignedEntry retval = new DvrMbrAlignedEntry(store, index, retStore, storeIndex, storeDelta);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 23 + 37), store.getStreamName(), index, retval));
		return retval;
	}

	/**
	 * Starts unresolved with index -1; the returned delta is the request time minus the
	 * store-adjusted time.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long timeParam)
	{
		int storeIndex = -1;
		IDvrStreamStore retStore = null;
		long time = timeParam;
		long storeAdjustedTime = time;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(144 / 47, ""), store.getStreamName(), time));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logManifestEntries(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(105 - 87, "") + entry);
				}
			}
		}
		recalculateHighwater();

		DvrPlaylistAlignmentEntry playlistAlignmentEntry = get(store.getStreamName());
		if (playlistAlignmentEntry != null)
		{
			boolean resolveFromAlternative = playlistAlignmentEntry.hasAlternativeByTime(time);
			if (!resolveFromAlternative)
			{
				storeAdjustedTime = playlistAlignmentEntry.getStoreAdjustedTime(time);
				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
				if (manifestEntry == null)
				{
					// Accepts the nearest recorded start only when it is strictly within 500 of
					// the adjusted time, e.g. adjusted 10000 with closest 10300 is used, while
					// 10600 is not.
					long closestTime = store.getClosestStartTime(alignmentType, storeAdjustedTime);
					if (Math.abs(closestTime - storeAdjustedTime) < 500)
						manifestEntry = store.getRecordedEntryByTime(alignmentType, closestTime);
				}
				if (manifestEntry == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(-64 - -37, ""), time, store.getStreamName(), storeAdjustedTime));
					resolveFromAlternative = true;
					recalculateAlignment(false);
					retStore = null;
				}
				else
				{
					storeIndex = manifestEntry.getIndex();
					retStore = store;
				}
			}

			if (resolveFromAlternative)
			{
				DvrPlaylistAlignmentEntry alternativePlaylistEntry = findAlignmentForStoreByTime(store, time);
				if (alternativePlaylistEntry != null)
				{
					storeAdjustedTime = alternativePlaylistEntry.getStoreAdjustedTime(time);
					retStore = alternativePlaylistEntry.getStore();
					DvrManifestEntry manifestEntry = retStore.getRecordedEntryByTime(alignmentType, storeAdjustedTime);
					if (manifestEntry == null)
					{
						storeIndex = -1;
						retStore = null;
					}
					else
						storeIndex = manifestEntry.getIndex();

					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 1049 / 163), time, retStore, storeAdjustedTime, manifestEntry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 61 * 33), store, time));
				}
			}
		}

		// Delta example: time 5000 adjusted to 4800 gives 200; with no entry found the adjusted
		// time stays equal to time and the delta is 0, while a fallback that fails keeps the
		// alternative's adjusted time in the delta.
		DvrMbrAlignedEntry retval = new DvrMbrAlignedEntry(store, time, retStore, storeIndex, time - storeAdjustedTime);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(107 - 52, ""), store.getStreamName(), time, retval));
		return retval;
	}

	/**
	 * Debug-only dump of the first and last recorded entries of manifest channel 9 for one store.
	 */
	private final void logManifestEntries(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = channelManifest.getFirstEntry();
			DvrManifestEntry lastRecordedEntry = channelManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -65 - -51), store.getStreamName(), firstEntry.getIndex(), lastRecordedEntry.getIndex(), firstEntry, lastRecordedEntry));
		}
	}

	/**
	 * Only with two or more entries: if any entry's last playlist index is below the requested one
	 * and it has no entry for it, an incremental (never full) recalculation is requested.
	 */
	private final void recalculateIfIndexMissing(long index)
	{
		boolean needsRecalculated = false;
		boolean needsFullRebuildParam = false;
		DvrPlaylistAlignmentEntry[] playlistEntries;
		synchronized (this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		if (playlistEntries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry pe : playlistEntries)
			{
				if (index > pe.getLastPlaylistIndex())
				{
					if (!pe.hasEntry(index))
					{
						needsRecalculated = true;
						break;
					}
				}
			}
		}
		if (needsRecalculated)
			recalculateAlignment(needsFullRebuildParam);
	}

	/**
	 * A full rebuild takes precedence; at most one recalculation runs per call.
	 */
	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	@Override
	abstract public void recalculateAlignment(boolean isFullRebuild);

	/**
	 * Either of two conditions asks for realignment: flags latched across the bitrate-ordered scan
	 * show some entry ended on a gap and some entry, possibly another, drifted more than 500 since
	 * the last alignment; or any two entries' drifts differ by more than 100, e.g. 40 and 180
	 * differ by 140.
	 */
	@Override
	public boolean needsRecalculated()
	{
		boolean hasGapAfterLastTimeAdjusted = false;
		boolean hasDeltaExceedingThreshold = false;
		boolean recalculateAlignmentByTime = false;
		DvrPlaylistAlignmentEntry[] playlistEntries;
		synchronized (this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		if (playlistEntries.length > 1)
		{
			for (int outerIndex = 0; outerIndex < playlistEntries.length; ++outerIndex)
			{
				DvrPlaylistAlignmentEntry pae = playlistEntries[outerIndex];

				if (pae.endedOnGap())
					hasGapAfterLastTimeAdjusted = true;
				long deltaSinceLastAlignment = pae.getDeltaSinceLastAlignment(alignmentType);
				long absoluteDelta = Math.abs(deltaSinceLastAlignment);
				if (absoluteDelta > 500)
					hasDeltaExceedingThreshold = true;
				if (hasGapAfterLastTimeAdjusted && hasDeltaExceedingThreshold)
				{
					recalculateAlignmentByTime = true;
					break;
				}

				// Variants whose drift since the last alignment differs too much need realigning
				for (int innerIndex = outerIndex + 1; innerIndex < playlistEntries.length; ++innerIndex)
				{
					DvrPlaylistAlignmentEntry innerPae = playlistEntries[innerIndex];
					long innerDeltaSinceLastAlignment = innerPae.getDeltaSinceLastAlignment(alignmentType);
					long absoluteInnerDifference = Math.abs(deltaSinceLastAlignment - innerDeltaSinceLastAlignment);
					if (absoluteInnerDifference > 100)
					{
						recalculateAlignmentByTime = true;
						break;
					}
				}
				if (recalculateAlignmentByTime)
					break;
			}
		}

		return recalculateAlignmentByTime;
	}

	/**
	 * True once any entry's last alignment store index is no longer in its store's alignment
	 * channel; an exception during that lookup is ignored and the scan moves to the next entry.
	 */
	@Override
	public boolean needsFullRebuild()
	{
		boolean needsFullRebuild = false;
		DvrPlaylistAlignmentEntry[] playlistEntries;
		synchronized (this)
		{
			playlistEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		if (playlistEntries.length > 1)
		{
			for (int index = 0; index < playlistEntries.length; ++index)
			{
				DvrPlaylistAlignmentEntry pae = playlistEntries[index];

				long lastAlignmentIndex = pae.getLastAlignmentStoreIndex();
				try
				{
					DvrManifestEntry manifestEntry = pae.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) lastAlignmentIndex);
					if (manifestEntry == null)
					{
						needsFullRebuild = true;
						break;
					}
				}
				catch (Exception ex)
				{
				}
			}
		}

		return needsFullRebuild;
	}

	/**
	 * Lower bitrates are reversed so the nearest lower variant is tried first, then higher ones in
	 * ascending order, e.g. for 1500 among 300, 800, 1500 the order is 800 then 300.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentForStore(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry alternativePlaylistEntry = null;
		List<DvrPlaylistAlignmentEntry> beforeList = getAlignmentsBefore(store);
		if (!beforeList.isEmpty())
		{
			Collections.reverse(beforeList);
			alternativePlaylistEntry = findEntryByIndex(index, beforeList);
		}
		if (alternativePlaylistEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterList = getAlignmentsAfter(store);
			if (!afterList.isEmpty())
				alternativePlaylistEntry = findEntryByIndex(index, afterList);
		}
		return alternativePlaylistEntry;
	}

	/**
	 * Same search order as findAlignmentForStore, matching by time instead of by index.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentForStoreByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry alternativePlaylistEntry = null;
		List<DvrPlaylistAlignmentEntry> beforeList = getAlignmentsBefore(store);
		if (!beforeList.isEmpty())
		{
			Collections.reverse(beforeList);
			alternativePlaylistEntry = findEntryByTime(time, beforeList);
		}
		if (alternativePlaylistEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterList = getAlignmentsAfter(store);
			if (!afterList.isEmpty())
				alternativePlaylistEntry = findEntryByTime(time, afterList);
		}
		return alternativePlaylistEntry;
	}

	/**
	 * Returns the first entry in list order that covers the time, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> playlistEntryList)
	{
		DvrPlaylistAlignmentEntry alternativePlaylistEntry = null;
		for (DvrPlaylistAlignmentEntry entry : playlistEntryList)
		{
			if (entry.hasEntryByTime(time))
			{
				alternativePlaylistEntry = entry;
				break;
			}
		}
		return alternativePlaylistEntry;
	}

	/**
	 * Returns the first entry in list order that holds the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> playlistEntryList)
	{
		DvrPlaylistAlignmentEntry alternativePlaylistEntry = null;
		for (DvrPlaylistAlignmentEntry entry : playlistEntryList)
		{
			if (entry.hasEntry(index))
			{
				alternativePlaylistEntry = entry;
				break;
			}
		}
		return alternativePlaylistEntry;
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public int getAlignmentType()
	{
		return this.alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates()
	{
		return this.orderedStores.keySet();
	}

	/**
	 * Strictly lower bitrates copied into a new set, e.g. 800 among 300, 800, 1500 gives {300}.
	 */
	@Override
	public synchronized Set<Long> getLowerBitRates(Long currentBitrate)
	{
		Set<Long> keySet = this.orderedStores.headMap(currentBitrate).keySet();
		TreeSet<Long> retval = new TreeSet<Long>();
		retval.addAll(keySet);
		return retval;
	}

	@Override
	public synchronized Set<Long> getHigherBitRates(Long currentBitrate)
	{
		// tailMap includes the current bitrate, so it is removed below to leave only strictly
		// higher ones.
		Set<Long> keySet = this.orderedStores.tailMap(currentBitrate).keySet();
		TreeSet<Long> retval = new TreeSet<Long>();
		retval.addAll(keySet);
		retval.remove(currentBitrate);
		return retval;
	}

	@Override
	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return this.orderedStores.get(bitrate);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		return this.sortedMap.get(bitrate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	/**
	 * A time jump in any watched store re-checks whether alignment must be rebuilt; the other
	 * recording events below change nothing here.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long timecode, long jumpTime, TimeMapRecord timeMapRecord)
	{
		recalculateHighwater();
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}
}
