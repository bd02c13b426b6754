/*
 * Keeps a DVR recording's manifest as one channel per entry type, held in a TreeMap so the
 * channels iterate in ascending type order. Entries are routed to their channel by getType and
 * written through the optional persister unless refresh is disabled. Entries are purged by index
 * ranges computed from a time, and the manifest is serialized as a count followed by
 * length-prefixed channel blobs. Queries forward to the channel for the type; when that type has
 * no channel they return -1, 0, null, the given time or a new empty list.
 */
package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * The code uses these type numbers as follows: 8 for hasAudio, 9 for hasVideo, 18 for hasData,
	 * 0 for hasOnMetadata, 998 for the time map and 999 for codec entries. Types 8, 9 and 18 are
	 * the chunk types.
	 */
	public static final int[] CHANNEL_TYPES = {9, 8, 18, 0, 998, 999};

	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;
	protected boolean manifestRefreshDisabled = false;
	/**
	 * Filled with one channel per CHANNEL_TYPES entry at construction, so lookups for those types
	 * never return null.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	public DvrManifestBase(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
		// createChannel runs here, before any subclass constructor body, so an override sees the
		// subclass's fields still unset.
		for (int type : CHANNEL_TYPES)
			channels.put(type, createChannel(type));
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel;
		// Type 998 needs DvrTimeMap because getTimeMap casts to it. The chunk types and all other
		// types get different constructor arguments.
		if (type == 998)
			channel = new DvrTimeMap();
		else if (type == 8 || type == 9 || type == 18)
			channel = new DvrChannelManifest(type, false, 10, 2);
		else
			channel = new DvrChannelManifest(type, false, 1, 0);
		// Without a store, the context string is never set.
		if (store != null)
			channel.setContextStr(store.getContextStr());
		return channel;
	}

	public void initialize()
	{
		// Both initialize and refreshManifest skip the write when there is no persister or refresh
		// is disabled; they differ only in the flag passed to persistMainManifest.
		if (persister != null && !manifestRefreshDisabled)
			persister.persistMainManifest(false);
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public void refreshManifest()
	{
		if (persister != null && !manifestRefreshDisabled)
			persister.persistMainManifest(true);
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries go into memory first and the same list is then written as records, so memory is
		// updated even if persisting throws.
		addEntries(entries);
		if (persister != null && !manifestRefreshDisabled)
			persister.persistManifestRecord(entries);
	}

	protected void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			// Entries whose type has no channel are dropped silently.
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Collects entries in CHANNEL_TYPES order, then either records and persists them or only
		// adds them in memory.
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));
		if (persist)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (ranges == null)
			return purged;
		// Locks the group so its range list is not changed while it is walked; each range removes
		// entries only from its own type's channel.
		synchronized(ranges)
		{
			for (DvrManifestEntryRange range : ranges.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null)
					purged.addAll(channel.remove(range));
			}
		}
		return purged;
	}

	public DvrManifestEntryRangeGroup getEntriesToPurge(long time)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			int type = channel.getType();
			boolean isChunk = (type == 8 || type == 9 || type == 18);
			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			// first and last hold entry indexes, not list positions.
			int first = -1;
			int last = -1;
			// The loop stops at the first entry that is kept, so only a leading run is purged. For
			// example, chunks that stop at 1000, 2000 and 3000 with indexes 5, 6 and 7, at time
			// 2000, yield the range 5..6. A state channel with starts at 0, 1500 and 2500 and
			// indexes 0..2 yields 0..0, and its last entry is never purged.
			for (int i = 0; i < entries.size(); i++)
			{
				DvrManifestEntry entry = entries.get(i);
				// chunks go once they end before the time; state entries (codec, time map, metadata) go once a later one starts before it
				boolean expired = isChunk ? entry.getStopTimecode() <= time : (i + 1 < entries.size() && entries.get(i + 1).getStartTimecode() <= time);
				if (!expired)
					break;
				if (first < 0)
					first = entry.getIndex();
				last = entry.getIndex();
			}
			if (first >= 0)
				group.addRange(new DvrManifestEntryRange(type, first, last));
		}
		return group;
	}

	public byte[] serialize(boolean clearStart)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try
		{
			// Format: the channel count, then for each channel an int length and its bytes, in
			// ascending type order.
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] data = channel.serialize(clearStart);
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			// On an exception the error is logged and the bytes written so far are returned.
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Each channel is rebuilt by createChannel, filled from its bytes, and replaces the
		// channel of that type. Types absent from the data keep their current channel.
		int count = buf.getInt();
		for (int i = 0; i < count; i++)
		{
			int len = buf.getInt();
			byte[] channelData = new byte[len];
			buf.get(channelData);
			// channel layout: version byte, then the channel type
			int type = ByteBuffer.wrap(channelData, 1, 4).getInt();
			DvrChannelManifest channel = createChannel(type);
			channel.deserialize(channelData);
			channels.put(type, channel);
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public DvrTimeMap getTimeMap()
	{
		return (DvrTimeMap)channels.get(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	/**
	 * A missing or empty channel starts at 0; otherwise this returns the index after the channel's
	 * last recorded entry.
	 */
	private final int getNextIndex(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null || channel.isEmpty())
			return 0;
		return channel.getLastRecordedIndex() + 1;
	}

	public int getNextChunkIndex()
	{
		// The chunk types share one numbering: if 9 last recorded 41, 8 last recorded 42 and 18 is
		// empty, the next chunk index is max(42, 43, 0) = 43.
		return Math.max(getNextIndex(9), Math.max(getNextIndex(8), getNextIndex(18)));
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		return (DvrManifestCodecEntry)getEntryStartingBeforeTime(999, time);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		return (DvrManifestOnMetadataEntry)getEntryStartingBeforeTime(0, time);
	}

	/**
	 * A missing or empty channel gives null without the channel being asked.
	 */
	private final DvrManifestEntry getEntryStartingBeforeTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null || channel.isEmpty())
			return null;
		return channel.getRecordedEntryStartingBeforeTime(time, true);
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(fromTime, toTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(time, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(time);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(time, limit);
	}

	public int getNumberLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(time);
	}

	public int getNumberRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(fromTime, toTime);
	}
}
