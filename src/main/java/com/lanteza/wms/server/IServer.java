/*
 * The server-wide contract implemented by Server. It covers listener registration, thread-pool
 * sizing, the command-interface address, per-handler counters, dynamic logging state and vhost
 * lifecycle. Pool sizes set here are read by Server when startServer builds the pools and when a
 * new vhost is created, so later changes do not resize pools that already exist. stopServer runs
 * once, and any later call returns without doing anything.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);

	public void removeServerListener(IServerNotify listener);

	public WMSProperties getProperties();

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public HostPort getCommandInterfaceHostPort();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public UDPPortManager getUDPPortManager();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public ConnectionCounter getConnectionCounter();

	/**
	 * In Server, handlerType indexes an array of IVHost.COUNTER_TOTAL entries. An out-of-range
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int handlerType);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int handlerType);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties props);

	/**
	 * In Server this call also records the context, so only the first call for a name returns
	 * false.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();

	public boolean isVHostRunning(String vhostName);

	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);

	public void reloadVHostConfig();

	public void stopServer();
}
