/*
 * Represents one virtual host. init loads its XML config files from a conf folder, builds the
 * handler, transport and file IO pools, and starts the idle workers and a watchdog. startHostPorts
 * then binds a MINA acceptor for each configured host port and starts the startup streams.
 * Applications are created lazily by name under applicationLock, and each gets connection and
 * licence listeners that roll its counts up into the vhost and server counters. Clients,
 * acceptors, startup streams and listener lists each guard themselves with their own monitor, and
 * listeners are called on a copy outside that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.util.NewThreadExecutor;

public class VHost implements IVHost
{
	private String name = null;
	private String homePath = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Loaded applications by name; lookups, creation and removal go through applicationLock.
	 */
	private Map<String, IApplication> applications = new HashMap<String, IApplication>();
	private WMSReentrantReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private List<IApplicationNotify> applicationListeners = new ArrayList<IApplicationNotify>();
	private List<IAcceptorNotify> acceptorListeners = new ArrayList<IAcceptorNotify>();
	/**
	 * Bound acceptors in binding order, each with a params map holding ACCEPTORS_ACCEPTOR and
	 * ACCEPTORS_HANDLERADAPTER; guarded by synchronizing on the map.
	 */
	private Map<HostPort, Map> acceptors = new LinkedHashMap<HostPort, Map>();
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private Map mp3TagMap = new HashMap();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private MediaCasterConnection mediaCasterConnection = null;
	private RTPContext rtpContext = null;
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerContext httpStreamerContext = null;
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new LinkedHashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private DvrStoreList dvrStoreList = new DvrStoreList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private AuthenticationList authenticationList = new AuthenticationList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Whether startHostPorts also starts the startup streams.
	 */
	private boolean startStartupStreams = true;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	/**
	 * Clients by id, guarded by synchronizing on the map.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	private int nextNetConnectionId = 0;
	/**
	 * Set to the handler pool in init.
	 */
	private ThreadPool threadPool = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private IOScheduler ioScheduler = null;
	private IdleWorkersUtil idleWorkers = null;
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();
	private VHostWatchdog watchdog = null;
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type counters indexed by handler or connection type, one for each COUNTER_TOTAL slot,
	 * all created in the constructor.
	 */
	private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTER_TOTAL];
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private Properties dynamicLogProperties = null;
	private String byteArrayOutputStreamBaseClassPath = null;
	/**
	 * Once set, getApplication stops creating applications.
	 */
	private boolean shuttingDown = false;
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();

	/**
	 * These default to the processor count; setters called before init builds the pools decide the
	 * sizes used.
	 */
	private int coreTransportPoolSize = Runtime.getRuntime().availableProcessors();
	private int coreHandlerPoolSize = Runtime.getRuntime().availableProcessors();
	private int fileIOPoolSize = Runtime.getRuntime().availableProcessors();
	private int clientTimeout = 90000;
	private int applicationTimeout = 60000;
	private int pingTimeout = 12000;
	private int validationFrequency = 20000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 0;
	private int maximumSetBufferTime = 60000;
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = 75;
	private int netConnectionIdleFrequency = 250;
	private int netConnectionProcessorCount = 1;
	/**
	 * This and idleWorkerCount are passed to the idle workers when getIdleWorkers first creates
	 * them.
	 */
	private int idleCheckFrequency = 50;
	private int idleWorkerCount = Runtime.getRuntime().availableProcessors();
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * Zero or below means no limit, as ConnectionValidator checks.
	 */
	private int connectionLimit = -1;

	public VHost(String name)
	{
		this.name = name;
		// Every slot is filled here, so the indexed counter getters never return null for a valid
		// type.
		for (int i = 0; i < COUNTER_TOTAL; i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
	}

	// loads the vhost's config files from its conf folder, then starts its pools, idle workers and watchdog
	public void init(String configDir)
	{
		File confDir = new File(configDir);
		// The home path is the config folder's parent: for /srv/vh1/conf it is /srv/vh1.
		// Application folders and the conf paths used by readVHostConfig are resolved from it.
		this.homePath = confDir.getAbsoluteFile().getParent();

		HTTPStreamerUtils.loadConfigFile(httpStreamerList, confURL(confDir, "HTTPStreamers.xml"));
		LiveStreamPacketizerUtils.loadConfigFile(liveStreamPacketizerList, confURL(confDir, "LiveStreamPacketizers.xml"));
		LiveStreamTranscoderUtils.loadConfigFile(liveStreamTranscoderList, confURL(confDir, "LiveStreamTranscoders.xml"));
		// VHost.xml loads before the pools below are created, so any pool sizes set while it loads
		// are the ones used.
		VHostUtils.loadConfigFile(this, confURL(confDir, "VHost.xml"));
		StreamUtils.loadConfigFile(streamTypes, confURL(confDir, "Streams.xml"));
		MediaCasterUtils.loadConfigFile(this, confURL(confDir, "MediaCasters.xml"));
		MediaReaderUtils.loadConfigFile(mediaReaders, confURL(confDir, "MediaReaders.xml"));
		MediaWriterUtils.loadConfigFile(mediaWriters, confURL(confDir, "MediaWriters.xml"));
		// getRTPContext creates and initializes the RTP context here if it does not exist yet.
		RTPUtils.loadConfigFile(getRTPContext(), confURL(confDir, "RTP.xml"));
		AuthenticationUtils.loadConfigFile(this, confURL(confDir, "Authentication.xml"));
		DvrUtils.loadConfigFile(this, confURL(confDir, "DVR.xml"));
		TimedTextProvidersUtils.loadConfigFile(this, confURL(confDir, "TimedTextProviders.xml"));
		VHostUtils.loadMP3TagMap(mp3TagMap, confURL(confDir, "MP3Tags.xml"));
		VHostUtils.loadStartupStreams(this, confURL(confDir, "StartupStreams.xml"));

		handlerThreadPool = new ThreadPool(this, name + "-handler-");
		// Each pool gets at least one thread, even when a size is zero or negative. A handler size
		// of zero still changes startHostPort, which then skips the threaded handler.
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));
		transportThreadPool = new ThreadPool(this, name + "-transport-");
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));
		// The general pool is the handler pool itself, not a third pool.
		threadPool = handlerThreadPool;
		ioScheduler = new IOScheduler();
		ioScheduler.init(fileIOPoolSize);
		mediaCasterConnection = new MediaCasterConnection(this);
		// Creates and starts the idle workers with the idle settings in place by now and any
		// listeners added before init.
		getIdleWorkers();
		udpTransportManager.init(this);
		// The HTTP streamer context may already exist from an earlier getter call; it is
		// initialized here.
		getHTTPStreamerContext().init();
		watchdog = new VHostWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();
	}

	private static String confURL(File confDir, String fileName)
	{
		// Config locations are passed as file URI strings, not plain paths.
		return new File(confDir, fileName).toURI().toString();
	}

	// a MINA acceptor per host port with the front door's handler and the RTMP codec
	public void startHostPorts(IServer server)
	{
		// Iterates a copy, so the host port list can change while ports are bound.
		for (HostPort hostPort : new ArrayList<HostPort>(hostPortsList))
			startHostPort(server, hostPort);
		// Startup streams start only after every port has been tried.
		if (startStartupStreams)
			startStartupStreams();
	}

	public void startHostPort(IServer server, HostPort hostPort)
	{
		// Host ports with an SSL config are logged and never bound here.
		if (hostPort.getSSLConfig() != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(hostPort.toString());
			return;
		}
		try
		{
			// At least one IO processor, even when the host port asks for zero.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), new NewThreadExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			// The codec goes last, after whatever filters the host port configured.
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(name, false, hostPort, server);
			IoHandlerAdapter handler = serverHandler;
			// With a positive handler pool size, events are handed to the handler pool's executor;
			// otherwise the acceptor calls ServerHandler directly.
			if (coreHandlerPoolSize > 0)
				handler = new ServerHandlerThreaded(serverHandler, handlerThreadPool.getExecutor());

			// A failed bind throws into the catch, so nothing is recorded and no listener hears of
			// that port.
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);

			Map params = new HashMap();
			params.put(ACCEPTORS_ACCEPTOR, acceptor);
			params.put(ACCEPTORS_HANDLERADAPTER, handler);
			synchronized (acceptors)
			{
				acceptors.put(hostPort, params);
			}
			// Listeners run on a copy, outside the acceptors lock.
			for (IAcceptorNotify listener : getAcceptorListeners())
				listener.onAcceptorCreate(hostPort, params);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(hostPort.toString() + ": " + e.toString());
		}
	}

	public void closeHostPort(HostPort hostPort, boolean enableHistoryCache)
	{
		Map params = null;
		synchronized (acceptors)
		{
			// Removing first means two concurrent closes unbind the port only once, and a port
			// that was never bound is a no-op.
			params = acceptors.remove(hostPort);
		}
		if (params == null)
			return;
		((SocketAcceptor)params.get(ACCEPTORS_ACCEPTOR)).unbind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()));
		for (IAcceptorNotify listener : getAcceptorListeners())
			listener.onAcceptorDestroy(hostPort, params);
	}

	public void unbindAllHostPorts()
	{
		List<HostPort> hostPorts = null;
		synchronized (acceptors)
		{
			// Keys are copied under the lock and closed outside it, since closeHostPort takes the
			// same lock and calls listeners.
			hostPorts = new ArrayList<HostPort>(acceptors.keySet());
		}
		for (HostPort hostPort : hostPorts)
			closeHostPort(hostPort, false);
	}

	public void suspendAllHostPorts()
	{
		for (HostPort hostPort : hostPortsList)
			hostPort.setSuspended(true);
	}

	public boolean isSuspended()
	{
		// True only when the list is non-empty and every host port is suspended; an empty list
		// gives false.
		for (HostPort hostPort : hostPortsList)
			if (!hostPort.isSuspended())
				return false;
		return hostPortsList.size() > 0;
	}

	public void shutdown()
	{
		// Set first, so no application can be created while the rest tears down.
		shuttingDown = true;
		// Startup streams stop while their applications are still loaded. Then the applications
		// shut down, the acceptors unbind, and the workers and pools go last.
		stopStartupStreams();
		for (Object appName : getApplicationNames())
			shutdownApplication((String)appName);
		unbindAllHostPorts();
		if (watchdog != null)
			watchdog.halt();
		if (idleWorkers != null)
			idleWorkers.stop();
		if (httpStreamerContext != null)
			httpStreamerContext.shutdown();
		if (rtpContext != null)
			rtpContext.shutdown();
		if (ioScheduler != null)
			ioScheduler.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
	}

	public void doWatchdog()
	{
		// Walks a snapshot of names, so applications can come and go during the pass.
		for (Object appName : getApplicationNames())
		{
			IApplication application = getApplication((String)appName);
			if (application != null)
				application.doWatchdog();
		}
		if (rtpContext != null)
			rtpContext.doWatchdog();
		if (httpStreamerContext != null)
			httpStreamerContext.doWatchdog();
		udpTransportManager.doIdle();
	}

	public void addSession(IoSession session)
	{
		sessionMap.addSession(session);
	}

	public void removeSession(IoSession session)
	{
		sessionMap.removeSession(session);
	}

	public void notifySessionOpen(IoSession session, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}

	// the licence exchange bytes a counter expects: the shared vector turned with the licence value
	private static byte[] newKeyBytes()
	{
		// A fresh copy each call, so the shared array itself is never passed to applyLicenseKey.
		byte[] bytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytes, 0, bytes.length);
		Server.applyLicenseKey(bytes, 11);
		return bytes;
	}

	// counts the connections of the vhost's applications on the vhost and the server
	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long time)
		{
			// Each event updates four counters in turn: the vhost total, the vhost per-type slot,
			// the server total and the server per-type counter. The holder's connection type must
			// fall within 0 to COUNTER_TOTAL minus one for the vhost array.
			connectionCounter.incrementAccept(holder, date, time, newKeyBytes());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, time);
			Server.getInstance().getConnectionCounter().incrementAccept(holder, date, time, newKeyBytes());
			Server.getInstance().getConnectionCounter(holder.getConnectionType()).incrementAccept(holder, date, time);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long time)
		{
			connectionCounter.incrementReject(holder, reason, date, time, newKeyBytes());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, time);
			Server.getInstance().getConnectionCounter().incrementReject(holder, reason, date, time, newKeyBytes());
			Server.getInstance().getConnectionCounter(holder.getConnectionType()).incrementReject(holder, reason, date, time);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date date, long time)
		{
			connectionCounter.decrement(holder, accepted, date, time, newKeyBytes());
			connectionCounters[holder.getConnectionType()].decrement(holder, accepted, date, time);
			Server.getInstance().getConnectionCounter().decrement(holder, accepted, date, time, newKeyBytes());
			Server.getInstance().getConnectionCounter(holder.getConnectionType()).decrement(holder, accepted, date, time);
		}
	}

	// counts the licences the vhost's applications use on the server
	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long time)
		{
			// Only the server counter for the same licence type is updated; the vhost keeps no
			// licence totals.
			Server.getInstance().getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, date, time, newKeyBytes());
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long time)
		{
			Server.getInstance().getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, date, time, newKeyBytes());
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date date, long time)
		{
			Server.getInstance().getLicenseCounter(counter.getLicenseType()).decrement(holder, accepted, date, time, newKeyBytes());
		}
	}

	// a new connection fits while the vhost is under its connection limit
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes)
		{
			Server.applyLicenseKey(bytes, 8);
			// With a limit of 100, a connection is accepted while the current count is 99 and
			// refused at 100. A limit of zero or below accepts everything.
			return connectionLimit <= 0 || connectionCounter.getCurrent() < connectionLimit;
		}
	}

	// a licence is only granted under a licence that passed the serial key check
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes)
		{
			Server.applyLicenseKey(bytes, 8);
			return ApplicationUtils.isGood();
		}
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		// A configured class is instantiated by name on every call through its no-argument
		// constructor. If that fails, the error is logged each time and a
		// FasterByteArrayOutputStream is returned instead.
		if (byteArrayOutputStreamBaseClassPath != null)
		{
			try
			{
				return (IFasterByteArrayOutputStream)Class.forName(byteArrayOutputStreamBaseClassPath).newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(byteArrayOutputStreamBaseClassPath + ": " + e.toString());
			}
		}
		return new FasterByteArrayOutputStream(10240);
	}

	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	// a client's request finds only applications that are loaded or have their folder
	public IApplication getApplication(String appName)
	{
		return getApplication(appName, false);
	}

	private IApplication getApplication(String appName, boolean start)
	{
		IApplication application = null;
		boolean created = false;
		// The write lock covers lookup and creation together, so two concurrent callers cannot
		// both create the same application.
		applicationLock.writeLock().lock();
		try
		{
			application = applications.get(appName);
			// Without start, a name is created only when a folder with that name exists under the
			// applications path; during shutdown nothing is created.
			if (application == null && !shuttingDown && (start || new File(getApplicationsPath() + appName).isDirectory()))
			{
				application = new Application(appName, this);
				applications.put(appName, application);
				// Listeners are attached before the lock is released, so no other thread gets the
				// application before its counts are wired to the vhost and server.
				application.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
				for (int i = 0; i < LICENSECOUNTER_TOTAL; i++)
					application.getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
				created = true;
			}
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		// Creation listeners run after the lock is released.
		if (created)
			for (IApplicationNotify listener : getApplicationListeners())
				listener.onApplicationCreate(application);
		return application;
	}

	public boolean isApplicationLoaded(String appName)
	{
		applicationLock.readLock().lock();
		try
		{
			return applications.containsKey(appName);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	public List getApplicationNames()
	{
		applicationLock.readLock().lock();
		try
		{
			return new ArrayList<String>(applications.keySet());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	// the folder that holds the application folders, as Application builds its path
	private String getApplicationsPath()
	{
		return homePath + JSON.regionMatches("", 37 * 39);
	}

	public List getApplicationFolderNames()
	{
		List<String> names = new ArrayList<String>();
		// Before init sets homePath, or when the folder cannot be listed, the result is empty.
		File[] files = homePath == null ? null : new File(getApplicationsPath()).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					names.add(file.getName());
		return names;
	}

	public boolean applicationExists(String appName)
	{
		// True for a loaded application even without a folder, and for a folder that is not yet
		// loaded.
		return isApplicationLoaded(appName) || getApplicationFolderNames().contains(appName);
	}

	public void shutdownApplication(String appName)
	{
		IApplication application = null;
		applicationLock.writeLock().lock();
		try
		{
			// Removed under the write lock and shut down outside it; an unknown name is a no-op.
			application = applications.remove(appName);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		if (application == null)
			return;
		application.shutdown(true);
		for (IApplicationNotify listener : getApplicationListeners())
			listener.onApplicationDestroy(application);
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, ApplicationInstance.fixName(""));
	}

	public boolean touchApplicationInstance(String appName, String instanceName)
	{
		// Returns false without loading an application that is not loaded.
		if (!isApplicationLoaded(appName))
			return false;
		return getApplication(appName).isAppInstanceLoaded(instanceName);
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, ApplicationInstance.fixName(""));
	}

	public boolean startApplicationInstance(String appName, String instanceName)
	{
		// Passing true for start skips the folder check. The result is false during shutdown or
		// when no instance is obtained.
		IApplication application = getApplication(appName, true);
		return application != null && application.getAppInstance(instanceName) != null;
	}

	public boolean createApplication(String appName, String appTypeName, String instanceName)
	{
		// Fails when the name is loaded or has a folder, or when mkdirs cannot create the folder.
		if (applicationExists(appName) || !new File(getApplicationsPath() + appName).mkdirs())
			return false;
		// The new application is loaded with start set, so its instance starts right away.
		return startApplicationInstance(appName, instanceName);
	}

	public boolean removeApplication(String appName)
	{
		if (!isApplicationLoaded(appName))
			return false;
		shutdownApplication(appName);
		return true;
	}

	public String readVHostConfig(String xmlFileName)
	{
		// Resolved under homePath/conf, which is the folder init read from only when that folder
		// is named conf.
		return Server.readXMLConfig(new File(new File(homePath, "conf"), xmlFileName).getPath());
	}

	public boolean writeVHostConfig(String xmlFileName, String vhostXml)
	{
		return Server.writeXMLConfig(new File(new File(homePath, "conf"), xmlFileName).getPath(), vhostXml);
	}

	public void getProtocolUsage(boolean[] ipProtocolUsage)
	{
		for (Object appName : getApplicationNames())
		{
			// Every loaded Application receives the same array.
			IApplication application = applications.get((String)appName);
			if (application instanceof Application)
				((Application)application).getProtocolUsage(ipProtocolUsage);
		}
	}

	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	// with create set, an id of -1 asks for a new client with a fresh id
	public IClient getClient(int clientId, boolean create)
	{
		synchronized (clients)
		{
			IClient client = clients.get(new Integer(clientId));
			// Only -1 with create set makes a client; any other unknown id gives null, even with
			// create. The new id comes from the server-wide generator, not from this vhost.
			if (client == null && create && clientId == -1)
			{
				client = new Client(this, Server.getInstance().getClientIdGenerator().getNextId());
				clients.put(new Integer(client.getClientId()), client);
			}
			return client;
		}
	}

	public void removeClient(int clientId)
	{
		synchronized (clients)
		{
			// The id goes back to the generator only if it was present, so removing it twice
			// releases it once.
			if (clients.remove(new Integer(clientId)) == null)
				return;
		}
		Server.getInstance().getClientIdGenerator().releaseId(clientId);
	}

	public void killClient(int clientId)
	{
		IClient client = getClient(clientId);
		// Unknown ids and non-Client implementations are ignored.
		if (client instanceof Client)
			((Client)client).shutdownClient();
	}

	public void killRTSPSession(String sessionId)
	{
		// getRTPContext creates the RTP context if none exists yet.
		RTPSession rtpSession = getRTPContext().getSessions().removeSession(sessionId);
		if (rtpSession != null)
			rtpSession.shutdown();
	}

	public void reparentClient(IClient client)
	{
		// The client is registered here under its existing id; nothing in this method removes it
		// from the vhost it came from.
		if (client instanceof Client)
			((Client)client).reparentClient(this);
		synchronized (clients)
		{
			clients.put(new Integer(client.getClientId()), client);
		}
	}

	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	public synchronized int getNextNetConnectionId()
	{
		// Pre-increments under the vhost's monitor, so ids start at 1 and no two callers get the
		// same value.
		return ++nextNetConnectionId;
	}

	public int getMediaReaderContentType(String mediaReaderType)
	{
		MediaReaderItem item = mediaReaders.getMediaReaderDef(mediaReaderType);
		// -1 marks an unknown reader type.
		return item == null ? -1 : item.getContentType();
	}

	public void updateLoggingDuration()
	{
		// Publishes the elapsed timer's value divided by 1000 as a global log value.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(63 - 1, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public void startStartupStreams()
	{
		for (StartupStream startupStream : getStartupStreams())
		{
			// A lookup without start still loads an application that has a folder; streams whose
			// application cannot be found are skipped.
			IApplication application = getApplication(startupStream.getApplicationName());
			if (application == null)
				continue;
			IApplicationInstance appInstance = application.getAppInstance(ApplicationInstance.fixName(""));
			if (appInstance != null)
				appInstance.startMediaCasterStream(startupStream.getStreamName(), startupStream.getMediaCasterType());
		}
	}

	public void stopStartupStreams()
	{
		for (StartupStream startupStream : getStartupStreams())
		{
			IApplication application = null;
			applicationLock.readLock().lock();
			try
			{
				// Reads the map directly, so stopping never creates an application the way
				// getApplication can.
				application = applications.get(startupStream.getApplicationName());
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
			if (application == null)
				continue;
			IApplicationInstance appInstance = application.getAppInstance(ApplicationInstance.fixName(""));
			if (appInstance != null)
				appInstance.stopMediaCasterStream(startupStream.getStreamName());
		}
	}

	public List<StartupStream> getStartupStreams()
	{
		synchronized (startupStreams)
		{
			// Returns a copy, so callers can iterate while streams are being added.
			return new ArrayList<StartupStream>(startupStreams);
		}
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStartupStreams = startStarupStreams;
	}

	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	private final List<IApplicationNotify> getApplicationListeners()
	{
		synchronized (applicationListeners)
		{
			// Callers get a copy and run callbacks outside this lock, so a listener may add or
			// remove listeners from inside its own callback; the acceptor and idle worker lists
			// work the same way.
			return new ArrayList<IApplicationNotify>(applicationListeners);
		}
	}

	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	private final List<IAcceptorNotify> getAcceptorListeners()
	{
		synchronized (acceptorListeners)
		{
			return new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.add(listener);
		}
		// Also registered on idle workers that are already running; the stored list is replayed
		// onto workers that getIdleWorkers creates later.
		if (idleWorkers != null)
			idleWorkers.addIdleWorkerListener(listener);
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.remove(listener);
		}
		if (idleWorkers != null)
			idleWorkers.removeIdleWorkerListener(listener);
	}

	private final List<IIdleWorkerNotify> getIdleWorkerListeners()
	{
		synchronized (idleWorkerListeners)
		{
			return new ArrayList<IIdleWorkerNotify>(idleWorkerListeners);
		}
	}

	public synchronized RTPContext getRTPContext()
	{
		// Created and initialized once, under the vhost's monitor.
		if (rtpContext == null)
		{
			rtpContext = new RTPContext(this);
			rtpContext.init();
		}
		return rtpContext;
	}

	public synchronized HTTPStreamerContext getHTTPStreamerContext()
	{
		// Only constructed here; init calls its init.
		if (httpStreamerContext == null)
			httpStreamerContext = new HTTPStreamerContext(this);
		return httpStreamerContext;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterName);
		}
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		synchronized (httpStreamerAdapters)
		{
			return new ArrayList<String>(httpStreamerAdapters.keySet());
		}
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key, null);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	// started on first use, with the idle settings the config gave
	public synchronized IdleWorkersUtil getIdleWorkers()
	{
		if (idleWorkers == null)
		{
			idleWorkers = new IdleWorkersUtil(idleWorkerCount, idleCheckFrequency);
			// Listeners added before first use are replayed onto the new workers before they
			// start.
			for (IIdleWorkerNotify listener : getIdleWorkerListeners())
				idleWorkers.addIdleWorkerListener(listener);
			idleWorkers.start();
		}
		return idleWorkers;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int handlerType)
	{
		// handlerType must be within 0 to COUNTER_TOTAL minus one, or the array access throws.
		return ioPerformances[handlerType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int handlerType)
	{
		return connectionCounters[handlerType];
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		// Read on every connection validation, so a change applies to the next connection.
		this.connectionLimit = connectionLimit;
	}

	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean isShuttingDown)
	{
		// Setting this directly also changes whether getApplication may create applications.
		this.shuttingDown = isShuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties props)
	{
		this.dynamicLogProperties = props;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		// Read only when init builds the transport pool, so later changes do not resize it.
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		// Read when init builds the handler pool; later changes do not resize the pool but still
		// decide in startHostPort whether later host ports use the threaded handler.
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		// Read only when init creates the IO scheduler.
		this.fileIOPoolSize = fileIOPoolSize;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int count)
	{
		this.netConnectionProcessorCount = count;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		// Read only when getIdleWorkers first creates the idle workers.
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkers)
	{
		// Read only when getIdleWorkers first creates the idle workers.
		this.idleWorkerCount = idleWorkers;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
}
