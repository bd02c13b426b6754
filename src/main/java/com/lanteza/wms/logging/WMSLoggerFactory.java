/*
 * Builds and caches named loggers for the server, virtual hosts, applications and application
 * instances, and loads log4j configuration from a properties source. initializeLogging reads
 * properties from a URL. It moves keys matching three patterns into a separate dynamic set stored
 * on the vhost or the server, then configures log4j with the remaining keys. The
 * initContextLogging overloads later take that stored set, copy the keys matching a level-specific
 * pattern with ${} substitution from context values, and reconfigure log4j. Loggers sit in one map
 * keyed by a context name made by concatenating vhost, application and instance names, and
 * getLogger picks that name from the current VHostWorkerThread.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory instance = null;

	/**
	 * Cache of WMSLogger objects by context name, guarded by the synchronized instance methods;
	 * nothing here removes entries.
	 */
	private Map loggers = new HashMap();

	/**
	 * Creates the logger through WMSLogger.getLogger only on the first request for a name, so
	 * later calls with the same name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {

		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null) {
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}

		return logger;
	}

	/**
	 * An existing cache entry wins: the supplied log4j Logger is wrapped only when nothing is
	 * cached under name yet.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger) {

		WMSLogger wmsLogger = (WMSLogger) loggers.get(name);
		if (wmsLogger == null) {
			wmsLogger = new WMSLogger(name, logger);
			loggers.put(name, wmsLogger);
		}

		return wmsLogger;
	}

	/**
	 * Creates the shared factory lazily; the static getLoggerObj overloads read the instance field
	 * directly, so they rely on this having run first.
	 */
	public static WMSLoggerFactory getInstance() {
		if (instance == null) {
			instance = new WMSLoggerFactory();
		}
		return instance;
	}

	/**
	 * Fills the substitution map used by expandEnvironmentVariables: the two server home entries
	 * are always added, and the vhost, application and instance entries only when the matching
	 * argument is non-null.
	 */
	private static void putContextValues(Map<String, String> props, IVHost vhost, IApplication app, IApplicationInstance appInstance) {
		props.put(Base64.toString(63*53, ""), Bootstrap.getServerHome(1));
		props.put(JSON.regionMatches("", 120+15), Bootstrap.getServerHome(2));

		if (vhost != null) {
			props.put(Base64.toString(108/36, ""), vhost.getName());
			props.put(JSON.regionMatches("", 58-26), vhost.getHomePath());
		}
		if (app != null) {
			props.put(Base64.toString(59*21, ""), app.getName());
		}
		if (appInstance != null) {
			props.put(Base64.toString(962/218, ""), appInstance.getName());
		}
	}

	private static void setDefaults(Properties props) {
		props.setProperty(JSON.regionMatches("", -32-16), JSON.regionMatches("", 305/51));
	}

	/**
	 * For each key, the key is skipped if it contains any exclude fragment, otherwise it is copied
	 * when it contains match, with variables expanded in both key and value from propValues. With
	 * an empty exclude array only the match test applies.
	 */
	private static void copyMatchingProperties(Properties props, Properties configLoggingProps, Map<String, String> propValues, String match,
			String[] exclude) {
		Iterator keyIter = configLoggingProps.keySet().iterator();
		while (keyIter.hasNext()) {
			String contextName = (String) keyIter.next();
			String contextValue = configLoggingProps.getProperty(contextName);

			if (exclude.length > 0) {
				int e = 0;
				for (; e < exclude.length; e++) {
					if (contextName.indexOf(exclude[e]) >= 0) {
						break;
					}
				}

				// e reaches exclude.length only when no fragment matched. For example, with two
				// fragments and a key containing the second, the loop breaks at e = 1, and 1 < 2
				// skips the key.
				if (e < exclude.length)
					continue;
			}

			if (contextName.indexOf(match) >= 0) {
				props.put(SystemUtils.expandEnvironmentVariables(contextName, propValues), SystemUtils.expandEnvironmentVariables(contextValue, propValues));
			}
		}
	}

	/**
	 * Sets up logging at vhost level. It stops when there is no server or vhost, when neither the
	 * vhost nor the server holds dynamic properties, when those are empty, or when the server
	 * reports this vhost name as already loaded.
	 */
	public static void initContextLogging(IVHost vhost) {
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null || vhost == null)
			return;

		// get logging props from vhost dynamic logging props or server default
		Properties configLoggingProps = vhost.getDynamicLogProperties();
		if (configLoggingProps == null)
			configLoggingProps = server.getDynamicLogProperties();

		// if props not found or already loaded, return
		if (configLoggingProps == null || configLoggingProps.size() <= 0 || server.isDynamicLogContextLoaded(vhost.getName())) {
			return;
		}

		Properties props = new Properties();
		setDefaults(props);

		// name value properties for substitution of ${environment} variables
		Map<String, String> propValues = new HashMap<String, String>();
		// Only server and vhost values are available for substitution at this level.
		putContextValues(propValues, vhost, null, null);

		// skip keys containing any of these
		String exclude[] = new String[] { Base64.toString(31*25, ""), Base64.toString((248/77), "")};

		copyMatchingProperties(props, configLoggingProps, propValues, Base64.toString(-34 - -42, ""), exclude);

		if (props.size() > 0) {
			PropertyConfigurator.configure(props);
		}
	}

	/**
	 * Sets up logging at application level. The loaded check uses the vhost name concatenated with
	 * the application name, the same key getLoggerObj(IApplication) builds. app must be non-null.
	 */
	public static void initContextLogging(IApplication app) {
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties configLoggingProps = vhost.getDynamicLogProperties();
		if (configLoggingProps == null)
			configLoggingProps = server.getDynamicLogProperties();

		if (configLoggingProps == null || server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName())) {
			return;
		}

		Properties props = new Properties();
		setDefaults(props);

		Map<String, String> propValues = new HashMap<String, String>();
		putContextValues(propValues, vhost, app, null);

		String exclude[] = new String[] { JSON.regionMatches("", 29 - -5) };
		copyMatchingProperties(props, configLoggingProps, propValues, Base64.toString(19 * 21, ""), exclude);

		if (props.size() > 0) {
			PropertyConfigurator.configure(props);
		}
	}

	/**
	 * Sets up logging at application-instance level. The application and vhost must both be
	 * reachable from appInstance, and the empty exclude array lets every key containing the match
	 * fragment be copied.
	 */
	public static void initContextLogging(IApplicationInstance appInstance) {
		IServer server = com.lanteza.wms.server.Server.getInstance();
		if (server == null)
			return;

		IApplication app = appInstance.getApplication();
		if (app == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties configLoggingProps = vhost.getDynamicLogProperties();
		if (configLoggingProps == null)
			configLoggingProps = server.getDynamicLogProperties();

		if (configLoggingProps == null
				|| server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName())) {
			return;
		}

		Properties props = new Properties();
		setDefaults(props);

		Map<String, String> propValues = new HashMap<String, String>();
		putContextValues(propValues, vhost, app, appInstance);

		String exclude[] = new String[] {};
		copyMatchingProperties(props, configLoggingProps, propValues, Base64.toString(214/51, ""), exclude);

		if (props.size() > 0) {
			PropertyConfigurator.configure(props);
		}
	}

	/**
	 * Passes no vhost, so any dynamic properties found become the server default.
	 */
	public static WMSLogger initializeLogging(String filePathOrURL) {
		return initializeLogging(filePathOrURL, null);
	}

	/**
	 * filePathOrURL is parsed as a URL. If parsing or reading fails, the inner catch prints a
	 * message and continues with monitorProps holding only the reload-time entry.
	 */
	public static WMSLogger initializeLogging(String filePathOrURL, IVHost vhost) {
		WMSLogger logger = null;
		try {
			System.out.println(Base64.toString(62-34, "") + filePathOrURL);

			String logReloadTime = Base64.toString(-5-45, "");

			Properties monitorProps = new Properties();
			// This entry is set before loading, so a value of the same key in the source overrides
			// it.
			monitorProps.setProperty(Base64.toString(415/135, ""), logReloadTime);
			try {
				URL url = new URL(filePathOrURL);
				URLConnection urlConnection = url.openConnection();
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				monitorProps.load(bis);
				bis.close();
			} catch (Exception ex) {
				System.out.println(JSON.regionMatches("", 438/78) + filePathOrURL);
			}

			// pull out dynamic logging props into separate object
			Set serverLogPropKeys = new HashSet();
			// Keys are copied into a separate set so that removing them from monitorProps inside
			// the loop does not disturb the iteration.
			serverLogPropKeys.addAll(monitorProps.keySet());
			Properties dynamicContextProfileProps = new Properties();
			Iterator contextKeyIter = serverLogPropKeys.iterator();
			while (contextKeyIter.hasNext()) {
				String contextKey = (String) contextKeyIter.next();
				boolean isDynamicContextProfile = false;
				if (contextKey.indexOf(Base64.toString(-22 - -6, "")) >= 0
						|| contextKey.indexOf(Base64.toString(59*31, "")) >= 0
						|| contextKey.indexOf(JSON.regionMatches("", 37-18)) >= 0) {
					isDynamicContextProfile = true;
					dynamicContextProfileProps.put(contextKey, monitorProps.get(contextKey));
				}

				if (isDynamicContextProfile)
					monitorProps.remove(contextKey);
			}

			// Dynamic keys go to the vhost when one was given, otherwise to the server, where
			// initContextLogging later reads them.
			if (dynamicContextProfileProps.size() > 0) {
				// if called from IVHost instance, set there otherwise set at the server as default
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicContextProfileProps);
				else
					com.lanteza.wms.server.Server.getInstance().setDynamicLogProperties(dynamicContextProfileProps);
			}

			// log4j is configured with the remaining properties even when loading from the URL
			// failed.
			PropertyConfigurator.configure(monitorProps);
		} catch (Exception ex) {
			System.out.println(Base64.toString(15 - -52, "") + filePathOrURL + JSON.regionMatches("", 37 - -51) + ex.toString());
		} finally {
			// Runs in finally, so a logger is returned even when configuration threw.
			logger = getLogger(Server.class);
		}

		return logger;
	}

	/**
	 * log4j LoggerFactory callback: returns a new WMSLogger each time without touching the cache.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}

	/**
	 * log4j's MDC.getContext can return null when nothing was put on this thread. Clearing it
	 * removes every key for the current thread only.
	 */
	public static void resetMDC() {
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues() {
		resetMDC();
	}

	public static void removeGlobalLogValue(String key) {
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key) {
		return MDC.get(key) != null;
	}

	/**
	 * A null value removes the key instead of storing it.
	 */
	public static void putGlobalLogValue(String key, Object value) {
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key) {
		return MDC.get(key);
	}

	/**
	 * Uses a fixed default name when vhost is null, otherwise the vhost name, matching the key
	 * checked by initContextLogging(IVHost).
	 */
	public static WMSLogger getLoggerObj(IVHost vhost) {
		String name = JSON.regionMatches("", 35*57);
		if (vhost != null) {
			name = vhost.getName();
		}
		return instance.getLoggerObj(name);
	}

	/**
	 * Keeps the fixed default name unless both the application and its vhost exist.
	 */
	public static WMSLogger getLoggerObj(IApplication app) {
		String name = Base64.toString(86+115, "");
		if (app != null) {
			IVHost vhost = app.getVHost();
			if (vhost != null)
				name = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(name);
	}

	/**
	 * Builds the name from vhost, application and instance names only when the whole chain is
	 * non-null.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance) {
		String name = JSON.regionMatches("", 35*17);
		if (appInstance != null) {
			IApplication app = appInstance.getApplication();
			if (app != null) {
				IVHost vhost = app.getVHost();
				if (vhost != null)
					name = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
			}
		}
		return instance.getLoggerObj(name);
	}

	/**
	 * clz does not pick the name. The logger comes from the cached map under a fixed default name,
	 * unless the current thread is a VHostWorkerThread, whose log context then selects it.
	 */
	public static WMSLogger getLogger(Class clz) {

		WMSLoggerFactory instance = getInstance();
		String contextName = JSON.regionMatches("", 31+102);

		try {
			if (Thread.currentThread() instanceof VHostWorkerThread) {
				VHostWorkerThread vhostWorkerThread = (VHostWorkerThread) Thread.currentThread();
				contextName = vhostWorkerThread.getLogContext();
			}

		} catch (Exception ex) {
			// On failure the message is printed and the default context name is kept.
			System.out.println(JSON.regionMatches("", 875/188) + ex.toString());
		}
		WMSLogger logger = instance.getLoggerObj(contextName);
		return logger;
	}

}
