/*
 * Stores one track's completed live fragments in a TreeMap ordered by start timecode, so the first
 * key is the oldest and the last key the newest. Every read and write runs under one lock object,
 * which getLock exposes so callers can group several calls into one atomic step. Durations
 * configured in milliseconds are multiplied by 10000 to compare with timecodes. Readers get the
 * fragment objects and their byte lists directly, not copies, so later changes to them show
 * through to every reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// completed fragments of one track (8 audio, 9 video, 18 data) by start timecode (100ns units)
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A second fragment at the same start timecode replaces the first.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	// drops the oldest fragments that end more than the buffer target before trimTimecode, keeping the minimum count
	public void trim(long trimTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// A negative trimTimecode means trimming against the newest fragment's start.
			if (trimTimecode < 0)
				trimTimecode = fragments.lastKey().longValue();
			// Example: a 30000 ms buffer target and trimTimecode 600,000,000 give keepFrom
			// 300,000,000, that is 30 s earlier in 100ns units.
			long keepFrom = trimTimecode - smoothBufferTargetDuration * 10000L;
			// Only the head is removed; the loop stops at the first fragment that still ends at or
			// after keepFrom, or once the count has fallen to the minimum, and with a minimum of 0
			// every old fragment can go.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment fragment = fragments.get(fragments.firstKey());
				if (fragment.getStopTimecode() >= keepFrom)
					break;
				fragments.remove(fragments.firstKey());
			}
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Span from the oldest start to the newest stop, gaps between fragments included; 0
			// when empty.
			return fragments.get(fragments.lastKey()).getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	// {first start, last stop, span of the last minCount fragments}
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			// An empty store gives null here, whereas getTimeInfo gives an empty list.
			if (fragments.isEmpty())
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long stop = list.get(list.size() - 1).getStopTimecode();
			// Example: three 2 s fragments starting at 0, 20,000,000 and 40,000,000 with minCount
			// 2 give stop 60,000,000, minStart 20,000,000 and span 40,000,000; a minCount above
			// the size clamps to the first fragment, and minCount 0 or less gives span 0.
			long minStart = minCount <= 0 ? stop : list.get(Math.max(0, list.size() - minCount)).getStartTimecode();
			return new long[] { list.get(0).getStartTimecode(), stop, stop - minStart };
		}
	}

	// {start, stop} of the fragments that lie in the window, at least the last minCount
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// With minCount 0 or less, first is at or past the end, so only the window selects
			// fragments.
			int first = Math.max(0, list.size() - minCount);
			for (int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// A negative startTimecode selects every fragment; otherwise a fragment must lie
				// wholly inside the window.
				boolean inWindow = startTimecode < 0 || (fragment.getStartTimecode() >= startTimecode && fragment.getStopTimecode() <= stopTimecode);
				if (inWindow || i >= first)
					ret.add(new long[] { fragment.getStartTimecode(), fragment.getStopTimecode() });
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			// Media info comes from the newest fragment only, null when the store is empty.
			return fragments.isEmpty() ? null : fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? null : fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo)
	{
		return getFragmentBytes(timecode, isInfo, 0);
	}

	// the fragment that starts at timecode, or within toleranceMillis of it; for a fragment info request only its moof
	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(new Long(timecode));
			// Exact key lookup first; the fallback scans in start order and takes the earliest
			// fragment within tolerance, so 500 ms allows 5,000,000 units either side.
			if (fragment == null && toleranceMillis > 0)
			{
				for (SmoothStreamingFragment candidate : fragments.values())
				{
					if (Math.abs(candidate.getStartTimecode() - timecode) <= toleranceMillis * 10000L)
					{
						fragment = candidate;
						break;
					}
				}
			}
		}
		if (fragment == null)
			return null;
		// The stored list itself is returned, not a copy.
		if (!isInfo)
			return fragment.getFragmentList();

		PacketFragmentList info = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		// Only the first part is used, with its last 8 bytes cut off; no parts, or a first part of
		// 8 bytes or fewer, gives an empty list rather than null.
		if (parts.size() > 0 && parts.get(0).getLen() > 8)
			info.addPacketFragment(new PacketFragment(parts.get(0).getBuffer(), parts.get(0).getOffset(), parts.get(0).getLen() - 8));
		return info;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
