/*
 * Central server object, reached as a process-wide singleton through getInstance. startServer
 * performs startup in a fixed order: buffer and logging setup, config load and listener
 * notification, the licence step, thread pools, admin agent and vhosts, the command interface, the
 * watchdog, and finally the init notification. stopServer undoes this once, in roughly reverse
 * order. The licence value stored by decodeSS in MediaStreamBase.sinfo is read by applyLicenseKey,
 * which the transcoder registration and the two tracker classes use to turn their callers' keys.
 * Counters and trackers are created in the constructor, so their getters return objects before
 * startup.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	/**
	 * Set in startServer; null until then.
	 */
	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	/**
	 * Both pool sizes default to the processor count and may be replaced from configuration before
	 * startServer reads them.
	 */
	private int coreHandlerPoolSize = Runtime.getRuntime().availableProcessors();
	private int coreTransportPoolSize = Runtime.getRuntime().availableProcessors();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = null;
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per handler type, indexed from 0 to COUNTER_TOTAL - 1 and filled by the
	 * constructor.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	/**
	 * License counter i and tracker i pair up, because the constructor wraps counter i in tracker
	 * i.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	/**
	 * Used as a set: each transcoder is both key and value.
	 */
	private Map<ILiveStreamTranscoder, Object> liveStreamTranscoders = new HashMap<ILiveStreamTranscoder, Object>();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private VHostList vhostList = null;
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private SubCL subCL = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * The three GUIDs are random for each process and fixed for its lifetime.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;
	/**
	 * Guards stopServer so its body runs only once.
	 */
	private boolean stopped = false;

	public Server()
	{
		// Initialized with the default properties. startServer initializes it again after the
		// config file has filled them.
		clientIdGenerator.init(properties);
		for (int i = 0; i < connectionCounters.length; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformances[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker(licenseCounters[i]);
		}
	}

	/**
	 * Creates the instance on first use and registers it with VHostSingleton exactly once. The
	 * method is synchronized so two threads cannot each create one.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
		{
			instance = new Server();
			VHostSingleton.setServer(instance);
		}
		return instance;
	}

	// the serial key check: with the hidden tables behind ModuleConnect empty it accepts no key
	public static boolean decodeSS(String serialKey)
	{
		try
		{
			// The first two characters, read in base 36, select the product. The rest, also base
			// 36, becomes the number that is decrypted with that product's key.
			String sKey = RTMPRequestAdapter.sDescramble2(RTMPRequestAdapter.sUnpretty(serialKey), 36);
			String[] products = ModuleConnect.getK2();
			int product = ServerHandler.dDecode(sKey.substring(0, 2), 36);
			BigInteger info = ServerHandler.sDecode2(sKey.substring(2), 36);
			String productKey = products[product];
			String terms = fS(info.toByteArray(), productKey);
			if (terms.indexOf(ModuleConnect.getP2(product)) < 0)
				return false;
			// On success the product key and the number are stored in sinfo, where applyLicenseKey
			// later reads the number.
			MediaStreamBase.sinfo.put(ModuleConnect.getP2(0), productKey);
			MediaStreamBase.sinfo.put(ModuleConnect.getP2(1), info);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * RC4-decrypts b1 using the UTF-8 bytes of sContext as the key, and reads the result as UTF-8.
	 * It returns an empty string on any failure, such as a missing cipher or a rejected key.
	 */
	public static String fS(byte[] b1, String sContext)
	{
		try
		{
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sContext.getBytes("UTF-8"), "ARCFOUR"));
			return new String(rc4.doFinal(b1), "UTF-8");
		}
		catch (Exception e)
		{
		}
		return "";
	}

	/**
	 * Reads the whole file as UTF-8 in 4096-char blocks. It returns null after logging the path
	 * and error if anything fails.
	 */
	public static String readXMLConfig(String path)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			char[] chars = new char[4096];
			int len;
			while ((len = in.read(chars)) > 0)
				buffer.append(chars, 0, len);
			in.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(path + ": " + e.toString());
			return null;
		}
		return buffer.toString();
	}

	/**
	 * Overwrites the file with the text in UTF-8. It returns false after logging when the write
	 * fails.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			out.write(xml);
			out.close();
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error(path + ": " + e.toString());
		}
		return false;
	}

	public void startServer()
	{
		// These must be set before MINA allocates any buffer, so that all buffers come from the
		// simple heap allocator.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		// Logging starts before the config load so that load errors are logged.
		WMSLoggerFactory.initializeLogging(Bootstrap.getConfFileURL("log4j.properties"));
		logNotifier = new LogNotifyCalculateIncremental();

		ServerUtils.loadConfigFile(this, Bootstrap.getConfFileURL("Server.xml"));
		// Runs again because loadConfigFile may have changed the properties used at construction.
		clientIdGenerator.init(properties);
		notifyServerCreate();
		notifyServerConfigLoaded();

		String serial = null;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(ApplicationUtils.getSerialFile()));
			serial = in.readLine();
			in.close();
		}
		catch (Exception e)
		{
		}
		// A missing serial file leaves serial null, and then gs receives an empty string.
		if (serial == null || !decodeSS(serial.trim()))
			ApplicationUtils.gs(serial == null ? "" : serial);
		subCL = new SubCL();
		// Works on a copy so that the XOR in applyLicenseKey does not change ModuleConnect.lc
		// itself.
		byte[] data = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, data, 0, data.length);
		applyLicenseKey(data, 11);
		subCL.cs(data);

		udpPortSharingManager = new UDPPortSharingManager();
		udpPortSharingManager.init(this);
		handlerThreadPool = new ThreadPool(null, "handler-");
		// At least one thread, even when the configuration gives 0 or a negative size.
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));
		transportThreadPool = new ThreadPool(null, "transport-");
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));

		vhostList = new VHostList();
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);
		// vhostList must exist before startVHost, which returns early while it is null.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		// Commands are loaded before the port is bound, so the first request already finds them.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort != null)
			startCommandInterface(commandInterfaceHostPort);

		watchdog = new ServerWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();
		// The hook lets a JVM exit reach stopServer. The stopped flag makes a second call return
		// early.
		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));

		notifyServerInit();
	}

	public void startCommandInterface(HostPort hostPort)
	{
		try
		{
			commandInterfaceAcceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			// Each accepted connection decodes through CommandInterfaceProtocolCodecFactory and is
			// handled by a new CommandInterface for this server.
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CommandInterfaceProtocolCodecFactory()));
			commandInterfaceAcceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			// A bind failure is only logged, and startup continues without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error(hostPort.toString() + ": " + e.toString());
		}
	}

	public synchronized void stopServer()
	{
		if (stopped)
			return;
		stopped = true;
		// Listeners hear about the shutdown before anything stops, and again after everything has
		// stopped.
		notifyServerShutdownStart();
		// Vhosts stop first, before the thread pools they may use are terminated.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (watchdog != null)
			watchdog.halt();
		notifyServerShutdownComplete();
	}

	public void onNewVHost(VHost vhost)
	{
		// Gives each new vhost the current pool sizes, so changes made after startup affect only
		// vhosts created later.
		vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
		vhost.setCoreTransportPoolSize(coreTransportPoolSize);
	}

	public void startVHost(String vhostName)
	{
		// Does nothing for a vhost already running, a name missing from the config, or a call made
		// before startServer.
		if (isVHostRunning(vhostName) || vhostList == null)
			return;
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
			return;
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		// The vhost is initialized with its config directory before its ports are bound.
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		vhost.startHostPorts(this);
	}

	public void stopVHost(String vhostName)
	{
		// Ports are unbound before VHostSingleton shuts the vhost down. An unknown name skips the
		// unbind but still reaches shutdown.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
			vhost.unbindAllHostPorts();
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running exactly when VHostSingleton lists its name.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void reloadVHostConfig()
	{
		if (vhostList != null)
			vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * Periodic work: idle handling for client ids, then subCL.pg once startServer has created
	 * subCL.
	 */
	public void doWatchdog()
	{
		clientIdGenerator.doIdle();
		if (subCL != null)
			subCL.pg();
	}

	public void updateLoggingDuration()
	{
		// Stores elapsedTimer.getTime() divided by 1000 as a global log value.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(63 - 1, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public void removeServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(listener);
		}
	}

	/**
	 * Callers iterate over a copy, so listeners can add or remove themselves during a callback
	 * without a ConcurrentModificationException, and the lock is not held while callbacks run.
	 */
	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	public void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
	}

	public void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	public void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	public void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		// Turns the caller's key in place before the map is changed, using the same shift for
		// registering and unregistering.
		applyLicenseKey(key, 13);
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(transcoder, transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		applyLicenseKey(key, 13);
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	// turns a caller's key with the licence value, as every licence exchange does
	public static void applyLicenseKey(byte[] key, int shift)
	{
		// Example: with a 4-byte dd and shift 11, key[0] is XORed with dd[3] and key[1] with
		// dd[0]. Running it again with the same shift restores the key.
		byte[] dd = ((BigInteger)MediaStreamBase.sinfo.get(ModuleConnect.getP2(1))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= dd[(i + shift) % dd.length];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Only the upper bound is checked: an index past the end returns null, and a negative one
		// throws.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// Unlike getLicenseCounter, this has no bounds check.
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/**
	 * Reports license counter figures as changes since the previous report, using the totals it
	 * remembers from that report.
	 */
	public static class LicenseSessionTracker
	{
		private LicenseCounter counter = null;
		private long lastAccepted = 0;
		private long lastRejected = 0;

		public LicenseSessionTracker(LicenseCounter counter)
		{
			this.counter = counter;
		}

		// current sessions, and sessions accepted and rejected since the last call; the caller's key is turned as in every licence exchange
		public synchronized long[] getAndClear(byte[] key)
		{
			applyLicenseKey(key, 6);
			// Example: if accepted was 10 at the last call and is 15 now, the result holds 5 and
			// 15 is remembered.
			long accepted = counter.getTotalAccepted();
			long rejected = counter.getTotalRejected();
			long[] values = new long[] {counter.getCurrent(), accepted - lastAccepted, rejected - lastRejected};
			lastAccepted = accepted;
			lastRejected = rejected;
			return values;
		}
	}

	/**
	 * Reports protocol usage by comparing the current usage with the usage from the previous call.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * All false until the first report.
		 */
		private boolean[] lastUsage = new boolean[19];

		// [0] the usage last reported, [1] the protocols the running vhosts use now
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			applyLicenseKey(key, 6);
			boolean[][] values = new boolean[2][];
			// This is the array returned as current by the previous call. A fresh array is built
			// each time, so this one is never written again.
			values[0] = lastUsage;
			values[1] = new boolean[lastUsage.length];
			for (Object vhostName : VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance((String)vhostName);
				if (vhost != null)
					vhost.getProtocolUsage(values[1]);
			}
			lastUsage = values[1];
			return values;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int handlerType)
	{
		return connectionCounters[handlerType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int handlerType)
	{
		return ioPerformances[handlerType];
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties props)
	{
		this.dynamicLogProperties = props;
	}

	// true when the context's logging was set up before; the first ask marks it as set up
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextName);
		}
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}
}
