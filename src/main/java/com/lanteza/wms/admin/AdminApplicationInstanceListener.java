/*
 * Exposes each application instance to the admin layer when it starts and withdraws it when it
 * stops. On creation it can register the instance, its properties, its connection and I/O counters
 * and its stream manager as JMX beans under names built from the vhost, application and instance
 * names. It then attaches one client, media stream, shared object, module and media caster
 * listener per instance. The five maps keep those listener objects so that destruction can detach
 * the very same objects. The jmxEnabled flag, fixed in the constructor, gates only the bean work;
 * the listeners are attached and detached either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One listener serves every instance of a single application; it is bound to one AdminAgent, vhost
 * and application at construction.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Keyed by the IApplicationInstance; create puts and destroy removes. Access happens only
	 * inside synchronized(this), because create and destroy may run for different instances at
	 * once.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * This default is replaced in the constructor, so it never decides anything on its own.
	 */
	private boolean jmxEnabled = true;

	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application) {

		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;

		// JMX beans are published only when the server's admin interface object list contains this
		// lowercased entry. The list is read once here, so changing it later does not affect this
		// listener.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.toString(3 - 43, "").toLowerCase()); 
	}
	
	/**
	 * Produces the shared start of every bean name for one instance: fixed text, the vhost name,
	 * fixed text, the application name, fixed text, then the instance name. Only the instance name
	 * is URL-encoded, so characters in it cannot break the object name syntax. The vhost and
	 * application names are inserted as they are.
	 */
	private final String buildInstanceObjectNamePrefix(IApplicationInstance container) {
		return JSON.regionMatches("", 92 - 40)
			+ vhost.getName() + ""
			+ Base64.toString(43 + 5, "")
			+ application.getName() + ""
			+ JSON.regionMatches("", 11 * 21)
			+ URLUtils.encodeValue(container.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		try {
			if (jmxEnabled) {
				// Uses the default commons-modeler registry and registers 15 objects, each under
				// the prefix plus its own suffix, with its class name as the bean type. Any
				// exception jumps to the catch, which skips the rest of the registrations and all
				// listener setup for this instance.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 123 - 6), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", -17 - -26), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(-25 + 46, ""), appInstance.getConnectionCounter().getClass().getName());
				// Per-index connection counters are registered for indexes 0, 1, 2, 4 and 3, in
				// that order. Each index is paired with the suffix written on its own line, so
				// reordering lines is fine only if each pair stays together.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", -34 - 32), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(719 / 163, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(25 * 17, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(63 * 63, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(651 / 165, ""), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(46 + 67, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(39 - -43, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 51 * 27), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(85 - 27, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(63 + 59, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(53 * 37, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				// The getter chain is evaluated twice, once for the bean and once for its type
				// name; both calls must return a non-null object or a NullPointerException aborts
				// the setup.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildInstanceObjectNamePrefix(appInstance) + Base64.toString(110 - 67, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// The lock covers both storing each listener and attaching it, so a concurrent destroy
			// sees either no entry or a listener that is already attached.
			synchronized(this) {
				AdminClientListener ma = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, ma);
				appInstance.addClientListener(ma);

				AdminMediaStreamListener ms = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, ms);
				appInstance.addMediaStreamListener(ms);

				AdminSharedObjectListener shl = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, shl);
				// The same listener is added once with false and once with true; destroy removes
				// it with both flags to match.
				appInstance.addSharedObjectListener(shl, false);
				appInstance.addSharedObjectListener(shl, true);

				AdminModuleListener bml = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, bml);
				appInstance.addModuleListener(bml);

				AdminMediaCasterListener mcl = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mcl);
				appInstance.addMediaCasterListener(mcl);
			}
		}
		catch (Exception ex) {
			// Failures are logged, not rethrown, so a broken instance does not stop the caller.
			// The log line is a fixed message prefix followed by the exception text.
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class);
			logger.error(JSON.regionMatches("", 1093 / 195)+ex.toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		try {
			if (jmxEnabled) {
				// Beans are removed by name alone, 15 names, each built from the same prefix. The
				// instance name must still be the same as at creation, or the names will not
				// match.
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", -56 - 17));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", -2 + 36));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", -59 - -31));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 217 / 63));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 26 - 5));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 116 - 100));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(691 / 134, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(12 - -24, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 55 * 25));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(5 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(49 * 33, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(895 / 150, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 43 * 57));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + Base64.toString(106 - 99, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectNamePrefix(appInstance) + JSON.regionMatches("", 38 - 50));
			}

			AdminClientListener ma = null;
			AdminMediaStreamListener ms = null;
			AdminSharedObjectListener shl = null;
			AdminModuleListener bml = null;
			AdminMediaCasterListener mcl = null;

			// Only the map removal is locked. Detaching happens afterward, outside the lock, using
			// the local references taken here.
			synchronized(this) {
				ma = (AdminClientListener) clientListeners.remove(appInstance);
				ms = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				shl = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				bml = (AdminModuleListener) moduleListeners.remove(appInstance);
				mcl = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
			}

			// A null here means no listener was stored, for example when create failed before
			// reaching the map step; the null checks keep destroy from failing in that case.
			if (ma != null) {
				appInstance.removeClientListener(ma);
			}
			if (ms != null) {
				appInstance.removeMediaStreamListener(ms);
			}
			if (bml != null) {
				appInstance.removeModuleListener(bml);
			}
			if (mcl != null) {
				appInstance.removeMediaCasterListener(mcl);
			}
	
			// Removal mirrors the two adds in create, one with false and one with true.
			if (shl != null) {
				appInstance.removeSharedObjectListener(shl, false);
				appInstance.removeSharedObjectListener(shl, true);
			}
		}
		catch (Exception ex) {
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class);
			// As in create, the error is logged with a fixed prefix and the exception text, and
			// destroy returns normally.
			logger.error(JSON.regionMatches("", 561 / 82)+ex.toString());
		}
	}

}
