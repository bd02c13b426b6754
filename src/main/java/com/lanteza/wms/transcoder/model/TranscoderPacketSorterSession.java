package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TranscoderPacketSorterSession
{
	private Object lock = new Object();
	private int sortBufferSize = 750;
	private Map<String, LinkedList<TranscoderPacketSorterHolder>> queues = new HashMap<String, LinkedList<TranscoderPacketSorterHolder>>();
	private Map<String, Long> lastTimecodes = new HashMap<String, Long>();
	private Timer flushTimer = null;

	public TranscoderPacketSorterSession(int sortBufferSize, int sortFlushInterval)
	{
		this.sortBufferSize = sortBufferSize;
		if (sortFlushInterval > 0)
		{
			flushTimer = new Timer(true);
			flushTimer.schedule(new TimerTask()
			{
				public void run()
				{
					flush(false);
				}
			}, sortFlushInterval, sortFlushInterval);
		}
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	// holds the packets of a destination in timecode order and hands on those that fell out of the sort window
	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		holder.addTime = System.currentTimeMillis();
		synchronized (lock)
		{
			LinkedList<TranscoderPacketSorterHolder> queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new LinkedList<TranscoderPacketSorterHolder>();
				queues.put(destinationName, queue);
			}
			int index = queue.size();
			while (index > 0 && queue.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			queue.add(index, holder);

			Long lastTimecode = lastTimecodes.get(destinationName);
			if (lastTimecode == null || lastTimecode.longValue() < holder.packetTimecode)
				lastTimecodes.put(destinationName, new Long(holder.packetTimecode));

			send(takeReady(queue, lastTimecodes.get(destinationName).longValue(), holder.addTime, false));
		}
	}

	private List<TranscoderPacketSorterHolder> takeReady(LinkedList<TranscoderPacketSorterHolder> queue, long lastTimecode, long now, boolean all)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		while (queue.size() > 0)
		{
			TranscoderPacketSorterHolder first = queue.getFirst();
			if (!all && first.packetTimecode > (lastTimecode - sortBufferSize) && (now - first.addTime) < sortBufferSize)
				break;
			ready.add(queue.removeFirst());
		}
		return ready;
	}

	private void send(List<TranscoderPacketSorterHolder> ready)
	{
		for (TranscoderPacketSorterHolder holder : ready)
			holder.sender.addSorterPacket(holder);
		for (TranscoderPacketSorterHolder holder : ready)
			holder.sender.runIfNeeded();
	}

	public void flush(boolean all)
	{
		long now = System.currentTimeMillis();
		synchronized (lock)
		{
			for (String name : queues.keySet())
				send(takeReady(queues.get(name), lastTimecodes.get(name).longValue(), now, all));
		}
	}

	public void shutdown()
	{
		if (flushTimer != null)
			flushTimer.cancel();
		flushTimer = null;
		synchronized (lock)
		{
			queues.clear();
			lastTimecodes.clear();
		}
	}
}
