/*
 * Keeps the ordered items of one track's packetizer output, each stamped with a rising sequence
 * number from 0, under a lock supplied by the creator so it can be shared with other structures.
 * Readers ask for the items from a sequence onwards; trim drops whole fragments from the head.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			// Gives -1 when empty, even if items were added and later trimmed.
			return items.isEmpty() ? -1 : items.get(items.size() - 1).getSequence();
		}
	}

	// the items from the given sequence on, all of them when sequence < 0
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				// Appends to the caller's list without clearing it.
				if (sequence < 0 || holder.getSequence() >= sequence)
					list.add(holder);
			}
		}
	}

	// drops the items of fragments that started more than targetDuration (ms) before minLastStartTimecode, keeping minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized (lock)
		{
			if (minLastStartTimecode < 0)
				return;
			int fragmentCount = 0;
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getRepeaterType() == 1)
					fragmentCount++;
			}
			// Example: targetDuration 10000 ms and minLastStartTimecode 500,000,000 give trimTime
			// 400,000,000.
			long trimTime = minLastStartTimecode - targetDuration * 10000L;
			while (!items.isEmpty())
			{
				SmoothStreamingRepeaterHolder holder = items.get(0);
				// Non-start items ahead of the first kept start item are always removed.
				if (holder.getRepeaterType() == 1)
				{
					if (fragmentCount <= minFragmentCount || holder.getStartTime() >= trimTime)
						break;
					fragmentCount--;
				}
				items.remove(0);
			}
		}
	}
}
