/*
 * Parses a five-field cron string into one bit set per field and finds the next matching minute by
 * stepping a Calendar forward from a given time. Once started, a daemon thread repeatedly computes
 * the next run after lastRun, sleeps until then and calls the event handler. lastRun is the state
 * that links the schedule to the thread. start and stop are synchronized, and start may be called
 * again after a stop.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.BitSet;
import java.util.Calendar;

// five-field cron schedule (minute hour day-of-month month day-of-week) that calls the recorder's split when it comes due
public class CrontabParser implements Runnable
{
	/**
	 * Each bit set is indexed by the field value itself, so day of month and month leave bit 0
	 * unused and day of week uses 0 to 7.
	 */
	private BitSet minutes = new BitSet(60);
	private BitSet hours = new BitSet(24);
	private BitSet daysOfMonth = new BitSet(32);
	private BitSet months = new BitSet(13);
	private BitSet daysOfWeek = new BitSet(8);
	/**
	 * Set when the day-of-month or day-of-week field starts with a star; matchesDay then requires
	 * both day fields to match.
	 */
	private boolean dayOfMonthAny = false;
	private boolean dayOfWeekAny = false;
	private String schedule = null;
	private boolean debugLog = false;
	private ILiveStreamRecord eventHandler = null;
	/**
	 * The time the last run was due; -1 until start or setLastRun sets it.
	 */
	private long lastRun = -1;
	private volatile boolean running = false;
	private Thread thread = null;

	public static CrontabParser parseString(String schedule, boolean debugLog)
	{
		CrontabParser parser = new CrontabParser();
		parser.schedule = schedule;
		parser.debugLog = debugLog;
		String[] fields = schedule.trim().split("\\s+");
		if (fields.length != 5)
			throw new IllegalArgumentException(schedule);
		parseField(fields[0], parser.minutes, 0, 59);
		parseField(fields[1], parser.hours, 0, 23);
		parser.dayOfMonthAny = parseField(fields[2], parser.daysOfMonth, 1, 31);
		parseField(fields[3], parser.months, 1, 12);
		// Day of week 7 is also stored as 0, so either value matches Sunday, which Calendar
		// reports as 1 and matchesDay shifts to 0.
		parser.dayOfWeekAny = parseField(fields[4], parser.daysOfWeek, 0, 7);
		if (parser.daysOfWeek.get(7))
			parser.daysOfWeek.set(0);
		return parser;
	}

	private static boolean parseField(String field, BitSet bits, int min, int max)
	{
		boolean any = field.startsWith("*");
		String[] parts = field.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];
			int step = 1;
			int pos = part.indexOf('/');
			if (pos >= 0)
			{
				step = Integer.parseInt(part.substring(pos + 1));
				part = part.substring(0, pos);
			}
			int from = min;
			int to = max;
			if (!part.equals("*"))
			{
				pos = part.indexOf('-');
				from = Integer.parseInt(pos >= 0 ? part.substring(0, pos) : part);
				to = pos >= 0 ? Integer.parseInt(part.substring(pos + 1)) : (step > 1 ? max : from);
			}
			if (from < min || to > max || from > to || step < 1)
				throw new IllegalArgumentException(field);
			for (int v = from; v <= to; v += step)
				bits.set(v);
		}
		return any;
	}

	private boolean matchesDay(Calendar cal)
	{
		boolean dom = daysOfMonth.get(cal.get(Calendar.DAY_OF_MONTH));
		boolean dow = daysOfWeek.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		// When either day field starts with a star both must match, which for a plain star reduces
		// to the other field; otherwise a day matching either field is enough.
		if (dayOfMonthAny || dayOfWeekAny)
			return dom && dow;
		return dom || dow;
	}

	/**
	 * Returns the first minute strictly after the given time that matches every field, or -1 if
	 * none falls within about five years, as with 0 0 30 2 * since February has no 30th. Each
	 * failing field jumps to the start of its next unit, checking month first, then day, hour and
	 * minute, so a month or day that doesn't match is skipped whole rather than minute by minute.
	 */
	public long getNextRun(long after)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(after);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		long limit = after + 5L * 366 * 24 * 60 * 60 * 1000;
		while (cal.getTimeInMillis() < limit)
		{
			if (!months.get(cal.get(Calendar.MONTH) + 1))
			{
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.MONTH, 1);
			}
			else if (!matchesDay(cal))
			{
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			else if (!hours.get(cal.get(Calendar.HOUR_OF_DAY)))
			{
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}
			else if (!minutes.get(cal.get(Calendar.MINUTE)))
				cal.add(Calendar.MINUTE, 1);
			else
				return cal.getTimeInMillis();
		}
		return -1;
	}

	public void setEventHandler(ILiveStreamRecord eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public void setLastRun()
	{
		this.lastRun = System.currentTimeMillis();
	}

	public synchronized void start()
	{
		if (thread != null)
			return;
		// With no earlier run recorded, the first run is the next matching minute after now.
		if (lastRun < 0)
			setLastRun();
		running = true;
		thread = new Thread(this);
		// A daemon thread does not keep the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		// Clearing the thread lets a later start launch a new one, and the interrupt ends a
		// sleeping run loop.
		running = false;
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public void run()
	{
		while (running)
		{
			// Scheduling from lastRun rather than from the clock means a due time that passed
			// while the handler ran or the process stalled fires at once. Several missed times
			// then fire back to back.
			long nextRun = getNextRun(lastRun);
			if (nextRun < 0)
				return;
			try
			{
				long wait = nextRun - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				return;
			}
			// A stop that lands just as the sleep ends still prevents the handler call.
			if (!running)
				return;
			// Recorded before calling the handler, so the next search starts after this due time
			// even if the handler is slow.
			lastRun = nextRun;
			if (debugLog)
				WMSLoggerFactory.getLogger(CrontabParser.class).info(schedule + ": " + nextRun);
			if (eventHandler != null)
				eventHandler.splitRecordingNow();
		}
	}
}
