/*
 * Keeps a channel's DVR entries in two sorted maps, one keyed by integer index and one by start
 * time, and answers lookups, range queries and counts over them. addToManifest fills both maps,
 * and purge and remove drop the oldest indexes. purge also advances startIndex and firstStartTime,
 * which are the lower bound of every live view. Recorded views cover all stored entries. Live
 * views begin at that bound and, when supportsPlaylistShorter is set, leave out the newest
 * shorterTrimCount entries. Most methods run under the object's reentrant lock, so helpers can
 * nest, and the whole manifest can be written to and rebuilt from a fixed binary layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;

	/**
	 * Number of indexes that purge keeps below the new start index. With a start of 16 and a value
	 * of 10, purge removes nothing above index 6.
	 */
	private int retainCount = 10;
	/**
	 * Number of newest entries that live views hide when supportsPlaylistShorter is set.
	 */
	private int shorterTrimCount = 2;

	/**
	 * Stop timecode of the entry added most recently, which is not necessarily the largest stop
	 * timecode held.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;

	/**
	 * Set by purge and by deserialize. Live time-keyed views never reach below this start time.
	 */
	private long firstStartTime = 0;
	/**
	 * Index-keyed counterpart of firstStartTime. getFirstIndex and the live index views use it as
	 * their floor.
	 */
	private int startIndex = 0;

	protected String contextStr = "";

	/**
	 * Holds the same entries as indexMap, keyed by start time. Every insert and removal must touch
	 * both maps so that the two stay in step.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Entries keyed by index. A second entry with the same index replaces the first here, while
	 * its start time may add a new key in entriesByTime.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean clientSupportsPlayListShorter, int retainCount, int shorterTrimCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shorterTrimCount = shorterTrimCount;
		this.supportsPlaylistShorter = clientSupportsPlayListShorter;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry inEntry)
	{
		long startTime = inEntry.getStartTimecode();
		putEntry(inEntry.getIndex(), startTime, inEntry);
	}

	/**
	 * Both puts and the dvrTime update happen under one lock, so readers never see an entry in one
	 * map but not in the other.
	 */
	private final void putEntry(Integer Index, Long startTime, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(Index, entry);
			entriesByTime.put(startTime, entry);
  			this.dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Returns the removed entries, or an empty list when the map is empty or no index qualifies.
	 * An empty map makes firstKey throw, and that exception is caught and logged.
	 */
	public synchronized List<DvrManifestEntry> purge(int keepFrom)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange entriesToPurge = new DvrManifestEntryRange(this.type);
		try
		{
			int streamIndex = this.indexMap.firstKey();
			Integer endIndex;
			// The key that TreeMapUtils.ceilingKey finds for keepFrom + 1 becomes the new live
			// start. If no such key exists, nothing changes.
			endIndex = TreeMapUtils.ceilingKey(this.indexMap, keepFrom + 1);
			if (endIndex == null)
				return entryList;
			
			// startIndex and firstStartTime move even when the retain window means that nothing is
			// actually removed below.
			this.startIndex = endIndex;
			DvrManifestEntry startEntry = this.indexMap.get(this.startIndex);
			if (startEntry != null)
				this.firstStartTime = startEntry.dvrStart;
			else
				return entryList;
			
			// Example: indexes 0..20, keepFrom 15, retainCount 10, new start 16. The result is
			// min(6, 15) = 6, so the range 0..6 inclusive is removed.
			endIndex = Math.min(this.startIndex - this.retainCount, keepFrom);
			
			if (endIndex < streamIndex || endIndex < 0)
				return entryList;

			entriesToPurge = new DvrManifestEntryRange(this.type, streamIndex, endIndex);
			
			entryList = remove(entriesToPurge);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 796 / 203), Base64.toString(98 + 87, ""), this.contextStr, this.type, keepFrom, ex.getMessage()), ex);
			ex.printStackTrace();
		}
		return entryList;
	}
 
	/**
	 * Removes every stored index inside the range, inclusive at both ends, and returns those
	 * entries in index order. A null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange entriesToRemove)
	{
		List<DvrManifestEntry> removedEntryList = new ArrayList<DvrManifestEntry>();

		try
		{
			if (entriesToRemove != null && !entriesToRemove.isEmpty())
			{
				synchronized (this)
				{
					// getIndexRangeMap returns a copy, so removing entries from the maps while
					// iterating over it is allowed.
					for (DvrManifestEntry entry : getIndexRangeMap(entriesToRemove.getStartIndex(), entriesToRemove.getEndIndex()).values())
					{
						removedEntryList.add(entry);
						removeEntry(entry);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 33 - -34), JSON.regionMatches("", 11 - -32), this.contextStr, ex.getMessage()), ex);
		}

		return removedEntryList;
	}

	/**
	 * Removes the entry from both maps, using its own index and start time as keys.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;

			synchronized (this)
			{
				int index = entry.getIndex();
				long startTime = entry.getStartTimecode();

				indexMap.remove(index);
				entriesByTime.remove(startTime);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 17 * 39), Base64.toString(21 * 23, ""), this.contextStr, entry, ex.getMessage()), ex);
		}
	}

	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	//------------------------------------------------------
	//
	// RECORDED ENTRIES
	//
	//------------------------------------------------------

	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		else
			return indexMap.lastKey();
	}
	
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// getRecordedIndexMap skips negative indexes, so entries stored under them never
				// appear in this list.
				entries.addAll(getRecordedIndexMap().values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(47 - -59, ""), Base64.toString(63 * 11, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Both ends of the range are inclusive. When fromIndex is greater than toIndex,
				// the list is empty.
				entries.addAll(getIndexRangeMap(fromIndex, toIndex).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(43 * 49, ""), Base64.toString(61 * 3, ""), this.contextStr, this.type, fromIndex, toIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// A read-only view that tracks later changes to indexMap and takes no lock when it is
		// read.
		return Collections.unmodifiableMap(indexMap);
	}
	
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long timkeKey)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = entriesByTime.get(timkeKey);
		}
		return entry;
	}
	
	/**
	 * Returns the entry that starts exactly at the time, otherwise the one with the latest start
	 * before it. When nothing starts at or before the time, headMap(time).lastKey throws, the
	 * exception is swallowed, and the method returns null.
	 */
	private final DvrManifestEntry getEntryAtOrBeforeTime(long time)
	{
		DvrManifestEntry entry = null;
		
		synchronized (this)
		{
			try
			{
				entry = entriesByTime.get(time);
				if (entry == null)
				{
					long actualStartTime = entriesByTime.headMap(time).lastKey();
					entry = entriesByTime.get(actualStartTime);
				}
			}
			catch (Exception ex)
			{
			}
		}

		return entry;				
	}

	
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{

		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 81 - 38), Base64.toString(53 * 51, ""), this.contextStr, this.type, index, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * When inclusive is true, an entry starting exactly at time counts as before it. Returns null
	 * when no entry qualifies.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> head = getEntriesBeforeTime(time, inclusive);
				if (!head.isEmpty())
				{
					long lastKey = head.lastKey();
					entry = head.get(lastKey);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(1281 / 241, ""), Base64.toString(25 + 46, ""), this.contextStr, this.type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entry;
	}

	public List<DvrManifestEntry> getRecordedEntries(long time)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeMapTail(time, true).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(9 * 9, ""), JSON.regionMatches("", -52 - -56), this.contextStr, this.type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	public List<DvrManifestEntry> getRecordedEntries(long fromTime, long toTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getRecordedTimeSubMap(fromTime, true, toTime, false).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(-48 - -29, ""), Base64.toString(28 - 23, ""), this.contextStr, this.type, fromTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * Works on a copy. The subMap covers from inclusive to to exclusive, and the end key is added
	 * back only when toInclusive is set. When fromTime is greater than toTime, the result is
	 * empty.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long fromTime, boolean fromInclusive, long toTime, boolean toInclusive)
	{
		SortedMap<Long, DvrManifestEntry> times = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{

				if (fromTime <= toTime)
				{
					times.putAll(entriesByTime.subMap(fromTime, toTime));

					if (!fromInclusive && times.containsKey(fromTime))
						times.remove(fromTime);

					if (toInclusive)
					{
						DvrManifestEntry toEntry = entriesByTime.get(toTime);
						if (toEntry != null)
							times.put(toTime, toEntry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 53 - -55), Base64.toString(40 - -29, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tail = getRecordedEntries(time);
				// subList returns a view backed by the freshly built tail list. A negative count
				// makes subList throw, so the method logs and returns an empty list.
				entries = tail.subList(0, Math.min(tail.size(), count));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(554 / 120, ""), JSON.regionMatches("", 94 - 26), this.contextStr, this.type, time, count, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * Measures from the start of the first live entry, at getFirstIndex, to the stop of the
	 * highest index. Returns -1 when either entry is missing, including when no entry is stored at
	 * startIndex.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(94 + 16, ""), Base64.toString(52 - 50, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return duration;
	}

	//----------------------------------------------
    //
    // Live Data
	//
	//----------------------------------------------
	
	public long getLiveDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if (firstEntry != null && lastEntry != null)
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(11 * 17, ""), Base64.toString(46 - 28, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return duration;
	}	

	/**
	 * Chooses between the first start at or after time and the last start before it. For starts 10
	 * and 20: time 12 gives 10, time 15 is a tie and gives 20, and time 20 gives 20. Outside the
	 * stored range the lookup that finds nothing throws and keeps its default, so any time past
	 * the end returns the last key and any time before the start returns the first key.
	 */
	public long getClosestStartTime(long time)
	{
		long closestTime = time;
		
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return time;
				
				long timeAfter = entriesByTime.lastKey();
				try
				{
					timeAfter = entriesByTime.tailMap(time).firstKey();
				}
				catch(Exception ex1)
				{
					
				}
				
				long timeBefore = entriesByTime.firstKey();
				try
				{
					timeBefore = entriesByTime.headMap(time).lastKey();
				}
				catch(Exception ex1)
				{
					
				}
				
				// Despite the names, diffBefore is the distance to timeAfter and diffAfter is the
				// distance to timeBefore. A zero diffBefore means time is itself a stored start.
				long diffBefore = Math.abs(time - timeAfter);
				long diffAfter = Math.abs(time - timeBefore);
				
				if (diffBefore != 0 && diffBefore > diffAfter)
					closestTime = timeBefore;
				else
					closestTime = timeAfter;
					
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",  13 + 102), Base64.toString(-16 - 29, ""), this.contextStr, this.type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}


		}
		
		return closestTime;
	}

	
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveIndexMap().values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(17 * 53, ""), Base64.toString(-93 + 125, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}
	

	
	/**
	 * The trim removes the highest indexes from this result, so starting at index 5 over indexes
	 * 0..20 with a trim count of 2 yields 5..18.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveIndexMapFrom(startIndex).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(47 * 41, ""), Base64.toString(-61 - -54, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	public int getNumberLiveEntries(long liveStartTime)
	{
		int count = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> times = getLiveTimeMapTail(liveStartTime, true);
			count = times.size();
		}
		
		return count;
	}

	/**
	 * Counts live entries that start from max(firstStartTime, startTime) up to, but not including,
	 * endTime.
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int count = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> times = getLiveTimeRangeMap(startTime, true, endTime, false);
			count = times.size();
		}
		
		return count;
	}

	
	public int getNumberRecordedEntries(long fromTime)
	{
		int count = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> times = getRecordedTimeMapTail(fromTime, true);
			count = times.size();
		}
		
		return count;
	}
	
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int count = 0;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> times = getRecordedTimeSubMap(startTime, true, endTime, false);
			count = times.size();
		}
		
		return count;
	}
	
	
	public List<DvrManifestEntry> getLiveEntries(long fromTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entries.addAll(getLiveTimeMapTail(fromTime, true).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 49 * 49), JSON.regionMatches("", 18 - -50), this.contextStr, this.type, fromTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tail = getLiveEntries(time);
				entries = tail.subList(0, Math.min(tail.size(), count));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(855 / 134, ""), Base64.toString(1418 / 215, ""), this.contextStr, this.type, time, count, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * Entries that purge kept below startIndex are skipped. After the purge example, entries 7..20
	 * remain and this returns 16. On an empty map firstKey throws, so callers check emptiness
	 * first, as getFirstEntry does.
	 */
	public int getFirstIndex()
	{
		return Math.max(startIndex, indexMap.firstKey());
	}

	public DvrManifestEntry getFirstEntry()
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return entry;
			}
			
			int firstIndex = getFirstIndex();
			entry = indexMap.get(firstIndex);		
		}
		
		return entry;
	}	
	
	
	public DvrManifestEntry getLastLiveEntry()
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			if (indexMap.isEmpty())
			{
				return entry;
			}
			
			int lastIndex = indexMap.lastKey();
			// Steps back shorterTrimCount indexes from the highest one. This returns null when
			// that index is not stored.
			if (supportsPlaylistShorter)
				lastIndex -= this.shorterTrimCount;

			entry = indexMap.get(lastIndex);		
		}
		
		return entry;
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		DvrManifestEntry entry = null;
		
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				int lastIndex = indexMap.lastKey();
				entry = indexMap.get(lastIndex);
			}
		}
		
		return entry;
	}

	/**
	 * Returns an inclusive index range covering the live entries that both start and stop before
	 * startBefore. When there are none, an empty range is returned.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startBefore)
	{

		SortedMap<Long, DvrManifestEntry> entryMap = getLiveMapBeforeTime(startBefore);
		if (entryMap.isEmpty())
			return new DvrManifestEntryRange(type);

		int head = entryMap.get(entryMap.firstKey()).index;
		int tail = entryMap.get(entryMap.lastKey()).index;

		return new DvrManifestEntryRange(this.type, head, tail);

	}

	/**
	 * When xclusiveFromLiveEdge is set, one more entry, the newest that qualifies, is dropped.
	 * This needs at least two qualifying entries, otherwise an empty range is returned.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startBefore, boolean xclusiveFromLiveEdge)
	{

		SortedMap<Long, DvrManifestEntry> entryMap = getLiveMapBeforeTime(startBefore);
		if (entryMap.isEmpty() || (xclusiveFromLiveEdge && entryMap.size() < 2))
			return new DvrManifestEntryRange(this.type);

		if (xclusiveFromLiveEdge)
		{
			long tailKey = entryMap.lastKey();
			entryMap.remove(tailKey);
		}

		int head = entryMap.get(entryMap.firstKey()).index;
		int tail = entryMap.get(entryMap.lastKey()).index;

		return new DvrManifestEntryRange(this.type, head, tail);

	}

	//------------------------------------------------------
	//
	// PRIVATE
	//
	//------------------------------------------------------

	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// headMap excludes time itself, so an exact match is added only when inclusive is
				// set.
				entries.putAll(entriesByTime.headMap(time));
				if (inclusive)
				{
					DvrManifestEntry atOrAfterTime = entriesByTime.get(time);
					if (atOrAfterTime != null)
						entries.put(time, atOrAfterTime);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 59 - -51), Base64.toString(57 * 35, ""), this.contextStr, this.type, time, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}

		}

		return entries;
	}

	/**
	 * Returns a copy of the entries starting at fromTime or later. When inclusive is false, the
	 * exact fromTime key is removed.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long fromTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> times = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{				
				times.putAll(entriesByTime.tailMap(fromTime));
				if (!inclusive && times.containsKey(fromTime))
					times.remove(fromTime);
				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -5 - 52), JSON.regionMatches("", 47 * 19), this.contextStr, this.type, fromTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}
	
	/**
	 * Returns a copy with both ends inclusive. subMap excludes endIndex, so the entry at endIndex
	 * is added back separately.
	 */
	private final SortedMap<Integer,DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> times = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					times.putAll(indexMap.subMap(startIndex, endIndex));

					DvrManifestEntry toEntry = indexMap.get(endIndex);
					if (toEntry != null)
						times.put(endIndex, toEntry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(364 / 73, ""), Base64.toString(276 / 44, ""), this.contextStr, this.type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}
	
	protected SortedMap<Integer,DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer,DvrManifestEntry> entries = new TreeMap<Integer,DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// tailMap(0) keeps indexes 0 and above, so negative keys are left out.
				entries.putAll(indexMap.tailMap(0));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(914 / 160, ""), JSON.regionMatches("", -5 - -53), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}

		}

		return entries;		
	}
	
	/**
	 * Only the last entry is checked. Dropping it when its stop reaches time leaves entries that
	 * finish before time, provided that the earlier entries do not overlap it.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> subMap = null;

		synchronized (this)
		{
			subMap = getTimeMapUpTo(time, false);

			try
			{
				if (!subMap.isEmpty())
				{

					long lastKey = subMap.lastKey();
					DvrManifestEntry lastEntry = subMap.get(lastKey);

					if (lastEntry.getStopTimecode() >= time)
						subMap.remove(lastKey);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 50 - 46), JSON.regionMatches("", 5 * 11), this.contextStr, this.type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return subMap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long fromTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> times = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{				 								
				// Queries never reach below the purge boundary, even when fromTime is earlier.
				long liveFromTime = Math.max(firstStartTime, fromTime);
				times.putAll(entriesByTime.tailMap(liveFromTime));
				
				if (!inclusive && times.containsKey(liveFromTime))
					times.remove(liveFromTime);
				
				if (supportsPlaylistShorter)
				{
					trimLiveTail(times);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(19 * 59, ""), Base64.toString(34 + 21, ""), this.contextStr, this.type, fromTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}

	/**
	 * Despite the parameter name, the entry starting exactly at toTimeExclusive is included when
	 * inclusive is true. The trim is applied even when the range is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapUpTo(long toTimeExclusive, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> times = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{				 
				if (firstStartTime <= toTimeExclusive)
				{
					times.putAll(entriesByTime.subMap(firstStartTime, toTimeExclusive));
					
					if (inclusive)
					{
						DvrManifestEntry toEntry = entriesByTime.get(toTimeExclusive);
						if (toEntry != null)
							times.put(toTimeExclusive, toEntry);
					}
				}
				
				if (supportsPlaylistShorter)
				{
					trimLiveTail(times);
				}
				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 715 / 122), JSON.regionMatches("", 577 / 165), this.contextStr, this.type, toTimeExclusive, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRangeMap(long fromTime, boolean fromInclusive, long toTime, boolean toInclusive)
	{
		SortedMap<Long, DvrManifestEntry> times = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				long liveFromTime = Math.max(firstStartTime, fromTime);
				
				if (liveFromTime <= toTime)
				{
					times.putAll(entriesByTime.subMap(liveFromTime, toTime));

					if (!fromInclusive && times.containsKey(fromTime))
					{						
						times.remove(fromTime);
					}
					
					if (toInclusive)
					{
						DvrManifestEntry toEntry = entriesByTime.get(toTime);
						if (toEntry != null)
							times.put(toTime, toEntry);
					}
				}
				
				if (supportsPlaylistShorter)
				{
					trimLiveTail(times);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(9 * 21, ""), Base64.toString(-40 - 37, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return times;
	}
	
	// Drops the entries of the newest shorterTrimCount indexes from the given time map.
	private final void trimLiveTail(SortedMap<Long,DvrManifestEntry> times)
	{
		// The entries to drop are found through the globally highest indexes in indexMap, not the
		// highest in times. A gap in the index sequence still uses up one step of the trim count.
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		int lastIndex = indexMap.lastKey(); 
		
		for (int i = 0; i < this.shorterTrimCount; i++)
		{
			if (times.isEmpty())
				return;
			
			DvrManifestEntry lastEntry = indexMap.get(lastIndex);
			if (lastEntry != null)
			{
				long startTime = lastEntry.dvrStart;
				if (times.containsKey(startTime))
				{
					DvrManifestEntry removeEntry = times.remove(startTime);
				}
			}
			lastIndex--;	
		}		

		return;
	}

	/**
	 * Index-keyed live view that starts at the purge boundary.
	 */
	private final SortedMap<Integer,DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(this.startIndex);
	}
	
	private final SortedMap<Integer,DvrManifestEntry> getLiveIndexMapFrom(int startIndex)
	{
		SortedMap<Integer,DvrManifestEntry> entries = new TreeMap<Integer,DvrManifestEntry>();
			
		synchronized (this)
		{
			try
			{
				entries.putAll(indexMap.tailMap(startIndex));

				if (supportsPlaylistShorter)
				{
					int _shorterTrimCount = shorterTrimCount;
					for (int i = 0; i < _shorterTrimCount; i++)
					{
						if (entries.isEmpty())
							break;
						
						int lastIndex = entries.lastKey();
						entries.remove(lastIndex);
					}					
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 21 + 95), Base64.toString(27 * 51, ""), this.contextStr, this.type, ex.getMessage()), ex);
				ex.printStackTrace();
			}

		}

		return entries;
	}

	/**
	 * Layout: a byte 1, then type, shorterTrimCount and retainCount as ints, then the shorter flag
	 * as a byte, then startIndex and firstStartTime. After that comes the entry count and, for
	 * each entry, its byte length followed by its bytes. Write failures are logged and not
	 * rethrown.
	 */
	@Override
	public void serialize(DataOutputStream out, boolean clearStart)
	{
		try
		{
			out.writeByte(1);
			out.writeInt(type);
			out.writeInt(shorterTrimCount);
			out.writeInt(retainCount);

			out.writeByte(supportsPlaylistShorter?1:0);
			
			out.writeInt(startIndex);
			out.writeLong(firstStartTime);
			
			// clearStart keeps the settings and the live boundary but records zero entries.
			if (clearStart)
			{
				out.writeInt(0);
			}
			else
			{
				// Entries are written in index order, and negative indexes are left out because
				// they come from getRecordedIndexMap.
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if (entries != null && !entries.isEmpty())
				{
					out.writeInt(entries.size());
					Iterator<DvrManifestEntry> it = entries.iterator();
					while (it.hasNext())
					{
						DvrManifestEntry entry = it.next();
						byte fragArray[] = entry.serialize();
						out.writeInt(fragArray.length);
						out.write(fragArray);
					}
				}
				else
				{
					out.writeInt(0);
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(57 * 39, "") + ex.toString());
			ex.printStackTrace();
		}

		return;
	}

	@Override
	public byte[] serialize(boolean clearStart)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		// Errors are logged inside the stream variant, so a failed write can return a partial
		// array.
		serialize(out, clearStart);
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] inArray)
	{
		deserialize(ByteBuffer.wrap(inArray));
	}

	/**
	 * Reads the layout that serialize writes. The leading byte is read but not checked.
	 */
	@Override
	public void deserialize(ByteBuffer buf)
	{
		try
		{
			buf.get();
			int newType = buf.getInt();
			int newShorterTrimCount = buf.getInt();
			int newRetainCount = buf.getInt();
			byte shorter = buf.get();
			int newStartIndex = buf.getInt();
			long newFirstStartTime = buf.getLong();
			
			int size = buf.getInt();
			for(int i=0; i < size; i++)
			{
				int len = buf.getInt();
				byte fragArray[] = null;
				// A length of zero or less is skipped, so that record adds no entry.
				if (len > 0)
				{
					fragArray = new byte[len];
					buf.get(fragArray,0,len);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(fragArray);
					// Entries go through addToManifest, so dvrTime ends at the stop time of the
					// last record read. They are added alongside any entries already present.
					addToManifest(entry);
				}
			}
	
			// The settings are assigned only after every entry has been read, so a failure while
			// reading leaves the old settings in place even though some entries may already have
			// been added.
			this.type = newType;
			this.startIndex = newStartIndex;			
			this.firstStartTime = newFirstStartTime;
			this.supportsPlaylistShorter = shorter !=0;
			this.shorterTrimCount = newShorterTrimCount;
			this.retainCount = newRetainCount;
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(15 * 51, "") + buf.capacity() + "" + buf.position() + Base64.toString(606 / 136, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	// Moves the time back to the start of the entry at or before it.
	public long expandStartTime(long time)
	{
		// Returned unchanged when no entry starts at or before the time.
		long newStartTime = time;
		
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(time);
			if (entry != null)
				newStartTime = entry.getStartTimecode();
		}
		return newStartTime;
	}
	
	// Moves the time to the stop of the entry at or before it.
	public long expandEndTime(long time)
	{
		// Returned unchanged when no entry starts at or before the time. A time past the last
		// entry's stop moves back to that stop.
		long newStopTime = time;
		
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(time);
			if (entry != null)
				newStopTime = entry.getStopTimecode();
		}
		
		return newStopTime;
	}
}
