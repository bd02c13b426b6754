/*
 * Queues packets and resets from the caller's thread and drains them on a thread pool, handing
 * each one to every configured name in turn. The lock guards the queue and the running flag, so at
 * most one run loop is scheduled at a time and packets keep their order. Subclasses set the names
 * from a map and supply the per-name handler.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class LiveStreamRunnerBase implements Runnable
{
	private ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	/**
	 * Replaced as a whole list rather than edited, and volatile so a running loop sees the newest
	 * list on its next packet.
	 */
	private volatile List<String> names = new ArrayList<String>();
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void setNames(Map<String, ?> items)
	{
		names = new ArrayList<String>(items.keySet());
	}

	// hands a packet (or, for null, a timecode reset) to the item of that name
	protected abstract void handlePacket(String name, AMFPacket packet);

	public void handlePacket(AMFPacket packet)
	{
		add(packet);
	}

	public void resetTimecodes()
	{
		add(null);
	}

	/**
	 * Only the call that finds running false schedules run. Later calls just queue, and the active
	 * loop picks them up.
	 */
	private void add(AMFPacket packet)
	{
		synchronized(lock)
		{
			packets.add(packet);
			if (running)
				return;
			running = true;
		}
		threadPool.execute(this);
	}

	public void run()
	{
		while (true)
		{
			AMFPacket packet = null;
			// running is cleared under the same lock that add checks, so a packet added just after
			// the queue empties starts a new run rather than being left behind.
			synchronized(lock)
			{
				if (packets.size() <= 0)
				{
					running = false;
					break;
				}
				packet = packets.remove(0);
			}

			// Each name is handled on its own. An exception is logged and the remaining names
			// still get the packet.
			for (String name : names)
			{
				try
				{
					handlePacket(name, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(getClass()).error(e.toString());
				}
			}
		}
	}
}
