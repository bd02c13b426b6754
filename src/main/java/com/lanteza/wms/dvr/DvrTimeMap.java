/*
 * Maps between three clocks for one channel: DVR time, packet timecode and UTC. Each time-map
 * entry in the recorded manifest holds a TimeMapRecord that pairs the three values at one point.
 * The list methods gather those entries from the manifest's recorded index while holding this
 * object's monitor. The conversions find the latest mapping at or before the given time on the
 * source scale and add the distance from it, unchanged, to the target scale.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}

	@Override
	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> timeMapList = new ArrayList<TimeMapRecord>();
		
		// The recorded index is walked while holding this object's monitor; if anything throws,
		// the error is logged and the entries gathered so far are still returned.
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					// The manifest can hold other entry types, and only time-map entries are kept.
					if (entry instanceof DvrManifestTimeMapEntry)
						timeMapList.add(((DvrManifestTimeMapEntry) entry).getTimeMapping());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 37 - 31), Base64.toString(91 + 121, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMapList;
	}

	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		List<DvrManifestTimeMapEntry> timeMapList = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						timeMapList.add(((DvrManifestTimeMapEntry) entry));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(19 + 3, ""), JSON.regionMatches("", 658 / 113), contextStr, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMapList;
	}

	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTimeStart)
	{
		List<DvrManifestTimeMapEntry> timeMapList = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				// The tail is taken from dvrTimeStart inclusive, so an entry that starts exactly
				// at dvrTimeStart is included.
				for (DvrManifestEntry entry : getRecordedTimeMapTail(dvrTimeStart, true).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						timeMapList.add(((DvrManifestTimeMapEntry) entry));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 27 * 47), Base64.toString(668 / 144, ""), contextStr, type, dvrTimeStart, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMapList;
	}

	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTimeStart, long dvrTimeEnd)
	{
		List<DvrManifestTimeMapEntry> timeMapList = new ArrayList<DvrManifestTimeMapEntry>();

		synchronized(this)
		{
			try
			{
				// Start is inclusive and end is exclusive: for 1000 to 2000, an entry at 1000 is
				// kept and one at 2000 is not.
				for (DvrManifestEntry entry : getRecordedTimeSubMap(dvrTimeStart, true, dvrTimeEnd, false).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						timeMapList.add(((DvrManifestTimeMapEntry) entry));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(-44 - -26, ""), Base64.toString(-12 - -57, ""), contextStr, type, dvrTimeStart, dvrTimeEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return timeMapList;
	}

	/**
	 * Adds the gap from the nearest earlier mapping one to one. For a mapping with utc 5000 and
	 * dvr 200, utc 5300 gives dvr 500. Returns -1 when no mapping lies at or before utcTime.
	 */
	public long utcToDvr(long utcTime)
	{
		long dvrTime = -1;
		TimeMapRecord timeMap = getTimeMappingByUtc(utcTime);
		if(timeMap != null)
		{
			long utcTimeOffset = utcTime - timeMap.utcTimecode;
			dvrTime = timeMap.dvrTime + utcTimeOffset;
		}
		return dvrTime;
	}

	/**
	 * Same method as utcToDvr, run in reverse. For dvr 200 and utc 5000, dvr 260 gives utc 5060.
	 * Returns -1 if no mapping is found.
	 */
	public long dvrToUtc(long dvrTime)
	{
		long utcTime = -1;
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if(timeMap != null)
		{
			long dvrTimeOffset = dvrTime - timeMap.dvrTime;
			utcTime = timeMap.utcTimecode + dvrTimeOffset;
		}
		return utcTime;
	}

	/**
	 * Returns -1 when no mapping has a packet timecode at or below packetTime.
	 */
	public long ptToDvr(long packetTime)
	{
		long dvrTime = -1;
		TimeMapRecord timeMap = getTimeMappingByPacketTime(packetTime);
		if(timeMap != null)
		{
			long packetTimeOffset = packetTime - timeMap.packetTimecode;
			dvrTime = timeMap.dvrTime + packetTimeOffset;
		}
		return dvrTime;
	}

	public long dvrToPt(long dvrTime)
	{
		long packetTime = -1;
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if(timeMap != null)
		{
			long dvrTimeOffset = dvrTime - timeMap.dvrTime;
			packetTime = timeMap.packetTimecode + dvrTimeOffset;
		}
		return packetTime;
	}

	/**
	 * DVR_TIME, and any other scale not matched here, returns the value unchanged.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(time);
		else if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(time);
		return time;
	}

	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale timeScale)
	{
		// True when getTimeMapping finds a mapping for the scale; any scale other than DVR, packet
		// or UTC gives false.
		return getTimeMapping(timestamp, timeScale) != null;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		// Takes the entry that the manifest reports as starting before dvrTime (with the flag set
		// to true) and casts it to a time-map entry.
		DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);
		return timeMapEntry.getTimeMapping();
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
	{
		TimeMapRecord timeMap = null;
		// Scans the entries in recorded order and keeps the last mapping whose packet timecode is
		// at or below packetTime. With timecodes 0, 100 and 250 and a target of 180, the result is
		// the mapping at 100.
		for(DvrManifestEntry entry : getRecordedEntries())
		{
			if(entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				// The break depends on mappings rising in packet time through the recorded order.
				// If the first mapping is already past the target, the result is null.
				if(timeMapping.getPacketTimecode() > packetTime)
					break;
				timeMap = timeMapping;
			}
		}
		return timeMap;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utcTime)
	{
		TimeMapRecord timeMap = null;
		// Uses the same scan as the packet-time lookup, but on UTC. With UTC values 1000 and 4000
		// and a target of 3999, the result is the mapping at 1000.
		for(DvrManifestEntry entry : getRecordedEntries())
		{
			if(entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if(timeMapping.getUtcTimecode() > utcTime)
					break;
				timeMap = timeMapping;
			}
		}
		return timeMap;
	}

	protected TimeMapRecord getTimeMapping(long timestamp, IDvrConstants.DvrTimeScale timeScale)
	{
		if(timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(timestamp);
		else if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(timestamp);
		else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(timestamp);
		// Returns null for an unmatched scale, so callers see this the same as finding no mapping.
		return null;
	}

}
