/*
 * Adapts a log4j Logger so that each message carries extra context values (date, time, level,
 * status, category, cookie, client id) published through WMSLoggerFactory's global value store.
 * Every level-specific overload funnels into one of two core log methods. Those methods check the
 * level, record the values, notify Server.logNotifier, emit the message, then clear the values
 * again. When a delegate logger is set, level checks and output go to it instead of to this
 * instance's own log4j state. The context values are stored through static WMSLoggerFactory calls,
 * so they are not held per logger instance.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
    /**
     * Shared by getLogger so that log4j creates WMSLogger instances rather than plain Loggers for
     * new names.
     */
    private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
    /**
     * When non-null, isEnabledFor and both core log methods act on this logger instead of on the
     * superclass, so its level and appenders decide the output.
     */
    private Logger delegate = null;

    /**
     * Returns the cached WMSLogger for the name, or wraps whatever log4j already holds under that
     * name.
     */
    public static WMSLogger getLogger(String name)
    {
        Logger logger = null;
        WMSLogger wmsLogger = null;
        logger = Logger.getLogger(name, loggerFactory);
        // A plain Logger can already exist under this name, for example one created before the
        // factory was used. In that case the factory builds a WMSLogger that wraps it as delegate,
        // rather than casting it.
        if (logger instanceof WMSLogger)
            wmsLogger = (WMSLogger) logger;
        else
            wmsLogger = loggerFactory.forceNewLoggerInstance(name, logger);
        return wmsLogger;
    }

    /**
     * Wrapping constructor used when an existing Logger must be reused; output and level checks
     * then follow the delegate.
     */
    public WMSLogger(String name, Logger delegate)
    {
        // This instance registers under a computed prefix joined to the name, so its own name
        // differs from the delegate's.
        super(JSON.regionMatches("", -55 - -14) + name);
        this.delegate = delegate;
    }

    /**
     * Standalone constructor with no delegate, so the superclass handles levels and output.
     */
    public WMSLogger(String name)
    {
        super(name);
    }

    /**
     * Default HTTP-style status for the convenience overloads. FATAL and ERROR give 500 and every
     * other level gives 200, so WARN gives 200.
     */
    private final int statusForLevel(Level level)
    {
        return (level == Level.FATAL) || (level == Level.ERROR) ? 500 : 200;
    }

    /**
     * Publishes this call's context values for the duration of one log call and refreshes thread,
     * server and stream logging values. Any exception is printed to standard output and swallowed,
     * so a failure here never stops the message from being emitted.
     */
    private final void recordLogValues(Level level, String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        try
        {
            Date now = new Date();
            
            // New formatters are built on each call with the system's default time zone and
            // locale. Date, time and date-time are all taken from the same instant, now, so they
            // agree with each other.
            FastDateFormat formatDate = FastDateFormat.getInstance(Base64.toString(37*29, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat formatTime = FastDateFormat.getInstance(JSON.regionMatches("", 198), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat formatDateTime = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

            // Date, time, date-time and level are always set. The optional fields below are
            // skipped when null, so a value left from an earlier call is not overwritten by a
            // null.
            WMSLoggerFactory.putGlobalLogValue(Base64.toString(1058 / 219, ""), formatDate.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.toString(115-20, ""), formatTime.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.toString(165, ""), formatDateTime.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.toString(-21-61, ""), level.toString());

            // The status is boxed, so the global store holds an Integer here rather than a String.
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 125), new Integer(status));

            if (logEvent != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.toString(-10-(-2), ""), logEvent);
            if (category != null)
                WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 3), category);
            if (cookie != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.toString(1248/192, ""), cookie);
            // The same client id is stored under two distinct keys.
            if (clientid != null)
            {
                WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 61-63), clientid);
                WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 28), clientid);
            }

            // Removed on every call, before the thread and stream refresh below, so it is absent
            // from the store at that point.
            WMSLoggerFactory.removeGlobalLogValue(Base64.toString(211, ""));

            // Refresh the logging values of the worker thread or the server
            Thread currentThread = Thread.currentThread();
            // Worker threads refresh their own values from the category and stream. Any other
            // thread falls back to refreshing the server's logging duration.
            if (currentThread instanceof VHostWorkerThread)
                ((VHostWorkerThread) currentThread).updateLoggingValues(category, stream);
            else
                Server.getInstance().updateLoggingDuration();

            if (stream != null)
            {
                stream.updateLoggingValues();
                if (JSON.regionMatches("", 3).equals(category))
                    stream.updateLoggingDuration();
            }
            // When this key has no value in the global store, the server duration is refreshed. On
            // a non-worker thread this is a second such call in the same log call.
            if (WMSLoggerFactory.getGlobalLogValue(Base64.toString(26-(-30), "")) == null)
                Server.getInstance().updateLoggingDuration();
        }
        catch (Exception e)
        {
            // Exceptions are reported straight to the console rather than through log4j.
            System.out.println(Base64.toString(48+24, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Undoes recordLogValues after the message is emitted. Of its parameters only stream is read,
     * and failures are printed and swallowed just as in recordLogValues.
     */
    private final void clearLogValues(Level level, String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        try
        {
            // Lets the stream drop the values it set during updateLoggingValues.
            if (stream != null)
                stream.clearLoggingValues();

            // Seven keys are removed, so values that were set only for this call do not stay in
            // the global store for the next message.
            WMSLoggerFactory.removeGlobalLogValue(Base64.toString(67, ""));
            WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 114 - 15));
            WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", (-3)));
            WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 63 * 19));
            WMSLoggerFactory.removeGlobalLogValue(Base64.toString(390 / 130, ""));
            WMSLoggerFactory.removeGlobalLogValue(Base64.toString(195 / 60, ""));
            WMSLoggerFactory.removeGlobalLogValue(Base64.toString(45+47, ""));
        }
        catch (Exception e)
        {
            System.out.println(JSON.regionMatches("", 55 * 39) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Each level check below goes through the isEnabledFor override, so the delegate's level
     * governs when one is set.
     */
    public boolean isWarnEnabled()
    {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled()
    {
        return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled()
    {
        return isEnabledFor(Level.TRACE);
    }

    public boolean isDebugEnabled()
    {
        return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled()
    {
        return isEnabledFor(Level.INFO);
    }

    /**
     * Calls that give a Priority are answered by the delegate when it is set, otherwise by log4j's
     * own hierarchy check.
     */
    public boolean isEnabledFor(Priority level)
    {
        if (delegate != null)
            return delegate.isEnabledFor(level);
        else
            return super.isEnabledFor(level);
    }

    /**
     * Core path for messages with a throwable. It logs the message with t, then, if a value comes
     * back, the single-line stack trace produced with the argument 5 as a second message at the
     * same level.
     */
    public void log(Level level, String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid, Throwable t)
    {
        // Returning early skips recording, notification and clearing, so a disabled level leaves
        // the global values untouched.
        if (isEnabledFor(level) == false)
            return;

        // Values are set before the notifier and the emit below, and cleared only after both have
        // run.
        recordLogValues(level, logEvent, stream, category, cookie, status, clientid);

        // The notifier receives the same arguments as the log call, except the throwable.
        if (Server.logNotifier != null)
            Server.logNotifier.onLog(level, logEvent, stream, category, cookie, status, clientid);

        // DebugUtils is called with t even when t is null. Its result is checked for null before
        // the second message is logged.
        String stackTrace = DebugUtils.stackTraceToSingleLineString(t, 5);
        if (delegate != null)
        {
            delegate.log(level, logEvent, t);
            if (stackTrace != null)
                delegate.log(level, stackTrace);
        }
        else
        {
            super.log(level, logEvent, t);
            if (stackTrace != null)
                super.log(level, stackTrace);
        }

        // Runs even if recordLogValues failed partway, because that failure was already caught.
        clearLogValues(level, logEvent, stream, category, cookie, status, clientid);
    }

    /**
     * Core path without a throwable. It follows the same order as the 8-argument log call: check,
     * record, notify, emit, clear.
     */
    public void log(Level level, String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        if (isEnabledFor(level) == false)
            return;

        recordLogValues(level, logEvent, stream, category, cookie, status, clientid);

        if (Server.logNotifier != null)
            Server.logNotifier.onLog(level, logEvent, stream, category, cookie, status, clientid);

        if (delegate != null)
            delegate.log(level, logEvent);
        else
            super.log(level, logEvent);

        clearLogValues(level, logEvent, stream, category, cookie, status, clientid);
    }

    /**
     * The status comes from the level, so ERROR here gives 500 and INFO gives 200. No client id is
     * passed.
     */
    public void log(Level level, String logEvent, IMediaStream stream, String category, String cookie)
    {
        log(level, logEvent, stream, category, cookie, statusForLevel(level), null);
    }

    public void log(Level level, String logEvent, String category, String cookie)
    {
        log(level, logEvent, (IMediaStream) null, category, cookie, statusForLevel(level), null);
    }

    /**
     * Supplies a computed default category and the cookie "comment".
     */
    public void log(Level level, String logEvent)
    {
        log(level, logEvent, (IMediaStream) null, Base64.toString(18-(-31), ""), "comment", statusForLevel(level), null);
    }

    public void log(Level level, String logEvent, IMediaStream stream)
    {
        log(level, logEvent, stream, Base64.toString(396 / 58, ""), "comment", statusForLevel(level), null);
    }

    /**
     * logEvent.toString() is called before the level check, so a null logEvent throws
     * NullPointerException even when INFO is disabled. The Object overloads of error, fatal, debug
     * and warn do the same. Status is fixed at 200 rather than taken from statusForLevel.
     */
    public void info(Object logEvent)
    {
        log(Level.INFO, logEvent.toString(), (IMediaStream) null, Base64.toString(884 / 236, ""), "comment", 200, null);
    }

    public void info(Object logEvent, Throwable t)
    {
        log(Level.INFO, logEvent.toString(), (IMediaStream) null, JSON.regionMatches("", 2 - 55), "comment", 200, null, t);
    }

    public void info(String logEvent)
    {
        log(Level.INFO, logEvent, (IMediaStream) null, JSON.regionMatches("", 49 * 21), "comment", 200, null);
    }

    public void info(String logEvent, Throwable t)
    {
        log(Level.INFO, logEvent, (IMediaStream) null, JSON.regionMatches("", 124 / 36), "comment", 200, null, t);
    }

    public void info(String logEvent, IMediaStream stream)
    {
        log(Level.INFO, logEvent, stream, Base64.toString(26, ""), "comment", 200, null);
    }

    /**
     * The caller's category and cookie are passed through unchanged, with status 200 and no client
     * id.
     */
    public void info(String logEvent, String category, String cookie)
    {
        log(Level.INFO, logEvent, (IMediaStream) null, category, cookie, 200, null);
    }

    /**
     * The caller's status is kept even at INFO level, so values such as 404 can be recorded.
     */
    public void info(String logEvent, String category, String cookie, int status, String clientid)
    {
        log(Level.INFO, logEvent, (IMediaStream) null, category, cookie, status, clientid);
    }

    public void info(String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        log(Level.INFO, logEvent, stream, category, cookie, status, clientid);
    }

    /**
     * Every error overload that does not take a status fixes it at 500, the same value
     * statusForLevel gives for ERROR.
     */
    public void error(Object logEvent)
    {
        log(Level.ERROR, logEvent.toString(), (IMediaStream) null, JSON.regionMatches("", 73 + 103), "comment", 500, null);
    }

    public void error(Object logEvent, Throwable t)
    {
        log(Level.ERROR, logEvent.toString(), (IMediaStream) null, Base64.toString(122 + 33, ""), "comment", 500, null, t);
    }

    public void error(String logEvent)
    {
        log(Level.ERROR, logEvent, (IMediaStream) null, Base64.toString(23 * 29, ""), "comment", 500, null);
    }

    public void error(String logEvent, Throwable t)
    {
        log(Level.ERROR, logEvent, (IMediaStream) null, Base64.toString(99, ""), "comment", 500, null, t);
    }

    public void error(String logEvent, IMediaStream stream)
    {
        log(Level.ERROR, logEvent, stream, Base64.toString(9, ""), "comment", 500, null);
    }

    /**
     * The caller's category and cookie are passed through with status 500 and a null client id.
     */
    public void error(String logEvent, String category, String cookie)
    {
        log(Level.ERROR, logEvent, (IMediaStream) null, category, cookie, 500, null);
    }

    public void error(String logEvent, String category, String cookie, int status, String clientid)
    {
        log(Level.ERROR, logEvent, (IMediaStream) null, category, cookie, status, clientid);
    }

    public void error(String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        log(Level.ERROR, logEvent, stream, category, cookie, status, clientid);
    }

    // Fatal
    public void fatal(Object logEvent)
    {
        // Every fatal overload that does not take a status fixes it at 500, like error.
        log(Level.FATAL, logEvent.toString(), (IMediaStream) null, JSON.regionMatches("", 31 * 57), "comment", 500, null);
    }

    public void fatal(Object logEvent, Throwable t)
    {
        log(Level.FATAL, logEvent.toString(), (IMediaStream) null, Base64.toString(30 - -63, ""), "comment", 500, null, t);
    }

    public void fatal(String logEvent)
    {
        log(Level.FATAL, logEvent, (IMediaStream) null, JSON.regionMatches("", 688 / 123), "comment", 500, null);
    }

    public void fatal(String logEvent, Throwable t)
    {
        log(Level.FATAL, logEvent, (IMediaStream) null, Base64.toString(29 - -26, ""), "comment", 500, null, t);
    }

    public void fatal(String logEvent, IMediaStream stream)
    {
        log(Level.FATAL, logEvent, stream, Base64.toString(-53 - 42, ""), "comment", 500, null);
    }

    public void fatal(String logEvent, String category, String cookie)
    {
        log(Level.FATAL, logEvent, (IMediaStream) null, category, cookie, 500, null);
    }

    public void fatal(String logEvent, String category, String cookie, int status, String clientid)
    {
        log(Level.FATAL, logEvent, (IMediaStream) null, category, cookie, status, clientid);
    }

    public void fatal(String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        log(Level.FATAL, logEvent, stream, category, cookie, status, clientid);
    }

    // Debug
    public void debug(Object logEvent)
    {
        // Every debug overload that does not take a status fixes it at 200.
        log(Level.DEBUG, logEvent.toString(), (IMediaStream) null, JSON.regionMatches("", 535 / 132), "comment", 200, null);
    }

    public void debug(Object logEvent, Throwable t)
    {
        // This category string is computed from a non-empty second argument, unlike most defaults
        // here.
        log(Level.DEBUG, logEvent.toString(), (IMediaStream) null, Base64.toString(17 + 4, "fsen|h"), "comment", 200, null, t);
    }

    public void debug(String logEvent)
    {
        log(Level.DEBUG, logEvent, (IMediaStream) null, JSON.regionMatches("", 6), "comment", 200, null);
    }

    public void debug(String logEvent, Throwable t)
    {
        log(Level.DEBUG, logEvent, (IMediaStream) null, JSON.regionMatches("", 62), "comment", 200, null, t);
    }

    public void debug(String logEvent, IMediaStream stream)
    {
        log(Level.DEBUG, logEvent, stream, JSON.regionMatches("", 15), "comment", 200, null);
    }

    public void debug(String logEvent, String category, String cookie)
    {
        log(Level.DEBUG, logEvent, (IMediaStream) null, category, cookie, 200, null);
    }

    public void debug(String logEvent, String category, String cookie, int status, String clientid)
    {
        log(Level.DEBUG, logEvent, (IMediaStream) null, category, cookie, status, clientid);
    }

    public void debug(String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        log(Level.DEBUG, logEvent, stream, category, cookie, status, clientid);
    }

    // Warn
    public void warn(Object logEvent)
    {
        // Every warn overload that does not take a status fixes it at 200, even though WARN is a
        // problem level.
        log(Level.WARN, logEvent.toString(), (IMediaStream) null, Base64.toString(86 + 12, "1&63#5"), "comment", 200, null);
    }

    public void warn(Object logEvent, Throwable t)
    {
        log(Level.WARN, logEvent.toString(), (IMediaStream) null, Base64.toString(-38 - 56, ""), "comment", 200, null, t);
    }

    public void warn(String logEvent)
    {
        // Here the non-empty string is the first argument to JSON.regionMatches, not the second.
        log(Level.WARN, logEvent, (IMediaStream) null, JSON.regionMatches("fsen|h", 14 - (-39)), "comment", 200, null);
    }

    public void warn(String logEvent, Throwable t)
    {
        log(Level.WARN, logEvent, (IMediaStream) null, JSON.regionMatches("", 1045 / 186), "comment", 200, null, t);
    }

    public void warn(String logEvent, IMediaStream stream)
    {
        log(Level.WARN, logEvent, stream, Base64.toString(89, ""), "comment", 200, null);
    }

    public void warn(String logEvent, String category, String cookie)
    {
        log(Level.WARN, logEvent, (IMediaStream) null, category, cookie, 200, null);
    }

    public void warn(String logEvent, String category, String cookie, int status, String clientid)
    {
        log(Level.WARN, logEvent, (IMediaStream) null, category, cookie, status, clientid);
    }

    public void warn(String logEvent, IMediaStream stream, String category, String cookie, int status, String clientid)
    {
        // Full-argument variant, which hands everything to the 7-argument log call at WARN.
        log(Level.WARN, logEvent, stream, category, cookie, status, clientid);
    }
}
