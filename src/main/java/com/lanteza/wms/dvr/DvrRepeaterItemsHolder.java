/*
 * Keeps repeater holders ordered by sequence number and maps each processed das ID to the repeater
 * sequence stored with it, so items can be dropped once chunks below a given ID are gone.
 * getNextRepeaterSequence hands out sequence numbers, addItem stores holders, getRepeaterItems
 * copies them out and purgeItems trims both maps. These methods take one private lock around the
 * maps and the counter, but the public fields can still be reached without it. Static helpers find
 * the lowest start index among manifest entries of type 8 or 9.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private final static Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	public long repeaterSeq = 0;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<>();

	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<>();
	private Object lock = new Object();

	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;

	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			// An empty map yields -1 as the last sequence.
			Long l = repeaterItems.isEmpty() ? null : repeaterItems.lastKey();

			if (l == null)
			{
				return (lastSequence);
			}

			lastSequence = l;
		}

		return (lastSequence);
	}

	public void addItem(long lastProcessedDasId, DvrRepeaterHolder repeaterHolder)
	{
		synchronized (lock)
		{
			long sequence = repeaterHolder.getSequence();
			repeaterItems.put(sequence, repeaterHolder);

			// A negative das ID stores the holder without a chunk mapping, so purgeItems can never
			// select it through that ID.
			if (lastProcessedDasId >= 0)
			{
				chunkToRepeaterMap.put(lastProcessedDasId, sequence);
			}
		}
	}

	/**
	 * Removes every holder up to and including the sequence mapped to the highest das ID below
	 * dasId. Example: chunk map {10→3, 20→5, 30→8} and dasId 25 select IDs 10 and 20; sequence 5
	 * gives removal of holders 0..5 and of mappings 10 and 20, leaving 30→8.
	 */
	public void purgeItems(long dasId)
	{
		if (dasId < 0)
		{
			return;
		}

		synchronized (lock)
		{
			// select all of the items which are less than the supplied das ID
			// so we get the map of das IDs and repeater sequence numbers that
			// we need to remove
			TreeMap<Long, Long> removeEntries = TreeMapUtils.subMapCopy(chunkToRepeaterMap, (long) 0, true, (long) dasId, false);

			if (removeEntries.isEmpty())
			{
				return;
			}

			Long lastRemovedDasId = removeEntries.lastKey();
			Long repeaterSeqToRemove = chunkToRepeaterMap.get(lastRemovedDasId);

			TreeMap<Long, DvrRepeaterHolder> subItems = TreeMapUtils.subMapCopy(repeaterItems, (long) 0, true, (long) repeaterSeqToRemove, true);

			for (Long l : subItems.keySet())
			{
				repeaterItems.remove(l);
			}

			for (Long l : removeEntries.keySet())
			{
				chunkToRepeaterMap.remove(l);
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> finalizedItems, long lastSequence)
	{
		synchronized (lock)
		{
			// A negative lastSequence returns every holder; the list is appended to, never
			// cleared.
			if (lastSequence < 0)
			{
				if (debug)
				{
					for (DvrRepeaterHolder h : repeaterItems.values())
					{
						logMessage(String.format(Base64.toString(119 + 108, ""), loggingContext, h));
					}
				}
				finalizedItems.addAll(repeaterItems.values());
			}
			else if (repeaterItems.size() > 0)
			{
				// tailMap includes lastSequence itself, so with keys 3, 4, 5 and lastSequence 4
				// the holders for 4 and 5 are added.
				for (Long l : repeaterItems.tailMap(lastSequence).keySet())
				{
					DvrRepeaterHolder h = repeaterItems.get(l);
					if (debug)
					{
						logMessage(String.format(JSON.regionMatches("", 23 * 41), loggingContext, l, h));
					}
					finalizedItems.add(h);
				}
			}
		}
	}

	public void setLoggingContext(String context)
	{
		loggingContext = context;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}
	
	/**
	 * Returns the current value and then increments it, so the first call returns 0.
	 */
	public long getNextRepeaterSequence()
	{
		long nextRepeaterSeq;
		synchronized (lock)
		{
			nextRepeaterSeq = repeaterSeq;
			repeaterSeq++;
		}
		return (nextRepeaterSeq);
	}

	/**
	 * Returns -1 for a null or empty group, and also when no range has type 8 or 9, because the
	 * Long.MAX_VALUE sentinel is never lowered.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			return (-1);
		}

		long lowestFound = Long.MAX_VALUE;

		for (DvrManifestEntryRange eg : manifestEntries.ranges)
		{
			// only entry types 8 and 9 are considered
			if (eg.getType() == 8 || eg.getType() == 9)
			{
				lowestFound = Math.min(lowestFound, eg.getStartIndex());
			}
		}

		if (lowestFound == Long.MAX_VALUE)
		{
			return (-1);
		}

		return (lowestFound);
	}

	/**
	 * Same rule as the range-group version, but compares each entry's index field instead of a
	 * range start.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			return (-1);
		}

		long lowestFound = Long.MAX_VALUE;

		for (DvrManifestEntry eg : manifestEntries)
		{
			// only entry types 8 and 9 are considered
			if (eg.getType() == 8 || eg.getType() == 9)
			{
				lowestFound = Math.min(lowestFound, eg.index);
			}
		}

		if (lowestFound == Long.MAX_VALUE)
		{
			return (-1);
		}

		return (lowestFound);
	}

	/**
	 * Writes to standard output when logToSysout is set, otherwise to the class logger at info
	 * level.
	 */
	private final void logMessage(String s)
	{
		if (logToSysout)
		{
			System.out.println(s);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(s);
		}
	}
}
