/*
 * Contract for a named application inside a virtual host. It holds application instances looked up
 * by name, configuration paths and properties, and traffic, connection and license counters.
 * Listeners added through addApplicationInstanceListener are notified as instances are created and
 * destroyed. Several counters come in two forms: one overall and one taking a license or
 * connection type.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean normal);
	public void shutdownAppInstance(String name);
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter);
	public IOPerformanceCounter addIOPerformance(int licenseType, IOPerformanceCounter counter);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int licenseType);
	public LicenseCounter getLicenseCounter(int licenseType);
	public String getDateStarted();
}
