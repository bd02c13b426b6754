/*
 * Keeps the same accept, reject and disconnect tallies and last-event times as the other counters,
 * but with no listeners, validator, key check or buffer. Callers pass in time and stamp, and the
 * increment and decrement methods update the fields directly under this object's monitor. Getters
 * read those fields under the same monitor and format them on request.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed directly by reason code, so only 0 and 1 are valid, here and in the two by-reason
	 * arrays.
	 */
	private long rejectCounts[] = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 marks an event that has not yet happened; formatStamp relies on this.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		resetRejectReasons();
	}

	private final void resetRejectReasons()
	{
		for (int i = 0; i < rejectCounts.length; i++)
		{
			rejectCounts[i] = 0L;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0L;
		}
	}
	
	/**
	 * Only incrementAccept and incrementReject raise total, each alongside its own total, so total
	 * always equals totalAccepted plus totalRejected.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connection,Date time,long stamp)
	{
		synchronized (this)
		{
			total++;
			totalAccepted++;
			current++;
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connection, int reason, Date time, long stamp)
	{
		synchronized (this)
		{
			total++;
			totalRejected++;
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// A reason outside 0..1 throws ArrayIndexOutOfBoundsException at this point, after
			// total and totalRejected have been raised.
			lastConnectRejectedByReasonTimes[reason] = time;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectCounts[reason]++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connection,boolean counted,Date time,long stamp)
	{
		synchronized (this)
		{
			// current falls only for counted disconnects, while the last-disconnect time moves
			// either way.
			if (counted)
				current--;
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
		}
	}
	
	/**
	 * Every getter holds the same monitor as the update methods, so a reader never sees a
	 * half-applied update.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	

	
	private final String formatDate(Date d)
	{
		// A null Date yields a fixed string from JSON.regionMatches. Otherwise the date is
		// formatted with the system default time zone and locale.
		if (d == null)
			return JSON.regionMatches("", 12 - 35);
		return FastDateFormat.getInstance(JSON.regionMatches("", 5 * 41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}
	
	private final String formatStamp(long stamp)
	{
		// Zero means never recorded. Otherwise the elapsed time is formatted; for example, a stamp
		// 2500 ms old gives stampToString(2500).
		if (stamp == 0)
			return JSON.regionMatches("", 52 - -60);
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
