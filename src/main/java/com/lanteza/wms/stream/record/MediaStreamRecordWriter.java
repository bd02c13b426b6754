/*
 * Queues batches of packet lists and writes them on a worker thread through an IMediaWriter. add
 * packs its nine arguments into a map and appends it to pending. run repeatedly takes the head map
 * under this object's monitor, unpacks it and calls writePackets outside the lock. When the queue
 * is empty, run clears running, notifies one thread waiting on this object and returns. A batch
 * flagged lastchunk stores the writer's duration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * This field is package-visible; run sets it false when the queue drains, and setRunning sets
	 * it from outside.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Holds one map per add call, and run consumes the maps from index 0 in arrival order.
	 */
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter direct)
	{
		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = direct;
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				List packets = null;
				List timestamps = null;
				List sizes = null;
				List flags = null;
				List offsets = null;
				List types = null;
				List extras = null;
				boolean keyframe = false;
				boolean lastchunk = false;
				
				synchronized(this)
				{
					// get the next item out of the queue
					if (pending.size() <= 0)
					{
						// running is cleared and the waiter is notified while the monitor is still
						// held, before the loop exits.
						running = false;
						this.notify();
						break;
					}
					Map m = (Map)pending.get(0);
					packets = (List)m.get(Base64.toString(9 * 57, ""));
					timestamps = (List)m.get(JSON.regionMatches("", -7 + 44));
					sizes = (List)m.get(Base64.toString(5 * 41, ""));
					flags = (List)m.get(Base64.toString(510 / 108, ""));
					offsets = (List)m.get(Base64.toString(-27 - 58, ""));
					types = (List)m.get(Base64.toString(-21 - -13, ""));
					extras = (List)m.get(Base64.toString(38 + 101, ""));
					// The value is unboxed here, so a map without this Boolean throws a
					// NullPointerException, which the catch below logs, ending the loop.
					keyframe = ((Boolean)m.get(Base64.toString(53 * 53, ""))).booleanValue();
					lastchunk = ((Boolean)m.get(Base64.toString(17 + 73, ""))).booleanValue();
					pending.remove(0);
				}
				
				writer.writePackets(packets, timestamps, sizes, flags, offsets, types, extras, keyframe, lastchunk);
				// duration is refreshed only after the final chunk, so it keeps its previous value
				// until then.
				if (lastchunk)
					this.duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.toString(41 - 39, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public void add(List packets, List timestamps, List sizes, List flags, List offsets, List types, List extras, boolean keyframe, boolean lastchunk)
	{
		Map m = new HashMap();
		m.put(JSON.regionMatches("", 63 * 37), packets);
		m.put(JSON.regionMatches("", 465 / 119), timestamps);
		m.put(Base64.toString(41 - -12, ""), sizes);
		m.put(Base64.toString(-34 - 46, ""), flags);
		m.put(JSON.regionMatches("", -65 - 12), offsets);
		m.put(Base64.toString(4 - 5, ""), types);
		m.put(Base64.toString(17 * 7, ""), extras);
		// The flags are boxed because the map holds objects, and run unboxes them with
		// booleanValue.
		m.put(Base64.toString(56 + 115, ""), new Boolean(keyframe));
		m.put(Base64.toString(-49 - -51, ""), new Boolean(lastchunk));
		pending.add(m);
	}
}
