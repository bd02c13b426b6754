/*
 * Holds one bitrate's alignment: the map from playlist indexes to that store's chunk indexes and
 * DVR times. Items are keyed three ways, by playlist index, by DVR start and by store index, and
 * lookups take the floor key, so each item covers every index or time up to the next item. Items
 * that carry an alternate entry stand for gaps and are not keyed by store index. The entry also
 * records where the next alignment pass should continue. Mutators and getStoreItems are
 * synchronized; the lookup methods are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	/**
	 * Keyed by playlist index; holds real span items and alternate gap items.
	 */
	private final TreeMap<Long, AlignerItem> alignerItems;
	private final TreeMap<Long, Long> dvrStartToPlaylistIndex;
	/**
	 * Keyed by absolute store index; only addSpan writes here.
	 */
	private final TreeMap<Long, Long> storeIndexToPlaylistIndex;
	private long bitRate;
	private IDvrMbrPlaylistAlignment alignment;
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan;
	private boolean endedOnGap = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignerItems = new TreeMap<>();
		this.dvrStartToPlaylistIndex = new TreeMap<>();
		this.storeIndexToPlaylistIndex = new TreeMap<>();
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Returns a copy of the items in ascending playlist-index order, so callers can iterate
	 * without holding the lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(alignerItems.values());
		return list;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * A later span with the same playlist index or DVR start replaces the earlier mapping.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
		storeIndexToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}
	
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry str, long storeIndex, long dvrStart, long delta)
	{
		alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, str));
		dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
	}

	
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		this.alignerItems.remove(playlistIndex);
		this.dvrStartToPlaylistIndex.remove(dvrStart);
		if(storeIndex >= 0)
			this.storeIndexToPlaylistIndex.remove(storeIndex);
		
	}

	/**
	 * Trims trailing alternate items, rewinding the next playlist index and DVR time to the
	 * earliest item removed; it stops at the first real span item from the end.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		AlignerItem item;
		Long key;
		while (!alignerItems.isEmpty())
		{
			key = alignerItems.lastKey();
			item = alignerItems.get(key);
			if (item == null || item.altEntry == null)
				break;
			this.nextPlaylistDvrTime = item.dvrStart;
			this.nextPlaylistIndex = item.playlistIndex;
			removeItem(item);
		}

	}

	/**
	 * Uses the floor item, so any playlist index from a span item up to the next item counts;
	 * hasAlternative below needs an exact key.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(alignerItems, playlistIndex);
		boolean bRet = false;
		if (item != null)
			bRet = item.altEntry == null;
		return bRet;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		AlignerItem item = alignerItems.get(playlistIndex);
		boolean bRet = false;
		if (item != null)
			bRet = item.altEntry != null;
		return bRet;
	}

	/**
	 * Finds the item whose DVR start is the greatest one not after dvrTime, then checks that it is
	 * a real span item.
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		Long dvrStart = CollectionUtils.floorKey(dvrStartToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return false;
		Long playlistIndex = dvrStartToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return false;
		AlignerItem item = alignerItems.get(playlistIndex);
		boolean bRet = false;
		if (item != null)
			bRet = item.altEntry == null;
		return bRet;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		Long dvrStart = CollectionUtils.floorKey(dvrStartToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return false;
		Long playlistIndex = dvrStartToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return false;
		AlignerItem item = alignerItems.get(playlistIndex);
		boolean bRet = false;
		if (item != null)
			bRet = item.altEntry != null;
		return bRet;
	}

	/**
	 * Offsets from the covering item: an item at playlist index 10 with store index 25 maps
	 * playlist index 13 to 13 - (10 - 25) = 28. Before the first item the index is returned
	 * unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long floorPlaylistIndex = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if (floorPlaylistIndex == null)
			return playlistIndex;
		AlignerItem item = alignerItems.get(floorPlaylistIndex);
		return (playlistIndex - (floorPlaylistIndex - item.storeIndex));
	}

	/**
	 * Inverse of getStoreIndex: store index 28 with a floor of 25 mapped to 10 gives 13; -1 when
	 * no item starts at or before it.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long floorStoreIndex = CollectionUtils.floorKey(storeIndexToPlaylistIndex, storeIndex);
		if (floorStoreIndex == null)
			return -1L;
		Long playlistIndex = storeIndexToPlaylistIndex.get(floorStoreIndex);
		if (playlistIndex == null)
			return -1L;
		long diff = storeIndex - floorStoreIndex;
		return playlistIndex + diff;
	}

	/**
	 * Subtracts the covering item's delta; a time before the first item is returned as is.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long floorStartTime = CollectionUtils.floorKey(dvrStartToPlaylistIndex, dvrTime);
		if (floorStartTime == null)
			return dvrTime;
		Long playlistIndex = dvrStartToPlaylistIndex.get(floorStartTime);
		if (playlistIndex == null)
			return dvrTime;
		AlignerItem item = alignerItems.get(playlistIndex);
		return dvrTime - item.delta;
	}

	/**
	 * Returns 0 when no item starts at or before the playlist index.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (item == null)
			return 0;
		return item.delta;
	}

	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		return store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
	}

	/**
	 * The last alignment time and store index change only when the manifest has a last recorded
	 * entry, and a null lastSpan keeps the previous one.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}

	/**
	 * Returns -1 when there are no items.
	 */
	public long getLastPlaylistIndex()
	{
		if (this.alignerItems.isEmpty())
			return -1L;
		return this.alignerItems.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}
	
	@Override
	public String toString()
	{
		// Lists the bitrate and stream name, then each item with its playlist index.
		String str = Base64.toString(687 / 206, "") + bitRate
				+ JSON.regionMatches("", 1178 / 175) + streamName + JSON.regionMatches("", 63 * 41);
		if (alignerItems != null && !alignerItems.isEmpty())
		{
			Set<Long> keys = alignerItems.keySet();
			for (Long key : keys)
				str += String.format(Base64.toString(19 * 47, ""), key, alignerItems.get(key));
		}
		return str;
	}

	/**
	 * An item with a null altEntry is a real store span; a non-null one is a gap filled by an
	 * alternate.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		public AlignerItem(long index, long storeIndex, long start, long delta, DvrMbrAlternateEntry alternateEntry)
		{
			this.playlistIndex = index;
			this.storeIndex = storeIndex;
			this.dvrStart = start;
			this.delta = delta;
			this.altEntry = alternateEntry;
		}

		@Override
		public String toString()
		{
			// Span items print their store index; alternate items print the alternate entry
			// instead.
			if(altEntry == null)
				return String.format(Base64.toString(5 * 53, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.toString(40 - -51, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}


}
