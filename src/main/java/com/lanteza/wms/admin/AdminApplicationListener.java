/*
 * Follows applications inside one vhost for the admin layer. When an application is created it may
 * register the application, its properties and its connection and I/O counters as JMX beans, and
 * it always attaches a new AdminApplicationInstanceListener. That listener then handles each
 * instance of the application. When the application is destroyed the same bean names are
 * unregistered and the stored instance listener is detached. The map of instance listeners is
 * guarded by this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each IApplication to the AdminApplicationInstanceListener attached to it, so destroy
	 * can detach that exact object.
	 */
	private Map instanceListeners = new HashMap();

	private boolean jmxEnabled = true;
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		// Read once, from the server's admin interface object list, and used only to decide
		// whether beans are registered in create and unregistered in destroy.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 44 - 36).toLowerCase()); 
	}

	/**
	 * Prefix shared by all bean names for one application: fixed text, the vhost name, fixed text,
	 * then the URL-encoded application name. The vhost name is not encoded.
	 */
	private final String buildApplicationObjectNamePrefix(IApplication container) {
		return Base64.toString(21 - 9, "")
			+ vhost.getName() + ""
			+ JSON.regionMatches("", 47 * 39)
			+ URLUtils.encodeValue(container.getName());
	}

	public void onApplicationCreate(IApplication application) {

		try {
			
			if (jmxEnabled) {
				// Fourteen registrations in the default commons-modeler registry: the application,
				// its properties, and its aggregate and per-index connection and I/O counters. The
				// per-index counters go in index order 0, 1, 2, 4, 3. The first exception skips
				// the rest and the instance listener setup.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationObjectNamePrefix(application) + Base64.toString(31 - 23, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 12 + 88), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationObjectNamePrefix(application) + Base64.toString(29 * 21, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationObjectNamePrefix(application) + Base64.toString(709 / 122, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationObjectNamePrefix(application) + Base64.toString(90 + 91, ""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationObjectNamePrefix(application) + Base64.toString(45 * 59, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", -6 - -40), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 45 - -9), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 72 + 85), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 25 * 35), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 122 + 64), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", -48 + 59), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 1055 / 239), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationObjectNamePrefix(application) + Base64.toString(1055 / 216, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}

			// Creating, storing and attaching the instance listener under one lock keeps the map
			// and the attached listener in step for concurrent destroy calls.
			synchronized (this) {
				// Each application gets its own instance listener. It repeats the JMX flag check
				// in its own constructor, so it also uses the admin interface list as it stands at
				// this moment.
				AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, appInstanceListener);
				application.addApplicationInstanceListener(appInstanceListener);
			}
		}
		catch (Exception ex) {
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminApplicationListener.class);
			// Errors are logged with a fixed prefix plus the exception text and are not rethrown.
			logger.error(JSON.regionMatches("", 13 * 41)+ex.toString());
		}

	}

	public void onApplicationDestroy(IApplication application) {
		try {
			if (jmxEnabled) {
				// Unregisters 14 names, each built from the same prefix. This relies on the
				// application name being unchanged since creation.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", -6 - -24));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(35 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(34 + 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(122 - 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(-11 - -59, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(39 + 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(493 / 142, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(19 * 45, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(16 - 1, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(63 + 109, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(1063 / 195, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(-20 - -3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + Base64.toString(-37 - 11, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectNamePrefix(application) + JSON.regionMatches("", 33 - 29));
			}

			AdminApplicationInstanceListener appInstanceListener = null;
			// Taking the listener out of the map under the lock means a second destroy for the
			// same application finds nothing and skips the detach.
			synchronized (this) {
				appInstanceListener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}

			// Null means create never stored a listener, for instance after a registration
			// failure, so there is nothing to detach.
			if (appInstanceListener != null) {
				application.removeApplicationInstanceListener(appInstanceListener);
			}
		}
		catch (Exception ex) {
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminApplicationListener.class);
			logger.error(JSON.regionMatches("", 84 - 15)+ex.toString());
		}
	}
}
