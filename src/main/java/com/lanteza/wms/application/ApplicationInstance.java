/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP and
 * HTTP streamer sessions, publishers, shared objects, listener sets, I/O counters and per-instance
 * settings. The constructor first copies timeouts from the virtual host. It then loads
 * configuration from a local file or a bootstrap URL, and the setters that loading calls override
 * those copied values; init() must run afterwards to load persistent shared objects. Sessions
 * enter through initClient, addRTPSession, registerPlayRTPSession and addHTTPStreamerSession and
 * leave through shutdownClient and the matching remove methods, which fold their traffic into the
 * I/O counters. The read-write lock clientsLock guards the client, session, publisher and
 * touch-time state, while each listener set is guarded by synchronizing on the set itself.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance serves as its own stream name alias provider and as its own packetizer, transcoder
 * and DVR recorder control; the fields that hold those delegates start out as this and are swapped
 * only through their setters.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor passes this through fixName, which replaces an empty name with a fixed
	 * default; setName stores its argument as given, without that step.
	 */
	private String name = "";
	/**
	 * Created in the constructor with this instance as owner; besides holding the streams, it is
	 * where shutdownDvrRecorders removes DVR recorders by stream name.
	 */
	private MediaStreamMap streams = null;
    
    private IApplication application = null;
    
    /**
     * Default stream type that initClient copies into every new client; the constructor also looks
     * it up among the virtual host's stream types when packetizers are configured.
     */
    private String streamType = JSON.regionMatches("", 18 - 16);
    /**
     * Separate property bags per subsystem. This class reads only the general bag itself, in the
     * constructor, for two boolean flags; the rest are handed out through getters for other
     * components to read.
     */
    protected WMSProperties properties = new WMSProperties();
    protected WMSProperties streamProperties = new WMSProperties();
    protected WMSProperties mediaCasterProperties = new WMSProperties();
    protected WMSProperties mediaReaderProperties = new WMSProperties();
    protected WMSProperties mediaWriterProperties = new WMSProperties();
    protected WMSProperties rtpProperties = new WMSProperties();
    protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
    protected WMSProperties transcoderProperties = new WMSProperties();
    protected WMSProperties httpStreamerProperties = new WMSProperties();
    
    /**
     * Copied into each client by initClient, so changing it later affects only clients initialized
     * after the change.
     */
    private boolean acceptConnection = true;
    
    /**
     * An empty value makes the matching path getter build a default two-level directory under the
     * application path; the setters store an expanded path instead and create its missing
     * directories.
     */
    private String streamStorageDir = "";
    private String rsoStorageDir = "";
    private String streamKeyDir = "";
    
    /**
     * Live list of connected clients, guarded by clientsLock; public readers such as getClients
     * receive copies rather than this list.
     */
    private List<IClient> clients = new ArrayList<IClient>();
    /**
     * Cumulative number of clients and sessions added since construction; no method in this class
     * decreases it, so it differs from the live sizes once anything disconnects.
     */
    private int clientCountTotal = 0;
    /**
     * Guards clients, clientCountTotal, the RTP and HTTP session collections, publishers and
     * lastTouchTime; getClientsLockObj exposes it so callers can hold it across several
     * operations.
     */
    private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
    /**
     * The boolean chooses non-persistent or persistent storage; getSharedObjects(boolean) and the
     * listener methods pick between these two stores with the same flag.
     */
    private ISharedObjects sharedObjects = new SharedObjects(false);
    private ISharedObjects persistentSharedObjects = new SharedObjects(true);
    
	private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();

    /**
     * Running totals for all traffic; ioPerformanceByType splits the same traffic by kind: slot 0
     * clients, slot 1 RTP sessions, slots 2 to 4 HTTP streamer protocols.
     */
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
    /**
     * Last snapshots taken by the addIOPerformance methods; each call measures against the
     * snapshot the previous call stored.
     */
    private IOPerformanceCounter lastIOPerformance = null;
    private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[8];

	/**
	 * Receives the disconnect in shutdownClient; the ConnectionNotifier added in the constructor
	 * forwards its accept, reject and disconnect events into connectionCounterSimples.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each created in the constructor with its own index and the shared
	 * licenseValidator; getLicenseCounter hands them out by that index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by a ConnectionHolder's connection type in ConnectionNotifier, so connection types
	 * must fall within 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
	
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    /**
     * Starts when the instance is constructed and feeds the uptime getters and
     * updateLoggingDuration.
     */
    private ElapsedTimer uptimeTimer = new ElapsedTimer();
    /**
     * Time in milliseconds of the latest client, RTP or HTTP session removal, or whatever value
     * setClientRemoveTime stored.
     */
    private long clientRemoveTime = 0;
    
    /**
     * Two-way index of play streams: by name to the streams playing that name, and by stream to
     * its name. Both maps change together only while holding the lock on playStreamsByName.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();

    /**
     * Created in the constructor; shutdown and doWatchdog delegate to it, and the media caster
     * start, stop and reset methods reach its stream manager through getMediaCasterStreams.
     */
    private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();

    /**
     * Module hooks invoked on client disconnect in shutdownClient and on application stop in
     * shutdown.
     */
    private ModuleFunctions modFunctions = new ModuleFunctions();
    private ModuleList moduleList = new ModuleList();

    
    /**
     * Defaults in milliseconds; the constructor replaces these three with the virtual host's
     * values when a host is present, and configuration may override them again.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    /**
     * Replaced from the virtual host in the constructor; maxPendingReadBytes below is not, and
     * keeps its 512 KB default unless set.
     */
    private int maxPendingWriteBytes = 0;
    private int maxPendingReadBytes = 512 * 1024; //512KB
    private int maxSetBufferTime = 0;
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String[] allowDomains = null;
    
    /**
     * Negative default: initClient applies the idle frequency to a client only when it is above
     * zero, so clients keep their own setting until this is configured.
     */
    private int clientIdleFrequency = -1;
    /**
     * Overwritten from the virtual host in the constructor when a host exists.
     */
    private int rtpIdleFrequency = -1;
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    
    /**
     * Shared fallback for the two RTP methods below: each RTP getter returns this value while its
     * own field is null.
     */
    private String defaultAuthenticationMethod = Base64.toString(9 - 16, "");
    private String rtpPublishAuthenticationMethod = null;
    private String rtpPlayAuthenticationMethod = null;
    private int rtpAVSyncMethod = 1;
    private int rtpMaxRTCPWaitTime = 10000;
    private int rtspSessionTimeout = 90000;
    private int rtspMaxPendingWriteBytes = 0;
    /**
     * Flat list of RTP sessions; rtpSessionsByName below is filled only by registerPlayRTPSession,
     * so sessions added through addRTPSession appear here alone.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();

    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
    /**
     * Every HTTP streamer session added; the two arrays below index the same sessions by protocol
     * number and by protocol plus stream name.
     */
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    
    /**
     * Six protocol slots, each given its own empty list or map in the constructor, so indexed
     * lookups within 0 to 5 do not find null.
     */
    private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
    private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[6];
    private List<Publisher> publishers = new ArrayList<Publisher>();
    /**
     * Limits how many missing directory levels createStorageDirectories will walk up through; zero
     * or less turns directory creation off.
     */
    private int maxStorageDirDepth = 25;

    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
    
    /**
     * Raw configured list strings, kept as given; the matching name lists hold the parsed, trimmed
     * names that the contains methods check.
     */
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private List<String> liveStreamPacketizerNames = new ArrayList<String>();
    private List<String> liveStreamTranscoderNames = new ArrayList<String>();
    private String httpStreamerList = null;
    private List<String> httpStreamerNames = new ArrayList<String>();
    
    /**
     * Starts as this instance, whose resolve methods use the alias file helpers in
     * MediaCasterUtils; the internalResolve methods always go through whatever provider this field
     * holds.
     */
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
    
    /**
     * Lazily filled cache of HTTP streamer application contexts keyed by streamer name, guarded by
     * synchronizing on the map.
     */
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
    
    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
    private DvrApplicationContext dvrApplicationContext = null;
    
	/**
	 * Package-private, so instances are created from within this package; the order of the steps
	 * below decides which settings win, since configuration is loaded after the virtual host
	 * values are copied.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// fixName calls length() on the name, so a null name fails here with a
		// NullPointerException.
		this.name = fixName(name);
		this.application = application;
		// These helpers receive a reference to an instance still under construction, so settings
		// that loadConfig applies further down are not yet in place when they are created.
		streams = new MediaStreamMap(this);
		mediaCasterStreamMap = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// Routes connection counter events into the per-type simple counters through the
		// ConnectionNotifier inner class.
		ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotify);

		// Fills every protocol slot so the session methods can index these arrays without null
		// checks.
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// One loop fills two arrays because both have eight slots; the bound comes from
		// ioPerformanceByType, so connectionCounterSimples must stay at least as long.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		
		// Each counter knows its own index and validates through the shared LicenseValidator,
		// which reworks the bytes before passing them to the application.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
        // Without a virtual host the field defaults stay in place; otherwise the host's timeouts
        // and limits become this instance's starting values.
        IVHost vhost = application.getVHost();
        if (vhost != null)
        {
            applicationTimeout = vhost.getApplicationTimeout();
            pingTimeout = vhost.getPingTimeout();
            validationFrequency = vhost.getValidationFrequency();
            
            maxPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
            maxSetBufferTime = vhost.getMaximumSetBufferTime();
            
            rtpIdleFrequency = vhost.getRTPIdleFrequency();
        }

        // Runs after the virtual host copy, so setters called while loading the configuration
        // override the host values.
        loadConfig();

        // The validator is attached only after configuration is loaded, so validation sees the
        // configured instance.
        connectionCounter.setConnectionValidator(connectionValidator);
        
        // Read after loadConfig so configured properties count; the current field value, set by
        // its initializer, is the fallback when the property is absent.
        debugAppTimeout = properties.getPropertyBoolean(JSON.regionMatches("", 410 / 59), debugAppTimeout);
        validateFMLEConnections = properties.getPropertyBoolean(Base64.toString(722 / 185, ""), validateFMLEConnections);
        
        // Only when at least one packetizer is configured: if the stream type has a definition
        // whose boolean property is not set to true, a warning names the context, the stream type
        // and the packetizer list. A missing definition produces no warning.
        if (liveStreamPacketizerNames.size() > 0)
        {
        	String streamType = getStreamType();
        	StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
        	if (streamDef != null && !streamDef.getProperties().getPropertyBoolean(JSON.regionMatches("", 600 / 118),false))
        		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -48 - 25) + getContextStr() + JSON.regionMatches("", -42 - -49) +
        				streamType + JSON.regionMatches("", 25 * 19) + liveStreamPacketizerList + JSON.regionMatches("", 9 - -59));
        }
	}

	/**
	 * Must run after construction: the storage path depends on the configured rsoStorageDir, and
	 * loading restores persistent shared objects from that directory, creating default directories
	 * if none is configured.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's per-client settings into the client, registers it and notifies client
	 * listeners; shutdownClient reverses these steps.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		
        client.setStreamVideoSampleAccess(streamVideoSampleAccess);
        client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);
        client.setStreamWriteAccess(streamWriteAccess);
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
        
        client.setLiveStreamPacketizerList(liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(liveStreamTranscoderList);
        
        client.setValidateFMLEConnections(validateFMLEConnections);
        
        // Only positive values are applied, so the default of -1 leaves the client's own idle
        // frequency unchanged.
        if (getClientIdleFrequency() > 0)
        	client.setIdleFrequency(getClientIdleFrequency());

        // Write lock because the list and the cumulative total change together; readers holding
        // the read lock see both updated or neither.
        clientsLock.writeLock().lock();
        try
        {
        	clients.add(client);
        	clientCountTotal++;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(1179 / 208, "") + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }

        // Listeners are notified after the lock is released, so their callbacks can call methods
        // such as getClientCount, which take clientsLock, and the new client is already counted.
        notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds expected bytes from ModuleConnect.lc by XOR with two BigInteger keys taken from
	 * MediaStreamBase.sinfo and compares them with data1 byte by byte. data1 must be at least as
	 * long as lc; the first mismatch logs both bytes and stops the whole process.
	 */
	private static void verifyModuleIntegrity(byte[] data1)
	{
		byte[] data2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, data2, 0, ModuleConnect.lc.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 51 * 21));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -43 - 53));
		byte[] sg1 = firstKey.toByteArray();
		byte[] sg2 = secondKey.toByteArray();
		for(int i = 0; i < data2.length; i++)
		{
			// Each key is applied with its own offset and wraps around its length; with a 16-byte
			// first key, byte 7 uses key byte (7 + 11) % 16 = 2, and with a 16-byte second key it
			// uses (7 + 8) % 16 = 15.
			data2[i] ^= sg1[(i+11) % sg1.length];
			data2[i] ^= sg2[(i+8) % sg2.length];
			if (data1[i] != data2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(89 + 64, "") + data1[i] + "" + data2[i]);
				// Exits the entire Java process with status 1, not just this application instance.
				System.exit(1);
			}
		}
	}
	
	/**
	 * Tears down one client in a fixed order: module disconnect hook, listeners, shared objects,
	 * removal from the list, I/O accounting, connection counter release and the module check. The
	 * time is stamped at the end.
	 */
	public void shutdownClient(IClient inClient)
	{	
		// Each stage sits in its own try block, so a failure in a module or listener is logged and
		// the remaining cleanup still runs.
		try
		{
            ModuleFunctions moduleFunctions = getModFunctions();
            if (moduleFunctions != null)
            	moduleFunctions.onDisconnect(inClient);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(370 / 66, "") + e.toString());
		}

		try
		{
			notifyClientDisconnect(inClient);
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 79 - 54) + e.toString());
        }
		
		try
		{
        	// The client is detached from both the temporary and the persistent store, since it
        	// may have joined shared objects in either.
        	sharedObjects.removeClient(inClient);
        	persistentSharedObjects.removeClient(inClient);
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(505 / 150, "") + e.toString());
        }
		
        // Removal from the live list happens under the write lock, matching the add in initClient.
        clientsLock.writeLock().lock();
        try
        {
            clients.remove(inClient);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(1305 / 205, "") + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
        
        // The casts assume the concrete Client class; any other IClient implementation throws
        // here, and the exception is logged, so that client's traffic is not added to the totals
        // or to slot 0.
        try
        {
        	((Client)inClient).addIOPerformance(ioPerformance);
        	((Client)inClient).addIOPerformance2(ioPerformanceByType[0]);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 99 + 68) + e.toString());
        }

        try
        {
            // Closed client, remove from connection counter
            byte[] m = null;
            byte[] value = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, value, 0, ModuleConnect.lc.length);
            BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(45 - 26, ""));
            byte[] sg1 = key.toByteArray();
            for(int i = 0; i < value.length; i++)
            {
            	value[i] ^= sg1[(i+11) % sg1.length];
            }
            m = value;
            IVHost vhost = getVHost();
            // The connection counter is released under the virtual host's application write lock,
            // the same lock disconnectAllClients holds, so these updates do not interleave with a
            // mass disconnect.
            WMSReadWriteLock vhostLock = vhost.getApplicationLock();
            vhostLock.writeLock().lock();
            try
            {
            	connectionCounter.disconnect(((Client)inClient).getConnectionHolder(), m);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(115 + 105, "") + e.toString());
            }
            finally
            {
            	vhostLock.writeLock().unlock();
            }
            
            // Runs after the disconnect; a mismatch between m and the recomputed bytes ends the
            // process.
            verifyModuleIntegrity(m);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 3 - 8) + e.toString());
        }

        // Stamped even when earlier stages failed, since every failure above is caught.
        clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every client of this instance through the virtual host while holding the host's
	 * application write lock.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
        WMSReadWriteLock applicationInstanceLock = vhost.getApplicationLock();
        applicationInstanceLock.writeLock().lock();
        try
        {
    		// Copies the list under the read lock and releases it before killing, so the kills do
    		// not run while this thread holds clientsLock, and changes to the live list during the
    		// kills do not disturb this iteration.
    		List<IClient> clientsList = new ArrayList<IClient>();
            clientsLock.readLock().lock();
            try
            {
            	clientsList.addAll(clients);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 17 * 39) + e.toString());
            }
            finally
            {
                clientsLock.readLock().unlock();
            }
    		
    		for(IClient client:clientsList)
    		{
    			// Null entries are skipped; a failure killing one client is logged with its id and
    			// the loop moves on to the next.
    			if (client == null)
    				continue;
    			
    			try
    			{
    				vhost.killClient(client.getClientId());
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(1290 / 208, "") + client.getClientId() + Base64.toString(33 * 63, "") + e.toString());
    			}
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(23 * 5, "") + e.toString());
        }
        finally
        {
        	applicationInstanceLock.writeLock().unlock();
        }
	}
	
	/**
	 * Stops media casters first, then removes DVR recorders, then calls the modules' application
	 * stop hook, and finally sends unload notices for every module.
	 */
	public void shutdown(boolean bReInitContext, boolean disconnectClients)
	{
        mediaCasterStreamMap.shutdown(true);
		shutdownDvrRecorders();
        getModFunctions().onAppStop(this);
	    notifyModuleUnloadAll();
	}
	
    /**
     * Removes the DVR recorder for each stream name currently in the stream map.
     */
    protected void shutdownDvrRecorders()
    {
    	// cleanup liveDvr recorders
		List<IMediaStream> streamList = streams.getStreams();
		for(IMediaStream stream:streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
    }
	
	/**
	 * Replaces an empty name with a fixed default; any other name is returned unchanged, and a
	 * null name throws from length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = JSON.regionMatches("", 63 + 23);
		return name;
	}
	
	/**
	 * Chooses the configuration source in order: the local file if it exists, otherwise the
	 * bootstrap URL if one is set, otherwise no source, in which case an error is logged and
	 * defaults remain.
	 */
	private final void loadConfig()
	{
		String configFilePath = application.getConfigPath();
		File configFile = new File(configFilePath);
		if (configFile.exists())
		{
			// The local path is turned into a file URL so both branches load through the same
			// URL-based loader.
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		}
		else if(Bootstrap.getConfigURL()!=null)
		{
			// The bootstrap request identifies this configuration with URL-encoded query
			// parameters: the virtual host name, a fixed value and the application name.
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.toString(-63 - -14, "")+
					URLUtils.encodeValue(getVHost().getName())+
					JSON.regionMatches("", 3 * 33)+URLUtils.encodeValue(Base64.toString(23 * 23, ""))+
					JSON.regionMatches("", 23 * 63)+URLUtils.encodeValue(getApplication().getName())));
		}
		else
		{
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(28 - -35, "") + configFilePath);			
		}
	}
	
    /**
     * Sends a load notice to the module listeners for each module in the module list, in the key
     * set's iteration order.
     */
    public void notifyModuleLoadAll()
    {
    	Set<String> moduleNames = moduleList.getModuleItems().keySet();
    	for (String moduleName : moduleNames)
    	{
    		ModuleItem mod = moduleList.getModuleItem(moduleName);
    		notifyModuleLoad(mod);
    	}
    }

    /**
     * Unload counterpart of notifyModuleLoadAll, called at the end of shutdown.
     */
    public void notifyModuleUnloadAll()
    {
    	Set<String> moduleNames = moduleList.getModuleItems().keySet();
    	for (String moduleName : moduleNames)
    	{
    		ModuleItem mod = moduleList.getModuleItem(moduleName);
    		notifyModuleUnload(mod);
    	}
    }

	
	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}
	
	/**
	 * Returns the configured directory if set; otherwise builds application path, a fixed
	 * subdirectory, then the instance name, creating each level if missing. Instances of the same
	 * application therefore get separate directories under a shared parent.
	 */
	public String getStreamStoragePath()
	{
		String filePath = streamStorageDir;
		if (filePath.length() == 0)
		{
			filePath = application.getApplicationPath()+File.separatorChar + Base64.toString(1495 / 220, "");
			
			// create the root dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				// mkdir creates only one level, so the application path must already exist; a
				// failed mkdir returns false without throwing, and the catch handles only thrown
				// errors such as security exceptions.
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(47 * 5, "") + e.toString());
			}
			
			// Second level named after the instance, created only after its parent exists.
			filePath+= File.separatorChar + name;
			
			// create the application instance dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(-25 - -53, "") + e.toString());
			}
		}
		return filePath;
	}
	
	/**
	 * Same two-level scheme as getStreamStoragePath under a different fixed subdirectory; a
	 * configured streamKeyDir is returned as stored.
	 */
	public String getStreamKeyPath()
	{
		String filePath = streamKeyDir;
		if (filePath.length() == 0)
		{
			filePath = application.getApplicationPath()+File.separatorChar + JSON.regionMatches("", 37 + 87);
			
			// create the root dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 15 * 21) + e.toString());
			}
			
			filePath+= File.separatorChar + name;
			
			// create the application instance dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(10 + 124, "") + e.toString());
			}
		}
		return filePath;
	}
	
	/**
	 * Same two-level scheme for the persistent shared object store; init passes this path to the
	 * persistent store before loading.
	 */
	public String getRsoStoragePath()
	{
		String filePath = rsoStorageDir;
		if (filePath.length() == 0)
		{
			filePath = application.getApplicationPath()+File.separatorChar + JSON.regionMatches("", -51 - 4);
			
			// create the root dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(38 + 93, "") + e.toString());
			}
			
			filePath+= File.separatorChar + name;
			
			// create the application instance dir if it doesn't exist
			try
			{
				File dir = new File(filePath);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception e)
			{
			    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 211 / 48) + e.toString());
			}
		}
		return filePath;
	}	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
    {
        return acceptConnection;
    }

	public void setAcceptConnection(boolean acceptConnection)
    {
        this.acceptConnection = acceptConnection;
    }

    /**
     * Exposes the lock that guards the client and session collections, so callers can hold it
     * across several calls.
     */
    public WMSReadWriteLock getClientsLockObj()
    {
        return clientsLock;
    }
    
    /**
     * Live number of connected clients, read under the read lock; RTP and HTTP sessions are
     * counted separately.
     */
    public int getClientCount()
    {
        int clientCount = 0;
        clientsLock.readLock().lock();
        try
        {
        	clientCount = clients.size();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(13 * 37, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
		return clientCount;
    }

    /**
     * Cumulative count, raised by initClient and by the RTP and HTTP session add methods.
     */
    public int getClientCountTotal()
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	count = clientCountTotal;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 57 * 53) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
		return count;
    }

    /**
     * Raises the cumulative total without adding anything to a session list.
     */
    public void incClientCountTotal()
    {
        clientsLock.readLock().lock();
        try
        {
        	clientCountTotal++;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1210 / 190) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
    }

    /**
     * Returns a fresh copy, so callers can iterate it while clients connect and disconnect.
     */
    public List<IClient> getClients()
    {
        List<IClient> clientList = new ArrayList<IClient>();
        clientsLock.readLock().lock();
        try
        {
        	clientList.addAll(clients);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(-23 - 3, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
		return clientList;
    }

    public IClient getClient(int index)
    {
        IClient client = null;
        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 41 * 21));
        return client;
    }
    
    /**
     * Looks the id up through the virtual host, not in this instance's own client list.
     */
    public IClient getClientById(int clientId)
    {
    	return getVHost().getClient(clientId);
    }
    
    public ISharedObjects getSharedObjects()
    {
    	return getSharedObjects(false);
    }
    
    /**
     * true selects the persistent store, false the temporary one.
     */
    public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent?persistentSharedObjects:sharedObjects;
	}
    
    
	
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized(packetizerNotifiers)
		{
			packetizerNotifiers.add(notify);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized(packetizerNotifiers)
		{
			packetizerNotifiers.remove(notify);			
		}
	}

	/**
	 * DVR stream managers arrive through the packetizer path too; they are redirected to the DVR
	 * stream manager listeners and packetizer listeners do not hear about them.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
		
		// Listeners are copied under the set's lock and called after it is released, so a callback
		// may add or remove packetizer listeners without disturbing this loop.
		synchronized(packetizerNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : notifyList)
		{
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same DVR redirection as notifyLiveStreamPacketizerCreate, for the destroy event.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
		
		synchronized(packetizerNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : notifyList)
		{
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}
	
	/**
	 * Same DVR redirection as notifyLiveStreamPacketizerCreate, for the init event.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> notifyList = null;
		
		synchronized(packetizerNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : notifyList)
		{
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized(transcoderNotifiers)
		{
			transcoderNotifiers.add(notify);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized(transcoderNotifiers)
		{
			transcoderNotifiers.remove(notify);			
		}
	}

	/**
	 * Transcoder events have no DVR special case; listeners are snapshotted and called outside the
	 * lock.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
		
		synchronized(transcoderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		
		for(ILiveStreamTranscoderNotify notify : notifyList)
		{
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
		
		synchronized(transcoderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		
		for(ILiveStreamTranscoderNotify notify : notifyList)
		{
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> notifyList = null;
		
		synchronized(transcoderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		
		for(ILiveStreamTranscoderNotify notify : notifyList)
		{
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized(mediaReaderNotifiers)
		{
			mediaReaderNotifiers.add(notify);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized(mediaReaderNotifiers)
		{
			mediaReaderNotifiers.remove(notify);
		}
	}

	/**
	 * Media reader notices use the same copy-then-call pattern as the other notifier sets.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
		
		synchronized(mediaReaderNotifiers)
		{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		
		for(IMediaReaderActionNotify notify : notifyList)
		{
			notify.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
		
		synchronized(mediaReaderNotifiers)
		{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		
		for(IMediaReaderActionNotify notify : notifyList)
		{
			notify.onMediaReaderInit(mediaReader, stream);
		}
	}	
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
		
		synchronized(mediaReaderNotifiers)
		{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		
		for(IMediaReaderActionNotify notify : notifyList)
		{
			notify.onMediaReaderOpen(mediaReader, stream);
		}
	}
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
		
		synchronized(mediaReaderNotifiers)
		{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		
		for(IMediaReaderActionNotify notify : notifyList)
		{
			notify.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}
	
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> notifyList = null;
		
		synchronized(mediaReaderNotifiers)
		{
			notifyList = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		
		for(IMediaReaderActionNotify notify : notifyList)
		{
			notify.onMediaReaderClose(mediaReader, stream);
		}
	}	
	
	public void addMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(notify);
		}
	}

	/**
	 * Both overloads store into the same set; the connect and stream event methods later pick out
	 * IMediaCasterNotify2 listeners with instanceof.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 notify)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(notify);
		}
	}
	
	public void removeMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.remove(notify);			
		}
	}

	/**
	 * Create, destroy, player and source events go to every registered media caster listener,
	 * whichever overload added it.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			notify.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			notify.onMediaCasterDestroy(mediaCaster);
		}
	}	

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			notify.onRegisterPlayer(mediaCaster, mediaStreamPlay);
		}
	}	
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			notify.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
		}
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			notify.onSetSourceStream(mediaCaster, sourceStream);
		}
	}
	
	/**
	 * Only listeners that implement IMediaCasterNotify2 receive connect and stream events; the
	 * rest are skipped silently.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
			}
		}
	}
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> notifyList = null;
		
		synchronized(mediaCasterNotifiers)
		{
			notifyList = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for(IMediaCasterNotify notify : notifyList)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
			}
		}
	}

	public void addClientListener(IClientNotify notify)
	{
		synchronized(clientNotifiers)
		{
			clientNotifiers.add(notify);
		}
	}
	
	public void removeClientListener(IClientNotify notify)
	{
		synchronized(clientNotifiers)
		{
			clientNotifiers.remove(notify);			
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized(mediaWriterNotifiers)
		{
			mediaWriterNotifiers.add(notify);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized(mediaWriterNotifiers)
		{
			mediaWriterNotifiers.remove(notify);			
		}
	}

	/**
	 * Writer notices pass the stream together with the written file or the metadata map, using the
	 * copy-then-call pattern.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> notifyList = null;
		
		synchronized(mediaWriterNotifiers)
		{
			notifyList = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		
		for(IMediaWriterActionNotify notify : notifyList)
		{
			notify.onWriteComplete(stream,file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String,Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> notifyList = null;
		
		synchronized(mediaWriterNotifiers)
		{
			notifyList = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		
		for(IMediaWriterActionNotify notify : notifyList)
		{
			notify.onFLVAddMetadata(stream,metaData);
		}
	}
	
	public void addModuleListener(IModuleNotify notify)
	{
		synchronized(moduleNotifiers)
		{
			moduleNotifiers.add(notify);
		}
	}
	
	public void removeModuleListener(IModuleNotify notify)
	{
		synchronized(moduleNotifiers)
		{
			moduleNotifiers.remove(notify);			
		}
	}
	
	/**
	 * Called for each module by notifyModuleLoadAll and notifyModuleUnloadAll, as well as directly
	 * for single modules.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> notifyList = null;
		
		synchronized(moduleNotifiers)
		{
			notifyList = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		
		for(IModuleNotify moduleNotifier : notifyList)
		{
			moduleNotifier.onModuleLoad(moduleItem);
		}
	}
	
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> notifyList = null;
		
		synchronized(moduleNotifiers)
		{
			notifyList = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		
		for(IModuleNotify moduleNotifier : notifyList)
		{
			moduleNotifier.onModuleUnload(moduleItem);
		}
	}
	
	/**
	 * Called by initClient after the client is in the list; notifyClientDisconnect is called from
	 * shutdownClient before the client is removed.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
		
		synchronized(clientNotifiers)
		{
			notifyList = new ArrayList<IClientNotify>(clientNotifiers);
		}
		
		for(IClientNotify clientNotifier : notifyList)
		{
			clientNotifier.onClientConnect(client);
		}
	}
	
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
		
		synchronized(clientNotifiers)
		{
			notifyList = new ArrayList<IClientNotify>(clientNotifiers);
		}
		
		for(IClientNotify clientNotifier : notifyList)
		{
			clientNotifier.onClientDisconnect(client);
		}
	}

	/**
	 * Accept and reject notices are not raised anywhere in this class; they use the same snapshot
	 * pattern as connect and disconnect.
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
		
		synchronized(clientNotifiers)
		{
			notifyList = new ArrayList<IClientNotify>(clientNotifiers);
		}
		
		for(IClientNotify clientNotifier : notifyList)
		{
			clientNotifier.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> notifyList = null;
		
		synchronized(clientNotifiers)
		{
			notifyList = new ArrayList<IClientNotify>(clientNotifiers);
		}
		
		for(IClientNotify clientNotifier : notifyList)
		{
			clientNotifier.onClientReject(client);
		}
	}

	/**
	 * Stream listeners live in the stream map rather than in this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		streams.addMediaStreamListener(mediaStreamNotify);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		streams.removeMediaStreamListener(mediaStreamNotify);
	}

	/**
	 * The flag picks which shared object store receives the listener, matching
	 * getSharedObjects(boolean).
	 */
	public void addSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		(persistent?persistentSharedObjects:sharedObjects).addSharedObjectListener(notify);
	}

	public void removeSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		(persistent?persistentSharedObjects:sharedObjects).removeSharedObjectListener(notify);
	}

    /**
     * Folds the current traffic of all clients, HTTP sessions and RTP sessions into ioPerformance
     * and returns that same counter object.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpSessionsCopy = null;
    	
    	clientsLock.readLock().lock();
    	try
    	{
    		// Lists are copied under the read lock only when non-empty; an empty collection leaves
    		// its copy null, and the loops below are skipped.
    		if (clients.size() > 0)
    		{
    			clientsCopy = new ArrayList<IClient>();
    			clientsCopy.addAll(clients);
    		}
    		if (rtpSessions.size() > 0)
    		{
    			rtpSessionsCopy = new ArrayList<RTPSession>();
    			rtpSessionsCopy.addAll(rtpSessions);
    		}
    		if (httpStreamerSessions.size() > 0)
    		{
    			httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
    			httpSessionsCopy.addAll(httpStreamerSessions);
    		}
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(91 + 31, "") + e.toString());
        	e.printStackTrace();
        }
    	finally
        {
        	clientsLock.readLock().unlock();
        }
    	
    	// Accumulation runs after the lock is released, so slow counter updates do not block
    	// connects and disconnects; clients are cast to the concrete Client class.
    	if (clientsCopy != null)
    	{
        	for(IClient client : clientsCopy)
        	{
        		((Client)client).addIOPerformance(ioPerformance);
        	}
    	}
    	
    	if (httpSessionsCopy != null)
    	{
        	for(IHTTPStreamerSession session : httpSessionsCopy)
        	{
        		session.addIOPerformance(ioPerformance);
        	}
    	}

    	if (rtpSessionsCopy != null)
    	{
    		for(RTPSession session : rtpSessionsCopy)
    		{
    			session.addIOPerformance(ioPerformance);
    		}
    	}

    	return ioPerformance;
    }

    /**
     * Per-type version of updateIOPerformance: type must be 0 to 7, and only the sessions of that
     * kind are added into ioPerformanceByType[type].
     */
    public IOPerformanceCounter updateIOPerformance(int type)
    {
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpSessionsCopy = null;
    	
    	IOPerformanceCounter c = ioPerformanceByType[type];
    	
    	clientsLock.readLock().lock();
    	try
    	{
        	// Type 0 gathers clients and type 1 RTP sessions; types 2 to 4 gather one HTTP
        	// protocol each, and types 5 to 7 gather nothing, so their counters are returned
        	// unchanged.
        	if (type == 0 && clients.size() > 0)
        	{
        		clientsCopy = new ArrayList<IClient>();
            	clientsCopy.addAll(clients);
        	}
        	
        	if (type == 1 && rtpSessions.size() > 0)
        	{
        		rtpSessionsCopy = new ArrayList<RTPSession>();
            	rtpSessionsCopy.addAll(rtpSessions);
        	}
        	
        	if (type == 2 || type == 3 || type == 4)
        	{
	        	int httpStreamerSpecIndex = -1;
	        	
	        	// map the performance counter type to the HTTP session protocol
	        	switch(type)
	        	{
	        	// Maps counter type to HTTP protocol slot: type 2 reads protocol 1, type 3
	        	// protocol 0 and type 4 protocol 2. removeHTTPStreamerSession applies the reverse
	        	// mapping when a session leaves.
	        	case 2:
	        		httpStreamerSpecIndex = 1;
	        		break;
	        	case 3:
	        		httpStreamerSpecIndex = 0;
	        		break;
	        	case 4:
	        		httpStreamerSpecIndex = 2;
	        		break;
	        	default:
	        		break;
	        	}
	        	
	        	if (httpStreamerSpecIndex >= 0 && httpStreamerSpecIndex < httpStreamerSessionsByProtocol.length)
	        	{
	        		if (httpStreamerSessionsByProtocol[httpStreamerSpecIndex].size() > 0)
		        	{
	                	httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
	                	httpSessionsCopy.addAll(httpStreamerSessionsByProtocol[httpStreamerSpecIndex]);
		        	}
	        	}
        	}
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 11 * 25) + e.toString());
        	e.printStackTrace();
        }
    	finally
        {
        	clientsLock.readLock().unlock();
        }
    	
    	if (clientsCopy != null)
    	{
        	for(IClient client : clientsCopy)
        	{
        		((Client)client).addIOPerformance2(c);
        	}
    	}

    	if (rtpSessionsCopy != null)
    	{
    		for(RTPSession session : rtpSessionsCopy)
    		{
    			session.addIOPerformance2(c);
    		}
    	}
    	
    	if (httpSessionsCopy != null)
    	{
        	for(IHTTPStreamerSession session : httpSessionsCopy)
        	{
        		session.addIOPerformance2(c);
        	}
    	}
    	
    	return c;
    }
    
    /**
     * Updates the type counter, clones it, passes the clone and the previous snapshot for that
     * type to addDifference on the caller's counter, then keeps the clone as the baseline for the
     * next call.
     */
    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioperformance)
    {
    	updateIOPerformance(type);

    	// A clone is stored rather than the live counter, because the live one keeps growing and
    	// would make the next difference zero.
    	IOPerformanceCounter apt = ioPerformanceByType[type].clone();
    	ioperformance.addDifference(apt, lastIOPerformanceByType[type]);
    	lastIOPerformanceByType[type] = apt;
    	
    	return ioPerformanceByType[type];
    }

    /**
     * Same snapshot-and-difference scheme as the typed overload, using the overall counter and
     * lastIOPerformance.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioperformance)
    {
    	updateIOPerformance();
    	
    	IOPerformanceCounter apt = ioPerformance.clone();
    	ioperformance.addDifference(apt, lastIOPerformance);
    	lastIOPerformance = apt;
    	
    	return ioPerformance;
    }
    
    public IOPerformanceCounter getIOPerformanceCounter()
    {
    	return ioPerformance;
    }

    public IOPerformanceCounter getIOPerformanceCounter(int type)
    {
    	return ioPerformanceByType[type];
    }
    
    public long getMessagesInCount()
    {
    	return ioPerformance.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
    	return ioPerformance.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
    	return ioPerformance.getMessagesOutCount();
    }
    
    public long getMessagesOutCountRate()
    {
     	return ioPerformance.getMessagesOutCountRate();
    }
    
    public long getMessagesInBytes()
    {
     	return ioPerformance.getMessagesInBytes();
    }
 
    public double getMessagesInBytesRate()
    {
    	return ioPerformance.getMessagesInBytesRate();
    }
    
    public long getMessagesOutBytes()
    {
    	return ioPerformance.getMessagesOutBytes();
    }
    
    public double getMessagesOutBytesRate()
    {
    	return ioPerformance.getMessagesOutBytesRate();
    }

    public ConnectionCounter getConnectionCounter()
    {
    	return connectionCounter;
    }
    
    /**
     * Type must be 0 to 7; it indexes the same eight slots that ConnectionNotifier updates.
     */
    public ConnectionCounterSimple getConnectionCounter(int type)
    {
    	return connectionCounterSimples[type];
    }
  
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }
    
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }
    
    public String getDateStarted()
    {
    	return uptimeTimer.getDateString();
    }
    
    public String getTimeRunning()
    {
    	return uptimeTimer.getTimeString();
    }
    
    public double getTimeRunningSeconds()
    {
    	return uptimeTimer.getTimeSeconds();
    }
    
    /**
     * Publishes uptime in seconds as a global log value; for example, 90500 ms of uptime becomes
     * 90.5.
     */
    public void updateLoggingDuration()
    {
    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 550 / 135), new Double(uptimeTimer.getTime()/1000.0));
    }

    public long getClientRemoveTime()
    {
        return clientRemoveTime;
    }

    public void setClientRemoveTime(long clientRemoveTime)
    {
        this.clientRemoveTime = clientRemoveTime;
    }


	public void broadcastMsg(List<IClient> inClientList, String inMethod)
	{
		broadcastMsg(inClientList, inMethod, (Object[])null);
	}
	
	/**
	 * Parameters are converted to AMF once and the same array is sent to each client; null entries
	 * in the list are skipped, and clients are cast to the concrete Client class.
	 */
	public void broadcastMsg(List<IClient> inClientList, String inMethod, Object... inParams)
	{
    	AMFData[] callParams = AMFUtils.convertParams(inParams);
		for(IClient client:inClientList)
		{
			if (client == null)
				continue;
			
	        ((Client)client).callInternal(inMethod, null, callParams);
		}
	}

    
    public void broadcastMsg(String inMethod)
    {
    	broadcastMsg(inMethod, (Object[])null);
	}

	/**
	 * Broadcasts to a copy of the current clients taken under the read lock, so the calls run
	 * without holding clientsLock.
	 */
	public void broadcastMsg( String inMethod, Object... inParams)
	{
    	AMFData[] callParams = AMFUtils.convertParams(inParams);

		List<IClient> clientList = null;

		//-----Critical Section-----
    	clientsLock.readLock().lock();
        try
        {
        	clientList = new ArrayList<IClient>(clients);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(74 + 11, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
            //-----End Critical Section-----
        }
        
		for(IClient client:clientList)
		{
			((Client)client).callInternal(inMethod, null, callParams);
		}
	}
    
    
	/**
	 * Any earlier registration of the stream is removed first, so a stream is listed under one
	 * name at a time. Example: stream S added as a and then as b leaves S only in b's list, and
	 * a's entry disappears if S was its last stream.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
    	synchronized (playStreamsByName)
    	{
	    	removePlayStreamByName(stream);
	    	
	    	playStreamNamesByStream.put(stream, streamName);
	    	List<IMediaStream> nameStreams = playStreamsByName.get(streamName);
	    	if (nameStreams != null)
	    	{
	    		nameStreams.add(stream);
	    	}
	    	else
	    	{
	    		nameStreams = new ArrayList<IMediaStream>();
	    		nameStreams.add(stream);
	    		playStreamsByName.put(streamName, nameStreams);
	    	}
    	}
	}
	
	/**
	 * An emptied name list is deleted, so the count and lookup methods do not report names with
	 * zero streams.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
    	synchronized (playStreamsByName)
    	{
	    	String streamName = playStreamNamesByStream.get(stream);
	    	if (streamName != null)
	    	{
	    		playStreamNamesByStream.remove(stream);
	    		
	    		List<IMediaStream> nameStreams = playStreamsByName.get(streamName);
	    		if (nameStreams != null)
	    		{
	    			nameStreams.remove(stream);
	    			if (nameStreams.size() == 0)
	    				playStreamsByName.remove(streamName);
	    		}
	    	}
    	}
	}

	/**
	 * Returns a new map of name to count built under the lock, unaffected by later changes.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() 
	{
		Map<String, Integer> streamsMap = new HashMap<String, Integer>();
    	synchronized (playStreamsByName)
    	{
			Set<String> keySet = playStreamsByName.keySet();
			for(String streamName : keySet)
			{
				List<IMediaStream> stream = playStreamsByName.get(streamName);
				streamsMap.put(streamName, new Integer(stream.size()));
			}
    	}
		return streamsMap;
	}

	public int getPlayStreamCount(String streamName) 
	{
		int count = 0;
    	synchronized (playStreamsByName)
    	{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				count = streamList.size();
    	}
		return count;
	}

	/**
	 * Returns a copy of the list, or null rather than an empty list when no stream plays that
	 * name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName) 
	{
    	synchronized (playStreamsByName)
    	{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				return new ArrayList<IMediaStream>(streamList);
			return null;
    	}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
    {
    	return mediaCasterStreamMap;
    }
	
	public void doWatchdog()
	{
		mediaCasterStreamMap.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return streams.getCount();
	}

    public ModuleFunctions getModFunctions() 
    {
        return modFunctions;
    }

    public ModuleList getModuleList()
    {
        return moduleList;
    }
    
    /**
     * Returns null when no module of that name is in the module list.
     */
    public Object getModuleInstance(String name)
    {
    	Object moduleInstance = null;
		ModuleItem moduleItem = moduleList.getModuleItem(name);
		if (moduleItem != null)
			moduleInstance = moduleItem.getInstance();
		return moduleInstance;
    }
    
    
    /**
     * Returns -1 when no stream of that name exists in the stream map.
     */
    public int getPublishStreamIdByName(String name)
    {
    	int streamId = -1;
		IMediaStream stream = streams.getStream(name);
		if (stream != null)
			streamId = stream.getSrc();
		return streamId;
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
		return maxPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		this.maxPendingWriteBytes = maxPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maxSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maxSetBufferTime)
	{
		this.maxSetBufferTime = maxSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * Splits the list on a fixed separator, trims each entry and keeps the non-empty ones; null,
	 * or a list whose entries all trim to nothing, leaves allowDomains null.
	 */
	public void parseAllowDomains(String domainList)
	{
		if (domainList == null)
		{
			allowDomains = null;
			return;
		}
		// Cleared before parsing so an earlier array does not survive a new list that yields no
		// domains.
		allowDomains = null;
		List<String> allowDomainsList = new ArrayList<String>();
		String[] domainsList = domainList.split(JSON.regionMatches("", 38 + 103));
		for(int i = 0; i < domainsList.length; i++)
		{
			String domainName = domainsList[i].trim();
			if (domainName.length() > 0)
				allowDomainsList.add(domainName);
		}
		if (allowDomainsList.size() > 0)
		{
			allowDomains = allowDomainsList.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in a configured storage path using a map of the virtual host name and home
	 * path, the application name and the instance name; without a virtual host only the last two
	 * are offered.
	 */
	public String decodeStorageDir(String storagePath)
	{
		Map<String, Object> contextVariables = new HashMap<String, Object>();
		if (getVHost() != null)
		{
			contextVariables.put(Base64.toString(85 + 41, ""), getVHost().getName());
			contextVariables.put(JSON.regionMatches("", 1397 / 225), getVHost().getHomePath());
		}
		contextVariables.put(Base64.toString(-14 + 117, ""), getApplication().getName());
		if (this != null)
		{
			contextVariables.put(JSON.regionMatches("", 1098 / 218), getName());
		}
		// The substitution itself is done by SystemUtils with the map built above; the raw and
		// expanded paths are both logged at debug level.
		String decodedPath = SystemUtils.expandEnvironmentVariables(storagePath, contextVariables);
		
		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 2 - -5) + storagePath + "" + decodedPath);
		
		return decodedPath;
	}

	/**
	 * Creates the missing directories of a storage path from the top down, first walking up
	 * through parents until one exists. Example: for /x/y/z with only /x present, the walk
	 * collects /y and /z, stops at /x, then creates /x/y and /x/y/z.
	 */
	private final void createStorageDirectories(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;
			
			ArrayList<String> dirList = new ArrayList<String>();
			storageDir = storageDir.replace("", "");
			File dirObj = new File(storageDir);

			// determine the parents that do exist
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(-23 - 43, "") + dirObj);
			// Paths starting with a fixed prefix are left alone and no directory is created for
			// them.
			String rootPath = Base64.toString(43 * 5, "");
			if (storageDir.startsWith(rootPath))
				return;

			int count = 0;
			while(!dirObj.exists())
			{
				String parentPath = dirObj.getParent();
				WMSLoggerFactory.getLogger(null).debug(Base64.toString(92 + 82, "") + parentPath);

				if (parentPath == null)
					break;

				// The name keeps its leading separator because the substring starts where the
				// parent path ends, so appending the names below rebuilds the full path without
				// adding separators.
				String dirName = dirObj.toString().substring(parentPath.length(), dirObj.toString().length());
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 119 + 12) + dirName);
				dirList.add(0, dirName);
				dirObj = new File(parentPath);

				// Stops the walk after maxStorageDirDepth steps; together with the check below, at
				// most maxStorageDirDepth - 1 missing levels are created, and a deeper path
				// creates nothing.
				if (++count >= maxStorageDirDepth)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 19 * 57) + maxStorageDirDepth + JSON.regionMatches("", 525 / 140) + storageDir);
					break;
				}
			}
			if (count >= maxStorageDirDepth)
				return;

			String filePath = dirObj.getAbsolutePath();
			for(String dirName:dirList)
			{
				filePath+=dirName;
				dirObj = new File(filePath);
				try
				{
					// create the dir if it doesn't exist
					WMSLoggerFactory.getLogger(null).debug(Base64.toString(-38 - 40, "") + dirObj);
					// The return value of mkdir is not checked, so a level that could not be made
					// does not stop the loop; only a thrown exception ends it.
					dirObj.mkdir();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.toString(660 / 107, "") + filePath + JSON.regionMatches("", 44 - 15) + e.toString());
					break;
				}
			}
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, so the getter returns the expanded form, then creates any missing
	 * directories of that path.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirectories(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirectories(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirectories(this.rsoStorageDir);
	}
	
    public String getStreamVideoSampleAccess()
    {
        return streamVideoSampleAccess;
    }

    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
        this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess()
    {
        return streamAudioSampleAccess;
    }

    public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
        this.streamAudioSampleAccess = streamAudioSampleAccess;
    }

    public String getStreamReadAccess()
    {
        return streamReadAccess;
    }

    public void setStreamReadAccess(String streamReadAccess)
    {
        this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess()
    {
        return streamWriteAccess;
    }

    public void setStreamWriteAccess(String streamWriteAccess)
    {
        this.streamWriteAccess = streamWriteAccess;
    }
    
    public String getSharedObjectReadAccess()
    {
        return sharedObjectReadAccess;
    }

    public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
        this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess()
    {
        return sharedObjectWriteAccess;
    }

    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
        this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }

    public String getRTPPublishAuthenticationMethod()
    {
    	// Falls back to the shared default while no RTP-specific method has been set; setting null
    	// restores the fallback.
    	return rtpPublishAuthenticationMethod!=null?rtpPublishAuthenticationMethod:defaultAuthenticationMethod;
    }
    
    public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
    {
    	this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
    }

    public String getRTPPlayAuthenticationMethod()
    {
    	return rtpPlayAuthenticationMethod!=null?rtpPlayAuthenticationMethod:defaultAuthenticationMethod;
    }
    
    public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
    {
    	this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
    }

 	public int getRTPMaxRTCPWaitTime()
 	{
 		return rtpMaxRTCPWaitTime;
 	}
 	
 	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
 	{
 		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
 	}

 	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}
    
    /**
     * Returns a copy of the sessions registered under that stream name, which only
     * registerPlayRTPSession fills; unknown names give an empty list.
     */
    public List<RTPSession> getRTPSessions(String streamName)
    {         
        List<RTPSession> sessions = new ArrayList<RTPSession>();
        clientsLock.readLock().lock();
        try
        {
        	List<RTPSession> sessionsByName = rtpSessionsByName.get(streamName);
        	if (sessionsByName != null)
        		sessions.addAll(sessionsByName);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 394 / 65) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
    
    public List<RTPSession> getRTPSessions()
    {         
        List<RTPSession> sessions = new ArrayList<RTPSession>();
        clientsLock.readLock().lock();
        try
        {
        	sessions.addAll(rtpSessions);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 63 * 29) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
    
    /**
     * Builds a name-to-count map under the read lock; names appear only while they have sessions,
     * since removal deletes emptied lists.
     */
    public Map<String, Integer> getRTPSessionCountsByName()
    {         
        Map<String, Integer> sessions = new HashMap<String, Integer>();
        clientsLock.readLock().lock();
        try
        {
        	Set<String> keySet = rtpSessionsByName.keySet();
        	for(String key:keySet)
        	{
        		List<RTPSession> sessionsByName = rtpSessionsByName.get(key);
				sessions.put(key, new Integer(sessionsByName.size()));
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 15 + 61) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }    
    
    public int getRTPSessionCount(String streamName)
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	List<RTPSession> sessionsByName = rtpSessionsByName.get(streamName);
        	if (sessionsByName != null)
        		count = sessionsByName.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 358 / 101) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    }

    public int getRTPSessionCount()
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	count = rtpSessions.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(-43 - 13, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    }

	/**
	 * Counts the session into the total and appends it without a duplicate check or a name index;
	 * registerPlayRTPSession is the variant that indexes by stream name.
	 */
	public void addRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
        	clientCountTotal++;
        	rtpSessions.add(session);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(338 / 51, "") + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
    }
	
	/**
	 * Indexes the session by its RTSP stream's name when both exist, and adds it to the flat list
	 * and total only if not already present, so repeated calls count it once.
	 */
	public void registerPlayRTPSession(RTPSession session) 
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionsByName = rtpSessionsByName.get(streamName);
					if (sessionsByName == null)
					{
						sessionsByName = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessionsByName);
					}
					if (!sessionsByName.contains(session))
						sessionsByName.add(session);
				}
			}

        	if (!rtpSessions.contains(session))
        	{
        		clientCountTotal++;
        		rtpSessions.add(session);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(643 / 101, "") + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
    }

	/**
	 * Traffic is folded into the totals and RTP slot 1 before the lock is taken; the session then
	 * leaves the name index, with emptied names deleted, and the flat list.
	 */
	public void removeRTPSession(RTPSession session)
	{
		session.addIOPerformance(ioPerformance);
		session.addIOPerformance2(ioPerformanceByType[1]);
        
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionsByName = rtpSessionsByName.get(streamName);
					if (sessionsByName != null)
					{
						sessionsByName.remove(session);
						if (sessionsByName.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

           	clientRemoveTime = System.currentTimeMillis();
           	rtpSessions.remove(session);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 679 / 105) + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
	}

	/**
	 * A protocol number outside 0 to 5 returns an empty list rather than throwing.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int spec)
    {         
        List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try
        {
        	if (spec >= 0 && spec < httpStreamerSessionsByProtocol.length)
        		sessions.addAll(httpStreamerSessionsByProtocol[spec]);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(-39 - -34, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
    {         
        List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try
        {
        	sessions.addAll(httpStreamerSessions);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(41 * 43, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
	
	/**
	 * Combines the protocol bounds check with the per-name lookup; an unknown name or protocol
	 * gives an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int spec, String streamName)
    {         
        List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try
        {
        	if (spec >= 0 && spec < httpStreamerSessionsByProtocol.length)
        	{
	        	List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[spec].get(streamName);
	        	if (sessionsByName != null)
	        		sessions.addAll(sessionsByName);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(113 - 85, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
	
    /**
     * Gathers matching sessions from all six protocol slots into one list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
    {         
        List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try
        {
            for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
            {
            	List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[i].get(streamName);
            	if (sessionsByName != null)
            		sessions.addAll(sessionsByName);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 29 * 13) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }
    
    /**
     * Counts per stream name within one protocol, read under the lock so names and sizes agree.
     */
    public Map<String, Integer> getHTTPStreamerSessionCountsByName(int spec)
    {         
        Map<String, Integer> sessions = new HashMap<String, Integer>();
        clientsLock.readLock().lock();
        try
        {
        	if (spec >= 0 && spec < httpStreamerSessionsByProtocolAndName.length)
        	{
	        	Set<String> keySet = httpStreamerSessionsByProtocolAndName[spec].keySet();
	        	for(String streamName:keySet)
	        	{
	             	sessions.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[spec].get(streamName).size()));
	        	}
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 57 * 43) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return sessions;
    }    
    
    /**
     * Sums the matches for the name across all protocol slots.
     */
    public int getHTTPStreamerSessionCount(String streamName)
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
            for(int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
            {
            	List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[i].get(streamName);
            	if (sessionsByName != null)
            		count+= sessionsByName.size();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(103 + 125, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    }    
    
    public int getHTTPStreamerSessionCount(int spec, String streamName)
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	if (spec >= 0 && spec < httpStreamerSessionsByProtocolAndName.length)
        	{
	        	List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[spec].get(streamName);
	        	if (sessionsByName != null)
	        		count = sessionsByName.size();
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 8 + 97) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    } 
    
    public int getHTTPStreamerSessionCount(int spec)
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	if (spec >= 0 && spec < httpStreamerSessionsByProtocolAndName.length)
        		count = httpStreamerSessionsByProtocol[spec].size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(89 + 54, "") + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    }
    
    public int getHTTPStreamerSessionCount()
    {
        int count = 0;
        clientsLock.readLock().lock();
        try
        {
        	count = httpStreamerSessions.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 200 / 35) + e.toString());
        }
        finally
        {
            clientsLock.readLock().unlock();
        }
        return count;
    }

	/**
	 * Adds the session to the flat list, its protocol list and its protocol-plus-name list, each
	 * without duplicates. The total is raised on every call, and a protocol outside 0 to 5 leaves
	 * the session only in the flat list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
        	clientCountTotal++;
        	
        	if (!httpStreamerSessions.contains(session))
        		httpStreamerSessions.add(session);
        	
        	int sessionProtocol = session.getSessionProtocol();
        	if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
        	{
        		if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(session))
        			httpStreamerSessionsByProtocol[sessionProtocol].add(session);

        		String streamName = session.getStreamName();
    			if (streamName != null)
    			{
    				List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
    				if (sessionsByName == null)
    				{
    					sessionsByName = new ArrayList<IHTTPStreamerSession>();
    					httpStreamerSessionsByProtocolAndName[sessionProtocol].put(streamName, sessionsByName);
    				}
    				if (!sessionsByName.contains(session))
    					sessionsByName.add(session);
    			}
        	}
		}
        catch (Exception e)
        {
         	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(9 * 45, "") + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
    }
	
	/**
	 * Folds traffic outside the lock using the protocol mapping: protocol 0 goes to counter 3,
	 * protocol 1 to counter 2 and protocol 2 to counter 4; other protocols only reach the overall
	 * totals.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		try
		{
			session.addIOPerformance(ioPerformance);
			
			int sessionProtocol = session.getSessionProtocol();
			if (sessionProtocol == 0)
				session.addIOPerformance2(ioPerformanceByType[3]);
			else if (sessionProtocol == 1)
				session.addIOPerformance2(ioPerformanceByType[2]);
			else if (sessionProtocol == 2)
				session.addIOPerformance2(ioPerformanceByType[4]);
		}
        catch (Exception e)
        {
         	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(31 * 3, "") + e.toString());
        }
        
		clientsLock.writeLock().lock();
		try
		{
           	// Removes the session from all three indexes under the write lock and deletes name
           	// entries whose list becomes empty.
           	clientRemoveTime = System.currentTimeMillis();
           	httpStreamerSessions.remove(session);
           	
           	int sessionProtocol = session.getSessionProtocol();
        	if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
        	{
        		httpStreamerSessionsByProtocol[sessionProtocol].remove(session);
        		
        		String streamName = session.getStreamName();
    			if (streamName != null)
    			{
    				List<IHTTPStreamerSession> sessionsByName = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
    				if (sessionsByName != null)
    				{    					
	    				sessionsByName.remove(session);
	    				if (sessionsByName.size() <= 0)
	    					httpStreamerSessionsByProtocolAndName[sessionProtocol].remove(streamName);
    				}
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 330 / 52) + e.toString());
        }
        finally
        {
            clientsLock.writeLock().unlock();
        }
    }

	
	/**
	 * Returns a copy of the publishers under the read lock; add and remove take the write lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publisherList = new ArrayList<Publisher>();
    	clientsLock.readLock().lock();
    	try
    	{
    		publisherList.addAll(publishers);
    	}
    	catch(Exception e)
    	{
  	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 26 + 120) + e.toString());
    	}
    	finally
    	{
            clientsLock.readLock().unlock();
    	}
		return publisherList;
	}
	
	public int getPublisherCount()
	{
		int numPublishers = 0;
    	clientsLock.readLock().lock();
    	try
    	{
    		numPublishers = publishers.size();
    	}
    	catch(Exception e)
    	{
  	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 5 * 49) + e.toString());
    	}
    	finally
    	{
            clientsLock.readLock().unlock();
    	}
		return numPublishers;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
	    try
	    {
	    	publishers.add(publisher);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 93 - 50) + e.toString());
	    }
	    finally
	    {
	        clientsLock.writeLock().unlock();
	    }
	}

	public void removePublisher(Publisher publisher)
	{
	    clientsLock.writeLock().lock();
	    try
	    {
	    	publishers.remove(publisher);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 705 / 148) + e.toString());
	    }
	    finally
	    {
	        clientsLock.writeLock().unlock();
	    }
	}

     
     
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}
	
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() 
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() 
	{
		return transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties() 
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw list, strips certain characters, splits and trims it, and rebuilds the name
	 * list under its lock. Names the virtual host does not define are logged as warnings but still
	 * kept; null clears the list.
	 */
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		liveStreamPacketizerList = packetizerList;
		String[] packetizerInstances = null;
		if (liveStreamPacketizerList != null)
			packetizerInstances = liveStreamPacketizerList.replace("", "").replace("", "").split(JSON.regionMatches("", 858 / 189));
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizers = null;
		if (vhost != null)
			liveStreamPacketizers = vhost.getLiveStreamPacketizerList();

		synchronized(liveStreamPacketizerNames)
		{
			// Cleared inside the same synchronized block that refills it, so
			// containsLiveStreamPacketizer never sees a half-built list.
			liveStreamPacketizerNames.clear();
			if (packetizerInstances != null)
			{
				for(int i = 0; i < packetizerInstances.length; i++)
				{
					String packetizerName = packetizerInstances[i].trim();
					if (packetizerName.length() > 0)
					{
						if (liveStreamPacketizers != null && !liveStreamPacketizers.containsLiveStreamPacketizerDef(packetizerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(1 + 94, "") + getApplication().getName() + "" + getName() + JSON.regionMatches("", 11 + 107) + packetizerName);

						liveStreamPacketizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the virtual host's transcoder
	 * definitions and stored in liveStreamTranscoderNames.
	 */
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		liveStreamTranscoderList = transcoderList;
		String[] transcoderInstances = null;
		if (liveStreamTranscoderList != null)
			transcoderInstances = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.toString(-7 + 98, ""));
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoders = null;
		if (vhost != null)
			liveStreamTranscoders = vhost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (transcoderInstances != null)
			{
				for(int i = 0; i < transcoderInstances.length; i++)
				{
					String transcoderName = transcoderInstances[i].trim();
					if (transcoderName.length() > 0)
					{
						if (liveStreamTranscoders != null && !liveStreamTranscoders.containsLiveStreamTranscoderDef(transcoderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -36 - 57) + getApplication().getName() + "" + getName() + JSON.regionMatches("", 78 - 42) + transcoderName);

						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing again, checked against the virtual host's HTTP streamer definitions; the local
	 * variable named for transcoders holds the HTTP streamer list.
	 */
	public void setHTTPStreamerList(String httpStreamers)
	{
		httpStreamerList = httpStreamers;
		String[] httpStreamerNamesList = null;
		if (httpStreamerList != null)
			httpStreamerNamesList = httpStreamerList.replace("", "").replace("", "").split(JSON.regionMatches("", 57 * 59));
		
		IVHost vhost = getVHost();
		HTTPStreamerList liveStreamTranscoders = null;
		if (vhost != null)
			liveStreamTranscoders = vhost.getHTTPStreamerList();

		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerNamesList != null)
			{
				for(int i = 0; i < httpStreamerNamesList.length; i++)
				{
					String httpStreamerName = httpStreamerNamesList[i].trim();
					if (httpStreamerName.length() > 0)
					{
						if (liveStreamTranscoders != null && !liveStreamTranscoders.containsHTTPStreamerDef(httpStreamerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(47 * 45, "") + getApplication().getName() + "" + getName() + JSON.regionMatches("", 35 + 60) + httpStreamerName);

						httpStreamerNames.add(httpStreamerName);
					}
				}
			}
		}
	}

	/**
	 * Membership tests read the parsed name lists under their own locks, so they reflect the last
	 * completed set call.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		boolean doesContain = false;
		
		synchronized(httpStreamerNames)
		{
			doesContain = httpStreamerNames.contains(httpStreamerName);
		}
		
		return doesContain;
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		boolean doesContain = false;
		
		synchronized(liveStreamPacketizerNames)
		{
			doesContain = liveStreamPacketizerNames.contains(packetizerName);
		}
		
		return doesContain;
	}

	public boolean containsDvrRecorder(String recorderName)
	{
		boolean doesContain = false;
		
		synchronized(dvrRecorderNames)
		{
			doesContain = dvrRecorderNames.contains(recorderName);
		}
		
		return doesContain;
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		boolean doesContain = false;
		
		synchronized(liveStreamTranscoderNames)
		{
			doesContain = liveStreamTranscoderNames.contains(transcoderName);
		}
		
		return doesContain;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() 
	{
		return streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider)
	{
		streamNameAliasProvider = provider;
	}
	
	/**
	 * Returns the cached context for the streamer name, or, when doCreate is true, builds one from
	 * the virtual host's streamer definition. Each missing step logs a warning and returns null
	 * without caching.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate)
	{
		IHTTPStreamerApplicationContext ar = null;
		synchronized(httpStreamerContexts)
		{
			ar = httpStreamerContexts.get(httpStreamerName);
			if (ar == null && doCreate)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(99 + 111, ""));
					return null;
				}
				
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 23 - 14));
					return null;
				}
				
				HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
				if (httpStreamerDef == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 116 - 9) + httpStreamerName);
					return null;
				}
				
				String className = httpStreamerDef.getApplicationContextClass();
				if (className == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 71 + 33) + httpStreamerName);
					return null;
				}
				
				try
				{
					// The context class is loaded by name and created through its no-argument
					// constructor, then initialized with this instance and the streamer
					// definition.
					Class arClass = Class.forName(className);
					if (arClass != null)
					{
						ar = (IHTTPStreamerApplicationContext)arClass.newInstance();
						ar.init(this, httpStreamerDef);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(-32 - -42, "") + httpStreamerName + JSON.regionMatches("", 85 - 45));
					}
				}
				catch(Exception e)
				{
					// A failure while loading or initializing is logged and leaves ar null, so
					// nothing is cached and a later call tries again.
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(11 * 11, "") + httpStreamerName + Base64.toString(303 / 58, "") + e.toString());
				}
				
				if (ar != null)
					httpStreamerContexts.put(httpStreamerName, ar);
			}
		}
		return ar;
	}

    /**
     * Stays null until a range is added, and isRTPIncomingDatagramPortValid then rejects every
     * port.
     */
    private List<DatagramPortRange> rtpIncomingPortRanges = null;
	
	public void addRTPIncomingDatagramPortRange(int min, int max)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(new DatagramPortRange(min, max));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With one range the check is a single call; with several, the port is valid if any range
	 * accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;

		if (rtpIncomingPortRanges.size() == 1)
		{
			return rtpIncomingPortRanges.get(0).isValid(port);
		}
		else
		{
			boolean isValid = false;
			for(DatagramPortRange portRange : rtpIncomingPortRanges)
			{
				if (portRange.isValid(port))
				{
					isValid = true;
					break;
				}
			}
			return isValid;
		}
	}
	
	/**
	 * Reads the file under the stream storage path, which may create the default directories
	 * through getStreamStoragePath.
	 */
	public String readAppInstConfig(String configFile)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + configFile);
	}
	
	public boolean writeAppInstConfig(String configFile, String xmlStr)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + configFile, xmlStr);
	}
	
	/**
	 * Default control answer: every stream is packetized unless another control object is
	 * installed.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams produced by a transcoder are not transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

    /**
     * Stays -1 until touch() is called; read and written under clientsLock.
     */
    private long lastTouchTime = -1;
    private int touchTimeout = 5000;
    
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = Base64.toString(25 * 63, "");
    private String rtspConnectionAddressType = JSON.regionMatches("", 24 - 42);
    
    private String rtspOriginIpAddress = JSON.regionMatches("", 87 + 81);
    private String rtspOriginAddressType = Base64.toString(50 + 91, "");
	
	/**
	 * Resets using a fixed default application type.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, JSON.regionMatches("", 104 + 67));
	}
	
	/**
	 * Builds the list of media caster names to reset, then force-resets each caster found; names
	 * with no caster are only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String appType)
	{		
		boolean success = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			// Content type 2 from the virtual host means the stream name refers to a media list
			// whose renditions each have their own caster.
			if (appInstance.getMediaReaderContentType(appType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, appType, null);
					if (mediaList == null)
					{
				        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(-1 - 52, "") + appInstance.getContextStr() + JSON.regionMatches("", 93 + 116));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 625 / 95) + appInstance.getContextStr() + JSON.regionMatches("", 61 * 15));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 40 - 34) + appInstance.getContextStr() + Base64.toString(16 + 125, ""));
							}
							else
							{
								MediaStreamMapGroup groupMap = new MediaStreamMapGroup();
								groupMap.setName(streamName);
								groupMap.setMediaList(mediaList);
								for(MediaListRendition rendition:renditions)
								{
									String renditionName = rendition.getName();
									// Only type 9 renditions that are not audio-only are taken,
									// and duplicate names are skipped. Example: renditions a, b
									// marked audio-only and a again yield the single name a.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !mediaCasterNames.contains(renditionName))
									{
										mediaCasterNames.add(renditionName);
										groupMap.add(renditionName);
									}
								}
								// The renditions are registered as a name group under the
								// requested stream name.
								appInstance.getStreams().addNameGroup(groupMap);
							}
						}
					}
				}
				catch(Exception e)
				{
			        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(722 / 180, "") + appInstance.getContextStr() + JSON.regionMatches("", 49 * 49) + e.toString());
				}
			}
			else
			{
				// Other content types use one caster name built from the application type followed
				// by the stream name.
				mediaCasterNames.add(appType+""+streamName);
			}
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			success = true;
			for(String mediaCasterName:mediaCasterNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(mediaCasterName);
				if (mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					mediaCaster.forceReset();
			        WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 39 - -63) + appInstance.getContextStr() + JSON.regionMatches("", 68 + 81) + mediaCasterName);
				}
				else
				{
			        WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.toString(68 - 28, "") + appInstance.getContextStr() + Base64.toString(61 - 10, "") + mediaCasterName);
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(-2 - -13, "") + appInstance.getContextStr() + JSON.regionMatches("", 9 - 16) + e.toString());
		}
		return success;
	}

	/**
	 * Splits any extension off the stream name into a name and a type, with a fixed default type,
	 * then delegates to the three-argument version.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType)
	{
		String type = JSON.regionMatches("", 41 * 3);
		String fullStreamName = streamName;
		String decodedStreamName[] = ModuleUtils.decodeStreamExtension(fullStreamName, type);
		streamName = decodedStreamName[0];
		type = decodedStreamName[1];
		
		boolean hasTypeExt = streamName.indexOf(Base64.toString(-39 - -11, "")) >= 0;
		
		int singlePathIndex = streamName.indexOf("");
		if (!hasTypeExt && singlePathIndex >= 0)
		{
			String sourcePath = streamName.substring(singlePathIndex+1);
			streamName = streamName.substring(0,singlePathIndex);
		}

		return startMediaCasterStream(streamName, type, mediaCasterType);
	}

	/**
	 * Gathers caster names as resetMediaCasterStream does, then starts each through the stream
	 * manager; it returns false if the caster type is unknown or any start fails.
	 */
	public boolean startMediaCasterStream(String streamName, String appType, String mediaCasterType)
	{		
		boolean success = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> mediaCasterNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(appType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, appType, null);
					if (mediaList == null)
					{
				        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -37 - -58) + appInstance.getContextStr() + Base64.toString(48 - 62, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(35 * 35, "") + appInstance.getContextStr() + Base64.toString(39 + 41, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 100 / 32) + appInstance.getContextStr() + JSON.regionMatches("", 19 - -55));
							}
							else
							{
								MediaStreamMapGroup groupMap = new MediaStreamMapGroup();
								groupMap.setName(streamName);
								groupMap.setMediaList(mediaList);
								for(MediaListRendition rendition:renditions)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!mediaCasterNames.contains(renditionName))
										{
											mediaCasterNames.add(renditionName);
											groupMap.add(renditionName);
										}
									}
								}
								appInstance.getStreams().addNameGroup(groupMap);
							}
						}
					}
				}
				catch(Exception e)
				{
			        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 68 - 26) + appInstance.getContextStr() + Base64.toString(49 - -49, "") + e.toString());
				}
			}
			else
			{
				mediaCasterNames.add(appType+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();

			// An undefined caster type logs a warning and starts nothing, leaving success false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
			{
		        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 52 + 39) + appInstance.getContextStr() + JSON.regionMatches("", 46 - 16) + mediaCasterType);			
			}
			else
			{
				success = true;

				try
				{
					for(String mediaCasterName:mediaCasterNames)
					{
						// A failed start marks success false but the loop continues with the
						// remaining names.
						if (mediaCasterStreamManager.startStream(mediaCasterName, mediaCasterType))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 53 * 45) + appInstance.getContextStr() + Base64.toString(-36 - -17, "") + mediaCasterName);			
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 99 - 81) + appInstance.getContextStr() + Base64.toString(668 / 101, "") + mediaCasterName);
							success = false;
						}
					}
				}
				catch(Exception e)
				{
			        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 315 / 79) + appInstance.getContextStr() + JSON.regionMatches("", 102 + 70) + e.toString());
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(19 - -40, "") + appInstance.getContextStr() + Base64.toString(45 * 41, "") + e.toString());
		}
		return success;
	}

	/**
	 * Stops the caster for the given name; the outcome is only logged, nothing is returned.
	 */
	public void stopMediaCasterStream(String streamName) 
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreamMap = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			boolean success = mediaCasterStreamManager.stopStream(streamName);
			if (success)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", -39 - 13) + streamName);			
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(53 * 27, "") + streamName);
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(296 / 58, "") + e.toString());
		}
	}
	
	/**
	 * Context prefix used in log messages: the application name followed by the instance name.
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Written under the write lock so getLastTouchTime reads a consistent value.
	 */
	public void touch()
	{
	    clientsLock.writeLock().lock();
	    try
	    {
	    	lastTouchTime = System.currentTimeMillis();
	    }
	    catch (Exception e)
	    {
		   	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -18 - -53) + e.toString());
	    }
	    finally
	    {
	        clientsLock.writeLock().unlock();
	    }
	}
	
	public long getLastTouchTime()
	{
		long lastTime = 0;
	    clientsLock.readLock().lock();
	    try
	    {
	    	lastTime = lastTouchTime;
	    }
	    catch (Exception e)
	    {
		   	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(53 * 7, "") + e.toString());
	    }
	    finally
	    {
	        clientsLock.readLock().unlock();
	    }
	    return lastTime;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		touchTimeout = timeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int sessionTimeout)
	{
		rtspSessionTimeout = sessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		rtspMaxPendingWriteBytes = maxPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String ipAddress)
	{
		rtspBindIpAddress = ipAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String ipAddress)
	{
		rtspConnectionIpAddress = ipAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String addressType)
	{
		rtspConnectionAddressType = addressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String ipAddress)
	{
		rtspOriginIpAddress = ipAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String addressType)
	{
		rtspOriginAddressType = addressType;
	}
 
	/**
	 * Default alias resolution reads the play alias file through MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName) 
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName) 
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	/**
	 * Routes through the current provider, which is this instance unless
	 * setStreamNameAliasProvider replaced it.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	/**
	 * Providers implementing IMediaStreamNameAliasProvider2 also receive the requesting client;
	 * others get the name only.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, packetizer);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	
	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Stream alias counterpart that passes the media caster to providers implementing
	 * IMediaStreamNameAliasProvider2.
	 */
	public String internalResolveStreamAlias(String inStreamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, inStreamName, mediaCaster);
		}
		return streamNameAliasProvider.resolveStreamAlias(this, inStreamName);
	}

	
    public boolean isValidateFMLEConnections()
    {
        return validateFMLEConnections;
    }

    public void setValidateFMLEConnections(boolean validateFMLEConnections)
    {
        this.validateFMLEConnections = validateFMLEConnections;
    }

    /**
     * Declared after the constructor in the file, but Java runs field initializers before the
     * constructor body, so the constructor reads these defaults.
     */
    private boolean validateFMLEConnections = true;
    protected WMSProperties dvrProperties = new WMSProperties();

    public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
    {
    	return dvrApplicationContext;
    }

	/**
	 * Default control answer: every stream is recorded unless another DVR control is installed.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return dvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl)
	{
		this.dvrRecorderControl = dvrRecorderControl;
	}
	
	public String getDvrRecorderList()
    {
    	return dvrRecorderList;
    }

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the virtual host's DVR recorder
	 * definitions; containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String recorderList)
	{
		dvrRecorderList = recorderList;
		String[] recorderInstances = null;
		if (dvrRecorderList != null)
			recorderInstances = dvrRecorderList.replace("", "").replace("", "").split(JSON.regionMatches("", 588 / 87));
		
		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vhost != null)
			dvrRecorders = vhost.getDvrRecorderList();

		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (recorderInstances != null)
			{
				for(int i = 0; i < recorderInstances.length; i++)
				{
					String recorderName = recorderInstances[i].trim();
					if (recorderName.length() > 0)
					{
						if (dvrRecorders != null && !dvrRecorders.containsDvrRecorderDef(recorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 15 * 3) + getApplication().getName() + "" + getName() + JSON.regionMatches("", 364 / 91) + recorderName);

						dvrRecorderNames.add(recorderName);
					}
				}
			}
		}
	}
	
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private ILiveStreamDvrRecorderControl dvrRecorderControl = this;
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	/**
	 * Media caster RTP transport mode returned by the getter below; the default is 2.
	 */
	private int mediacasterRTPTransportMode = 2;
	private boolean debugAppTimeout = false;
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized(dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.add(notify);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized(dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.remove(notify);			
		}
	}
	
	/**
	 * DVR recorder notices use the same copy-then-call pattern as the other listener sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
		
		synchronized(dvrRecorderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : notifyList)
		{
			notify.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
		
		synchronized(dvrRecorderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : notifyList)
		{
			notify.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> notifyList = null;
		
		synchronized(dvrRecorderNotifiers)
		{
			notifyList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		
		for(ILiveStreamDvrRecorderActionNotify notify : notifyList)
		{
			notify.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerActionNotify)
	{
		synchronized(dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.add(dvrStreamManagerActionNotify);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerActionNotify)
	{
		synchronized(dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.remove(dvrStreamManagerActionNotify);			
		}
	}
	
	/**
	 * Reached directly or through the packetizer notify methods when the packetizer is a DVR
	 * stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
		
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		
		for(IDvrStreamManagerActionNotify notify : notifyList)
		{
			notify.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}	
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
		
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		
		for(IDvrStreamManagerActionNotify notify : notifyList)
		{
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}
	}	
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> notifyList = null;
		
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		
		for(IDvrStreamManagerActionNotify notify : notifyList)
		{
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
    private String vodTimedTextProviderList;
    private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
    
	public String getVODTimedTextProviderList()
    {
    	return vodTimedTextProviderList;
    }
    
	/**
	 * Same parsing as the other list setters, checked against the virtual host's timed text
	 * provider configuration.
	 */
	public void setVODTimedTextProviderList(String providerList)
	{
		vodTimedTextProviderList = providerList;
		String[] providerInstances = null;
		if (vodTimedTextProviderList != null)
			providerInstances = vodTimedTextProviderList.replace("", "").replace("", "").split(JSON.regionMatches("", -40 - 47));
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextProviderConfig = null;
		if (vhost != null)
			timedTextProviderConfig = vhost.getTimedTextProviderConfig();
		
		synchronized(vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
			if (providerInstances != null)
			{
				for(int i = 0; i < providerInstances.length; i++)
				{
					String providerName = providerInstances[i].trim();
					if (providerName.length() > 0)
					{
						if (timedTextProviderConfig != null && !timedTextProviderConfig.containsVODTimedTextProviderDef(providerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.toString(27 + 91, "") + getApplication().getName() + "" + getName() + Base64.toString(-6 - -48, "") + providerName);

						vodTimedTextProviderNames.add(providerName);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so callers see later changes and should
	 * not modify it.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderNames;
	}
	
	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}
	
	/**
	 * Asks the virtual host how content of the given application type is read; value 2 selects the
	 * media list path in the media caster methods.
	 */
	public int getMediaReaderContentType(String appType)
	{
		return application.getVHost().getMediaReaderContentType(appType);
	}
	
	/**
	 * The value must not be negative; values of twenty or more return null.
	 */
	public LicenseCounter getLicenseCounter(int value)
	{		
		if (value < licenseCounters.length)
			return licenseCounters[value];
		return null;
	}

	 public IMediaListProvider getMediaListProvider()
	 {
		 return mediaListProvider;
	 }
	 
	 public void setMediaListProvider(IMediaListProvider listProvider)
	 {
		 mediaListProvider = listProvider;
	 }

	public int getMaximumPendingReadBytes()
	{
		return maxPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maxPendingReadBytes)
	{
		this.maxPendingReadBytes = maxPendingReadBytes;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int transportMode)
	{
		mediacasterRTPTransportMode = transportMode;
	}
	
	public boolean[] getProtocolUsage()
	{
	    // Nineteen flags in total; getProtocolUsage(boolean[]) sets the ones that apply and never
	    // clears any.
	    boolean[] serverProtocolUsage = new boolean[8+1+1+3+1+5];
		getProtocolUsage(serverProtocolUsage);
		return serverProtocolUsage;
	}
	
	/**
	 * Sets usage flags from the current clients, RTP sessions and HTTP sessions; exceptions are
	 * swallowed so flags already set are kept.
	 */
	public void getProtocolUsage(boolean[] serverProtocolUsage)
	{
		try
		{
			List<IClient> clients = getClients();
			for(IClient client:clients)
			{
				if (client == null)
					continue;
				
		    	int protocolType = client.getProtocol();
		    	boolean isEncrypted = client.isEncrypted();
		    	boolean isSSL = client.isSSL();
		    	
		    	// Client protocol 4 marks slot 14 for SSL, 13 for encrypted and 12 otherwise;
		    	// protocol 1 uses 2, 4, 0 and protocol 3 uses 3, 5, 1.
		    	if (protocolType == 4)
		    	{
		    		if (isSSL)
		    			serverProtocolUsage[14] = true;
		    		else if (isEncrypted)
		    			serverProtocolUsage[13] = true;
		    		else
		    			serverProtocolUsage[12] = true;
		    	}
		    	else if (protocolType == 1)
		    	{
		    		if (isSSL)
		    			serverProtocolUsage[2] = true;
		    		else if (isEncrypted)
		    			serverProtocolUsage[4] = true;
		    		else
		    			serverProtocolUsage[0] = true;
		    	}
		    	else if (protocolType == 3)
		    	{
		    		if (isSSL)
		    			serverProtocolUsage[3] = true;
		    		else if (isEncrypted)
		    			serverProtocolUsage[5] = true;
		    		else
		    			serverProtocolUsage[1] = true;
		    	}
			}	
		}
		catch(Exception e)
		{
		}
		
		String[] appNames = new String[] {
				JSON.regionMatches("", 40 - -39),
				JSON.regionMatches("", -24 + 69),
				JSON.regionMatches("", 45 * 9),
				Base64.toString(591 / 117, "")
		};
		
		int[] appIndexes = new int[] {};

		// app
		try
		{
			IVHost vhost = getVHost();
			for(int i = 0; i < appIndexes.length; i++)
			{
				try
				{
					HTTPStreamerList appList = vhost.getHTTPStreamerList();
					if (appList.containsHTTPStreamerDef(appNames[i]))
					{
						IHTTPStreamerApplicationContext appContext = getHTTPStreamerApplicationContext(appNames[i], true);
						if (appContext != null)
						{
							boolean isOriginOn = appContext.isHTTPOriginOn();
							if (isOriginOn)
								serverProtocolUsage[appIndexes[i]] = true;
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// streamer
		try
        {
        	// Sessions are read under the read lock; the inner catch logs and the finally still
        	// releases the lock.
        	clientsLock.readLock().lock();
        	try
        	{
            	// Any RTP session marks slot 6.
            	if (rtpSessions.size() > 0)
            		serverProtocolUsage[6] = true;

                for (int protocolType = 0; protocolType < httpStreamerSessionsByProtocol.length; protocolType++)
                {
                	if (httpStreamerSessionsByProtocol[protocolType] != null && httpStreamerSessionsByProtocol[protocolType].size() > 0)
                	{
                		// HTTP protocol 0 marks slot 8, 1 marks 7, 2 marks 9, 3 marks 11 and 4
                		// marks 10; protocol 5 marks nothing.
                		switch(protocolType)
                		{
                		case 0:
                			serverProtocolUsage[8] = true;
                			break;
                		case 1:
                			serverProtocolUsage[7] = true;
                			break;
                		case 2:
                			serverProtocolUsage[9] = true;
                			break;
                		case 3:
                			serverProtocolUsage[11] = true;
                			break;
                		case 4:
                			serverProtocolUsage[10] = true;
                			break;
                		default:
                			break;
                		}
	                }
                }
        	}
            catch (Exception e)
            {
	   	        WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.toString(47 - -17, "") + e.toString());
            }  
        	finally
        	{
                clientsLock.readLock().unlock();
        	}
        }
        catch(Exception e)
        {
        }			

	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean value)
	{
		debugAppTimeout = value;
	}

	
	/**
	 * Forwards connection counter events to the simple counter for the connection's type, so
	 * per-type figures follow the main counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;
		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStarted, long millisecondsRunning)
		{
			// The connection type indexes the eight-slot array, so it must be 0 to 7.
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStarted, millisecondsRunning);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReasonCode, Date timeStarted, long millisecondsRunning)
		{
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReasonCode, timeStarted, millisecondsRunning);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date timeStarted, long millisecondsRunning)
		{
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, wasAccepted, timeStarted, millisecondsRunning);
		}			
	}
	
	/**
	 * Reworks the validation bytes, then hands them to the owning application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;
		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] m)
		{
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 17 * 19));
            byte[] sg1 = key.toByteArray();
            // XOR in place with the key starting at offset 3, so the caller's array is changed;
            // with a 4-byte key, byte 0 uses key byte 3 and byte 1 uses key byte 0.
            for(int i = 0; i < m.length; i++)
            {
            	m[i] ^= sg1[(i+3) % sg1.length];
            }
			
			// The owner's application must be the concrete Application class for this cast to
			// succeed.
			return ((Application)owner.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, m);
		}
	}

	/**
	 * Same byte rework as LicenseValidator, then passes the bytes to the application's connection
	 * validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;
		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] m)
		{		
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(628 / 127, ""));
            byte[] sg1 = key.toByteArray();
            // Modifies m in place with the key starting at offset 3, the same scheme as
            // validateLicense.
            for(int i = 0; i < m.length; i++)
            {
            	m[i] ^= sg1[(i+3) % sg1.length];
            }
			
			return ((Application)owner.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, m);
		}
	}
}
