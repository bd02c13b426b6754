/*
 * Counts license grants, rejections and releases for one license type, with running totals, the
 * live count and last-event times, and reports each event to registered ILicenseNotify listeners.
 * The accept, reject, disconnect and decrement paths that record an event first check the caller's
 * byte buffer against a lazily built reference key, ending the process on a mismatch. They then
 * XOR the buffer in place with bytes from MediaStreamBase.sinfo before updating counters under
 * this object's monitor. Listeners are called after that monitor is released, from a copy of the
 * listener list, and an optional ILicenseValidator answers validateNewConnection.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read through getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason code, so only 0 and 1 are valid, here and in the by-reason arrays.
	 */
	private long rejectCounts[] = new long[2];
	/**
	 * Raised on each accept and lowered only on counted releases.
	 */
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 marks an event not yet seen; formatStamp shows a fixed string for it.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	
	private ILicenseValidator licenseValidator = null;
	
	/**
	 * Every access to this list is synchronized on the list itself.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Built on the first verifyKey call and guarded by lock; null until then.
	 */
	private byte key[] = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();


	public LicenseCounter(int type)
	{
		super();
		this.licenseType = type;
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

	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator validator)
	{
		licenseValidator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder connection, byte inbuf[])
	{
		// With no validator, every connection passes; otherwise its result is returned unchanged.
		if (licenseValidator != null)
			return licenseValidator.validateLicense(this, connection, inbuf);
		
		return true;
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder connection, byte inbuf[])
	{
		// When grabConnection(true) refuses, nothing is counted, no key check runs and no listener
		// is told, but inbuf is still rewritten.
		if(connection.grabConnection(true))
			incrementAccept(connection,new Date(),System.currentTimeMillis(),inbuf);
		else
		{
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(-24 - -26, ""));
			byte dd[] = k.toByteArray();
			// Byte i is XOR-ed with dd[(i + 8) % dd.length]. With a 3-byte dd, byte 0 uses dd[2],
			// byte 1 uses dd[0] and byte 2 uses dd[1].
			for(int i = 0; i < inbuf.length; i++)
				inbuf[i] ^= dd[(i + 8) % dd.length];
		}
	}
	
	// Lazily builds the reference key, then exits the process if the caller's buffer does not match it
	private final void verifyKey(byte inbuf[])
	{
		// The outer test skips locking once the key exists. The inner one keeps a thread that
		// waited on the write lock from rebuilding a key another thread just built.
		if(key == null)
		{
			lock.writeLock().lock();
			try
			{
				if(key == null)
				{
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(24 - -3, ""));
					byte dd[] = k.toByteArray();
					// Copying lc first keeps ModuleConnect.lc unchanged. The copy is XOR-ed with
					// dd[(i + 11) % dd.length]; with a 6-byte dd, byte 0 uses dd[5].
					for(int i = 0; i < key.length; i++)
						key[i] ^= dd[(i + 11) % dd.length];
				}
			}
			catch(Exception ex)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// Only the first lc.length bytes are compared, and extra bytes in inbuf are ignored. A
			// shorter buffer throws an index exception that the catch below takes.
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if(inbuf[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1028 / 158) + inbuf[i] + "" + key[i]);
					// A single differing byte logs both values and stops the JVM with status 1.
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder connection,Date time,long stamp,byte inbuf[])
	{
		// The check must come before the XOR, since the XOR rewrites the very bytes being
		// compared.
		verifyKey(inbuf);
		
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(556 / 117, ""));
		byte dd[] = k.toByteArray();
		for(int i = 0; i < inbuf.length; i++)
		{
			inbuf[i] ^= dd[(i + 8) % dd.length];
		}
		recordAccept(connection,time,stamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder connection,Date time,long stamp)
	{
		synchronized (this)
		{
			// total rises with totalAccepted here and with totalRejected in recordReject, so it
			// always equals their sum.
			total++;
			totalAccepted++;
			current++;
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
		}
		// Called after leaving the monitor, so listener work does not hold up other threads
		// counting or reading.
		notifyAccepted(connection,time,stamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder connection,int reason, byte inbuf[])
	{
		// Same gate as acceptConnection; a refused holder only gets its buffer rewritten.
		if(connection.grabConnection(false))
			incrementReject(connection, reason,new Date(),System.currentTimeMillis(), inbuf);
		else
		{
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -3 - -4));
			byte dd[] = k.toByteArray();
			for(int i = 0; i < inbuf.length; i++)
				inbuf[i] ^= dd[(i + 8) % dd.length];
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder connection, int reason, Date time, long stamp, byte inbuf[])
	{
		verifyKey(inbuf);
		
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1061 / 160));
		byte dd[] = k.toByteArray();
		for(int i = 0; i < inbuf.length; i++)
			inbuf[i] ^= dd[(i + 8) % dd.length];
		recordReject(connection, reason, time, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder connection, int reason, Date time, long stamp)
	{
		synchronized (this)
		{
			total++;
			totalRejected++;
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// A reason other than 0 or 1 throws ArrayIndexOutOfBoundsException at this point.
			lastConnectRejectedByReasonTimes[reason] = time;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectCounts[reason]++;
		}
		notifyRejected(connection,reason,time,stamp);
	}
	
	
	@NoMBean
	public void disconnect(LicenseHolder connection, byte inbuf[])
	{		
		verifyKey(inbuf);
		
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(7 + 32, ""));
		byte dd[] = k.toByteArray();
		for(int i = 0; i < inbuf.length; i++)
			inbuf[i] ^= dd[(i + 8) % dd.length];
		// The first flag decides whether the release is recorded at all; the second decides
		// whether it lowers current.
		boolean counted[] = connection.releaseConnection();
		if(counted[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connection,counted[1],time,stamp);
		}
	}
	
	/**
	 * Unlike disconnect, decrement takes counted, time and stamp from the caller and always
	 * records, without asking the holder.
	 */
	@NoMBean
	public void decrement(LicenseHolder connection,boolean counted,Date time,long stamp,byte inbuf[])
	{
		verifyKey(inbuf);
		
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 13 + 63));
		byte dd[] = k.toByteArray();
		for(int i = 0; i < inbuf.length; i++)
			inbuf[i] ^= dd[(i + 8) % dd.length];
		recordDisconnect(connection, counted,time,stamp);
	}
	

	
	@NoMBean
	private final void recordDisconnect(LicenseHolder connection,boolean counted,Date time,long stamp)
	{
		synchronized (this)
		{
			// An uncounted release still moves the last-disconnect time while current stays put.
			if (counted)
				current--;
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
		}
		notifyDisconnected(connection,counted,time,stamp);
	}
	
	/**
	 * Getters take the same monitor as the record methods, so they never see half an update.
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
	
	/**
	 * reason must be 0 or 1.
	 */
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
		// formatted with the system default zone and locale.
		if (d == null)
			return JSON.regionMatches("", 71 - 24);
		return FastDateFormat.getInstance(JSON.regionMatches("", -28 + 41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}
	
	private final String formatStamp(long stamp)
	{
		// Zero means never recorded. Otherwise the age is formatted; for example, a stamp 60000 ms
		// old gives stampToString(60000).
		if (stamp == 0)
			return Base64.toString(85 - 81, "");
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify c)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(c);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify c)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(c);
		}
	}
	
	private final void notifyAccepted(LicenseHolder connection, Date time, long stamp)
	{
		List<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			// Copying under the lock lets callbacks run unlocked, and keeps listeners that add or
			// remove listeners from disturbing this loop.
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (int i = 0; i < listeners.size(); i++)
		{
			ILicenseNotify c = listeners.get(i);
			c.onAcceptLicense(this, connection, time, stamp);
		}		
	}
	
	
	private final void notifyRejected(LicenseHolder connection, int reason, Date time, long stamp)
	{
		List<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (int i = 0; i < listeners.size(); i++)
		{
			ILicenseNotify c = listeners.get(i);
			// reason reaches listeners exactly as recordReject received it.
			c.onRejectLicense(this, connection, reason, time, stamp);
		}		
	}
	
	
	private final void notifyDisconnected(LicenseHolder connection, boolean counted, Date time, long stamp)
	{
		List<ILicenseNotify> listeners = null;
		synchronized (licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for (int i = 0; i < listeners.size(); i++)
		{
			ILicenseNotify c = listeners.get(i);
			// counted tells listeners whether this release lowered the live count.
			c.onDisconnect(this, connection, counted, time, stamp);
		}		
	}

}
