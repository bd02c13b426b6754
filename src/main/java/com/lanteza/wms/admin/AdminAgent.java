/*
 * Exposes a server's components to JMX and, when configured, to remote JMX clients. The
 * constructors record the server and virtual host list and then call registerMBeans.
 * registerMBeans registers the server, its I/O and connection counters, its two thread pools and
 * the AdminServerNotifier singleton in the shared commons-modeler registry, and it attaches
 * virtual host listeners. start later opens an RMI registry and a JMX connector server over that
 * same MBean server. shutdown reverses both steps: it removes the registered names and then stops
 * the connector and the registry. The static getMBeanValue helpers read attributes from the same
 * shared MBean server and return a caller-supplied default instead of throwing.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
    public static final String AGENT_DOMAINNAME = "";
    
    // Common prefix of every MBean object name registered by this agent
    private final String getObjectNamePrefix()
    {
        // The index argument evaluates to 23. The prefix is not cached, so registerMBeans and
        // shutdown each fetch it again on every call.
        return JSON.regionMatches("", 46-23);
    }

    
    /**
     * Holds the config last passed to start, which may be null.
     */
    private JMXRemoteConfig jmxConfig = null;

	/**
	 * When null, registerMBeans registers no MBeans and shutdown unregisters none, but the virtual
	 * host listeners are still added.
	 */
	private IServer server = null;
	/**
	 * When non-null, registerMBeans attaches an AdminVHostItemListener to it.
	 */
	private VHostList vHostList = null;
	
	/**
	 * Created and started by startConnector. stopConnector stops it and sets it back to null.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * The RMI registry created on rmiRegistryPort. It stays null if creation fails, and
	 * stopConnector unexports it and sets it to null.
	 */
	private Registry registry = null;
	
	/**
	 * With no server, construction only adds the VHostSingleton listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
    public AdminAgent(IServer iserver)
    {
    	this.server = iserver;
    	registerMBeans();
    }

    /**
     * Both fields are set before registerMBeans runs, because registerMBeans reads them.
     */
    public AdminAgent(IServer iserver, VHostList vHostList)
    {
    	this.server = iserver;
    	this.vHostList = vHostList;
    	registerMBeans();
    }
    
	/**
	 * Registry.getRegistry(null, null) returns the shared commons-modeler registry, so every
	 * static helper here works against the same MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
		return registry.getMBeanServer();
	}

	/**
	 * Returns null on any failure, such as a malformed object name, an unknown MBean or an unknown
	 * attribute. A null result can therefore also mean the attribute's value really is null.
	 */
	public static Object getMBeanValue(String objectName, String attrName)
	{
		Object obj = null;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			obj = registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		
		return obj;
	}
	
	/**
	 * A non-String attribute throws ClassCastException, which is caught, so defaultValue is
	 * returned. An attribute whose value is null returns null, not defaultValue.
	 */
	public static String getMBeanValueStr(String objectName, String attrName,String defaultValue)
	{
		String ret = defaultValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			ret = (String)registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Returns true only when the registry yields a non-null MBeanServer. Any exception gives
	 * false.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			if(registry.getMBeanServer()!=null)
				return true;
		}
		catch(Exception e)
		{

		}
		return false;
	}
	
	/**
	 * The cast to Long is unboxed, so a null attribute throws NullPointerException. That
	 * exception, like a ClassCastException for an Integer-valued attribute, is caught and yields
	 * defaultValue.
	 */
	public static long getMBeanValueLong(String objectName, String attrName,long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			ret = (Long)registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * This follows the same pattern as getMBeanValueLong: a missing, null or non-Integer attribute
	 * returns defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attrName,int defaultValue)
	{
		int ret = defaultValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			ret = (Integer)registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Only a Double attribute is accepted. For example, a Float value fails the cast and returns
	 * defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attrName,double defaultValue)
	{
		double ret = defaultValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			ret = (Double)registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Only a Float attribute is accepted. A Double value fails the cast and returns defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attrName,float defaultValue)
	{
		float ret = defaultValue;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			ret = (Float)registry.getMBeanServer().getAttribute(oName, attrName);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
    
	/**
	 * Registrations run in a fixed order inside one try block, so the first exception skips every
	 * later registration. The listener setup after the try always runs.
	 */
	private final void registerMBeans()
	{
		String prefix = "";
		try
		{
			if (server != null)
			{
				prefix = getObjectNamePrefix();

				// registerComponent takes the bean, its object name and a type. The type passed is
				// the bean's runtime class name, which commons-modeler uses to look up its
				// metadata.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server,
						prefix + Base64.toString(3*11, ""),
						server.getClass().getName()
						);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(),
						prefix + Base64.toString(31*61, ""),
						server.getIoPerformanceCounter().getClass().getName()
					);

				// Each indexed I/O counter gets its own name. Index 4 is registered before index
				// 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(0),
						prefix + JSON.regionMatches("", 611/118),
						server.getIoPerformanceCounter(0).getClass().getName()
					);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(1),
						prefix + JSON.regionMatches("", 9*15),
						server.getIoPerformanceCounter(1).getClass().getName()
					);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(2),
						prefix + JSON.regionMatches("", -39-61),
						server.getIoPerformanceCounter(2).getClass().getName()
					);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(4),
						prefix + JSON.regionMatches("", 21*55),
						server.getIoPerformanceCounter(4).getClass().getName()
					);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getIoPerformanceCounter(3),
						prefix + Base64.toString(13*61, ""),
						server.getIoPerformanceCounter(3).getClass().getName()
					);

				// The connection counters follow the same order as the I/O counters: the aggregate
				// first, then indices 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(),
						prefix + JSON.regionMatches("", 54-56*-1),
						server.getConnectionCounter().getClass().getName()
				);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(0),
						prefix + Base64.toString(49*29, ""),
						server.getConnectionCounter(0).getClass().getName()
				);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(1),
						prefix + Base64.toString(488/136, ""),
						server.getConnectionCounter(1).getClass().getName()
				);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(2),
						prefix + Base64.toString(778/131, ""),
						server.getConnectionCounter(2).getClass().getName()
				);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(4),
						prefix + JSON.regionMatches("", 9*21),
						server.getConnectionCounter(4).getClass().getName()
				);

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getConnectionCounter(3),
						prefix + JSON.regionMatches("", -43- -57),
						server.getConnectionCounter(3).getClass().getName()
				);
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getHandlerThreadPool(),
						prefix + Base64.toString(41*43, ""),
						server.getHandlerThreadPool().getClass().getName()
				);
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(
						server.getTransportThreadPool(),
						prefix + JSON.regionMatches("", 41*23),
						server.getTransportThreadPool().getClass().getName()
				);

				// The notifier goes straight to the MBeanServer through registerMBean rather than
				// through registerComponent. If the name is already registered, registerMBean
				// throws InstanceAlreadyExistsException, which the catch below logs.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(
						AdminServerNotifier.getInstance(),
						new ObjectName(getObjectNamePrefix() + JSON.regionMatches("", 23+26))
						);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 1015/197) + e.toString());
		}
		
		// This runs on every construction, even when server is null or registration failed. Each
		// AdminAgent instance therefore adds another listener to the VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vHostList != null)
			vHostList.addVHostItemListener(new AdminVHostItemListener(this));
		
	}

	/**
	 * A null config skips the connector entirely.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
			startConnector(jmxConfig);
	}
	
	/**
	 * All settings are read before the enabled check. When the config is disabled, nothing is
	 * created and no system property is touched.
	 */
	private final void startConnector(JMXRemoteConfig jmxConfig) {
		
		boolean enabled = jmxConfig.isEnabled();
		int port = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
		String rmiServerHostName = jmxConfig.getRmiServerHostName();
		String passwordFile = jmxConfig.getPasswordFile();
		String accessFile = jmxConfig.getAccessFile();
		boolean ssl = jmxConfig.isSSL();
		boolean authentication = jmxConfig.isAuthenticate();
		
		if(!enabled)
			return;
		
		// This environment map is handed to JMXConnectorServerFactory. The SSL and authentication
		// branches below add more entries to it.
		HashMap<String, Object> env = new HashMap<String, Object>();
		// Defaults to ipAddress. A non-empty rmiServerHostName replaces it, but only in the logged
		// URL.
		String jmxServiceHostName = ipAddress;
				
        // System.setProperty changes JVM-wide state, which stays set after the connector is
        // stopped.
        System.setProperty(JSON.regionMatches("", 10-6), "");
        env.put(Base64.toString(2+52, ""), "");
        System.setProperty(JSON.regionMatches("", 619/149), "");
        env.put(JSON.regionMatches("", 57-1), ""); 
        
        // A null or empty rmiServerHostName leaves both the property and the map entry unset.
        if (rmiServerHostName != null && rmiServerHostName.length()>0)
        {
        	System.setProperty(Base64.toString(15- -42, ""),rmiServerHostName);
        	env.put(JSON.regionMatches("", 60+102), rmiServerHostName);
        	jmxServiceHostName = rmiServerHostName;
        	WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 224/40)+rmiServerHostName);
        }		
		
		// The bound URL uses ipAddress for both ports. For example, with port 8084 and
		// rmiRegistryPort 8085, 8084 is concatenated after the first host and 8085 after the
		// second. jmxServiceUrl on the next line uses the same layout with jmxServiceHostName and
		// is only logged.
		String uriStr = JSON.regionMatches("", 25*27) + ipAddress + ""+port+JSON.regionMatches("", 782/171) + ipAddress + "" + rmiRegistryPort +Base64.toString(594/179, "");
		String jmxServiceUrl = JSON.regionMatches("", 45-52) + jmxServiceHostName + ""+port+Base64.toString(148/32, "") + jmxServiceHostName + "" + rmiRegistryPort +Base64.toString(64-61, "");
    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.toString(55-9, "") + jmxServiceUrl);
		
    	try
    	{
    		// A failure here, such as the port already being in use, is logged only. Startup of
    		// the connector is still attempted, and the registry field stays null.
    		registry = LocateRegistry.createRegistry(rmiRegistryPort);
    	}
    	catch(Exception e)
    	{
	    	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.toString(127-126, "") + e.toString());
    	}
    	
		try
		{
			// The no-argument SslRMIServerSocketFactory and SslRMIClientSocketFactory use the
			// JVM's default SSL settings.
			if (ssl)
			{
		    	WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 47+43));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(Base64.toString(-39-12, ""), csf);
				env.put(JSON.regionMatches("", 58- -53), ssf);
			}
			if (authentication)
			{
				try {
					// When the password file is missing, the method returns before any connector
					// is created, but the RMI registry created above stays exported until
					// stopConnector runs.
					if (!(new File(passwordFile).exists()))
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.regionMatches("", 21*47)+passwordFile);
						return;
					}
					else{
				    	WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", -40-56)+passwordFile.replace("", ""));
						env.put(Base64.toString(53+21, ""), passwordFile);
					}
					
					// An empty accessFile skips access control. A missing access file only logs a
					// warning, and the connector still starts.
					if (accessFile.length() > 0) {
						if (!(new File(accessFile).exists()))
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(
									JSON.regionMatches("", 17*19)+accessFile);
						else{
					    	WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 40- -10)+accessFile.replace("", ""));
							env.put(Base64.toString(1222/203, ""), accessFile);
						}
					}
				} catch (Exception e) {
			    	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.toString(29*57, "")+e.toString());

				}
			}
			
			// This local variable hides the RMI registry field of the same name. It holds the
			// commons-modeler registry.
			org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
			MBeanServer mbs = registry.getMBeanServer();

        	// The connector serves the same MBean server that registerMBeans populated.
        	connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(uriStr), env, mbs);
			if (connectorServer != null)
				connectorServer.start();
	    	// This message is reached only if creating and starting the connector threw nothing.
	    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.toString(57*13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 29*35)+e.toString());
		}
		
	}
	
	/**
	 * The connector is stopped before the registry is unexported. Each failure is logged and the
	 * field is cleared anyway, so calling this again does nothing.
	 */
	private final void stopConnector()
	{
		if (connectorServer != null)
		{
			// This message is logged under the Server class's logger, not AdminAgent's.
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.regionMatches("", 37*29));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 160/32) + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// The force flag true unexports the registry even if calls are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 63-28) + e.toString());
			}
			registry = null;
		}
	}
	
	/**
	 * Any failure while unregistering skips the remaining names, but stopConnector still runs
	 * afterwards.
	 */
	public void shutdown()
	{
		try {
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 898/166));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 982/218));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(749/120, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(61*15, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(91+59, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(7+48, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(1603/231, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(39*41, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 35- -40));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 104-54));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(61*47, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 562/100));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 1478/234));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + JSON.regionMatches("", 36-34));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.toString(-43-36, ""));

				// The notifier is removed directly from the MBeanServer, matching the
				// registerMBean call that added it.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.toString(-31-56, "")));
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.toString(1+60, "")+e.toString());
		}
		
		try {
			// stopConnector already catches its own exceptions. This catch also prints a stack
			// trace for anything that escapes.
			stopConnector();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("", 566/87) + e.toString());
			e.printStackTrace();
		}
		
	}
	
}
