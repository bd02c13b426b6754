/*
 * Indexes a list of captions by start time in a sorted map. A null list gives an empty set, and of
 * two captions with the same start the later one in the list is kept; getTimedTextMap returns the
 * map itself.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	protected TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<TimedTextAMF> timedText)
	{
		if (timedText != null)
		{
			for (TimedTextAMF entry : timedText)
				timedTextMap.put(entry.getStartTime(), entry);
		}
	}

	public Map<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}
}
