/*
 * Holds the captions of one language, keyed and ordered by start time, along with a language ID
 * and a property bag. Entries are added one at a time or from a collection. They are looked up by
 * exact start time, or returned as copied lists for an inclusive time window or in full. The
 * caption-map methods synchronize on the instance, while languageID and properties are not
 * guarded.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> loggerClass = TimedTextLanguageRendition.class;
	protected String languageID = null;
	/**
	 * Keeping start times in ascending order means range queries and key listings come back sorted
	 * with no extra work.
	 */
	private TreeMap<Long, TimedTextEntry> captionsByStartTime = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if (captionsByStartTime == null)
			return 0;
		return captionsByStartTime.size();
	}

	/**
	 * Returns a new list on each call, in ascending start-time order, so callers can change it
	 * without touching the map.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> startTimes = new ArrayList<Long>();
		startTimes.addAll(captionsByStartTime.keySet());
		return startTimes;
	}

	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
	}

	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry == null)
			return;

		// Start time is the key, so a second entry with the same start time replaces the first;
		// null entries are dropped above.
		captionsByStartTime.put(entry.getStartTime(), entry);
	}

	public synchronized List<TimedTextEntry> getTimedText(long start, long end)
	{
		// Both bounds are inclusive: with keys 0, 1000 and 2000, start 1000 and end 2000 yields
		// the last two entries, in start-time order.
		TreeMap<Long, TimedTextEntry> subMap = TreeMapUtils.subMapCopy(captionsByStartTime, start, true, end, true);
		return new ArrayList<TimedTextEntry>(subMap.values());
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(captionsByStartTime.values());
	}

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return null;

		return captionsByStartTime.get(startTime);
	}

	public synchronized void removeTimedText(long startTime)
	{
		captionsByStartTime.remove(startTime);
	}

	public synchronized void addTimedText(Collection<TimedTextEntry> entries)
	{
		if (entries == null)
			return;

		// Each entry goes through the single-entry add, so nulls are skipped and the last entry
		// for a duplicate start time wins; the nested synchronized call re-enters the monitor
		// already held.
		for (TimedTextEntry entry : entries)
			addTimedText(entry);
	}

	public String toString()
	{
		return String.format(Base64.toString(12 + 77, ""), Base64.toString(54 - -22, ""), languageID, StringUtils.toStringList(properties));
	}

}
