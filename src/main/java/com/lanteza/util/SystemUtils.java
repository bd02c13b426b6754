/*
 * Gathers process-wide helpers: the default locale and time zones and the operating-system flags,
 * all captured once at class load; ${name} expansion in strings; conversion of Java milliseconds
 * to a 64-bit NTP timestamp; and registration of the BouncyCastle security provider when it is on
 * the classpath.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * Captured at class load, so later changes to the JVM defaults are not seen here.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Lower-cased with an empty default, so the startsWith tests never see null.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("windows");
	public static final boolean IS_OS_LINUX = OS_NAME.startsWith("linux");
	public static final boolean IS_OS_MAC_OSX = OS_NAME.startsWith("mac os x");

	// seconds between 1900 (NTP epoch) and 1970
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces ${name} with the value from the map, the system properties or the environment; unknown names stay as they are
	public static String expandEnvironmentVariables(String str, Map envMap)
	{
		if (str == null)
			return null;
		StringBuffer strBuff = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// Without a closing brace after "${", the rest of the text is copied unchanged.
			if (end < 0)
			{
				strBuff.append(str.substring(pos));
				break;
			}
			strBuff.append(str.substring(pos, start));
			String name = str.substring(start + 2, end);
			Object value = envMap == null ? null : envMap.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// Values are inserted as found and not expanded again, because scanning resumes after
			// the brace. For example, "a${x}b" with x unknown stays "a${x}b".
			strBuff.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return strBuff.toString();
	}

	public static long toNTPTime(long millis)
	{
		// Seconds go in the high 32 bits and the millisecond remainder becomes a binary fraction;
		// 1500 ms gives a fraction of (500 << 32) / 1000 = 0x80000000, one half.
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// Loaded by name, so the library is not needed at compile time. If it is missing, the
			// exception is ignored and nothing is added.
			Class providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)providerClass.newInstance();
			// Adding only when no provider of that name exists keeps repeated calls from
			// registering it twice, and synchronized stops two callers from both passing this
			// check.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Exception e)
		{
		}
	}
}
