/*
 * Keeps per-response transfer accounting under the object's lock. incTotalSize grows both the
 * total and the outstanding byte count, decRemaingSize shrinks only the outstanding count, and
 * getSent returns the difference; for example, adding 1000 and then 500 and removing 600 gives a
 * total of 1500 and 600 sent. A packet counter and a free-form info map sit beside these counts.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Stays -1 until setSendTime is called; completeTime also starts at -1.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<Object, Object> info = new HashMap<Object, Object>();

	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(Object key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(Object key)
	{
		return info.get(key);
	}
}
