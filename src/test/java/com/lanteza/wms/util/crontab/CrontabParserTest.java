/*
 * Checks CrontabParser against fixed times. Each case parses a five-field schedule, asks for the
 * next run after a given minute and compares the formatted result, with both ends read in the
 * JVM's default time zone. An out-of-range minute must throw.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CrontabParserTest
{
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static String next(String schedule, String after) throws Exception
	{
		return FORMAT.format(new Date(CrontabParser.parseString(schedule, false).getNextRun(FORMAT.parse(after).getTime())));
	}

	@Test
	public void nextRunFollowsTheSchedule() throws Exception
	{
		assertEquals("2026-12-14 13:45", next("*/15 * * * *", "2026-12-14 13:33"));
		assertEquals("2026-12-15 00:00", next("0 0 * * *", "2026-12-14 13:33"));
		// 2026-12-14 is a Monday, so days 1-5 match. Hours 9-17/4 give 9, 13 and 17, and since
		// 13:00 is already past at 13:33 the next run is 17:00.
		assertEquals("2026-12-14 17:00", next("0 9-17/4 * * 1-5", "2026-12-14 13:33"));
		assertEquals("2027-01-01 02:30", next("30 2 1 * *", "2026-12-14 13:33"));
	}

	@Test
	public void restrictedDayOfMonthAndWeekMatchEither() throws Exception
	{
		// the 13th or a Friday, whichever comes first
		assertEquals("2026-12-18 00:00", next("0 0 13 * 5", "2026-12-14 13:33"));
		// Only leap years have a 29 February, so 2027 is skipped and the run lands in 2028.
		assertEquals("2028-02-29 00:00", next("0 0 29 2 *", "2026-12-14 13:33"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void outOfRangeFieldIsRejected()
	{
		CrontabParser.parseString("61 * * * *", false);
	}
}
