/*
 * Declares the contract for a virtual host together with numeric codes shared across the server:
 * codec, file-format, connection-counter, message content-type and license-counter identifiers,
 * and the name string of the default virtual host. The lifecycle methods are init, which takes a
 * configuration directory, and shutdown. Between them, implementations expose clients,
 * applications, thread pools, host ports, timeouts, media readers and writers, streaming contexts
 * and startup streams. Listener methods come in add/remove pairs for application, acceptor and
 * idle-worker events, and most tuning values come as getter/setter pairs.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	/**
	 * Video codec ids: unknown is -1 and the known ids run from 2 to 11 with no gaps, so 0 and 1
	 * have no name here.
	 */
	public static final int	CODEC_VIDEO_UNKNOWN      = -1;
	public static final int	CODEC_VIDEO_SPARK        =  2;
	public static final int	CODEC_VIDEO_SCREEN       =  3;
	public static final int	CODEC_VIDEO_VP6          =  4;
	public static final int	CODEC_VIDEO_VP6A         =  5;
	public static final int	CODEC_VIDEO_SCREEN2      =  6;
	public static final int	CODEC_VIDEO_H264         =  7;
	public static final int	CODEC_VIDEO_VP8          =  8;
	public static final int	CODEC_VIDEO_H263         =  9;
	public static final int	CODEC_VIDEO_MPEG4        = 10;
	public static final int	CODEC_VIDEO_MPEG2        = 11;
	
	/**
	 * Audio codec ids. Two pairs share a value, PCM_SWF with AC3 at 1 and RESERVED with VORBIS at
	 * 9, so code that reads a number back can't tell those names apart. The values 12 to 14 have
	 * no name, and MP3_8 jumps to 15.
	 */
	public static final int	CODEC_AUDIO_UNKNOWN       = -1;
	public static final int	CODEC_AUDIO_PCM_BE        =  0;
	public static final int	CODEC_AUDIO_PCM_SWF       =  1;
	public static final int	CODEC_AUDIO_AC3           =  1;
	public static final int	CODEC_AUDIO_MP3           =  2;
	public static final int	CODEC_AUDIO_PCM_LE        =  3;
	public static final int	CODEC_AUDIO_NELLYMOSER_16MONO =  4;
	public static final int	CODEC_AUDIO_NELLYMOSER_8MONO  =  5;	
	public static final int	CODEC_AUDIO_NELLYMOSER        =  6;
	public static final int	CODEC_AUDIO_G711_ALAW     =  7;
	public static final int	CODEC_AUDIO_G711_MULAW    =  8;
	public static final int	CODEC_AUDIO_RESERVED      =  9;	
	public static final int	CODEC_AUDIO_VORBIS        =  9;
	public static final int	CODEC_AUDIO_AAC           = 10;
	public static final int	CODEC_AUDIO_SPEEX         = 11;
	public static final int	CODEC_AUDIO_MP3_8         = 15;


	/**
	 * Stream-level codec ids, with MP2T as the only known one.
	 */
	public static final int	CODEC_STREAM_UNKNOWN      = -1;
	public static final int	CODEC_STREAM_MP2T         =  0;
	
	/**
	 * File formats: -1 is unknown, FLV is 1 and MP4 is 2, and 0 is left unused.
	 */
	public static final int	FILEFORMAT_UNKNOWN	      = -1;
	public static final int	FILEFORMAT_FLV	          =  1;
	public static final int	FILEFORMAT_MP4	          =  2;
	
	/**
	 * Connection counter slots, one per protocol family, numbered 0 to 7 without gaps;
	 * COUNTER_TOTAL is 8, one past the last slot, so it fits as the length of an array indexed by
	 * these values.
	 */
	public static final int	COUNTER_RTMP			    =  0;
	public static final int	COUNTER_RTP			        =  1;
	public static final int	COUNTER_HTTPCUPERTINO  	    =  2;
	public static final int	COUNTER_HTTPSMOOTH			=  3;
	public static final int	COUNTER_HTTPSANJOSE			=  4;
	public static final int	COUNTER_HTTPWEBM		    =  5;
	public static final int	COUNTER_HTTPMPEGDASH		=  6;
	public static final int	COUNTER_HTTPDVRCHUNKS		=  7;
	public static final int	COUNTER_TOTAL               =  8;
	
	/**
	 * Message content types held as bytes. DATA and DATA0 share 18, SHAREDOBJECTS and
	 * SHAREDOBJECTS0 share 19, and FUNCTION and FUNCTION0 share 20, while the ...3 variants sit at
	 * 15, 16 and 17. The values 2, 7, 10 to 14 and 21 are unused.
	 */
	public static final byte	CONTENTTYPE_UKNOWN            = 0;
	public static final byte	CONTENTTYPE_SETCHUNKSIZE      = 1;
	public static final byte	CONTENTTYPE_WATCHDOG          = 3;
	public static final byte	CONTENTTYPE_BUFFERSIZE        = 4;
	public static final byte	CONTENTTYPE_ACKBANDWIDTH      = 5;
	public static final byte	CONTENTTYPE_SETBANDWIDTH      = 6;
	public static final byte	CONTENTTYPE_AUDIO             = 8;
	public static final byte	CONTENTTYPE_VIDEO             = 9;	 
	public static final byte	CONTENTTYPE_DATA              = 18;
	public static final byte	CONTENTTYPE_DATA0             = 18;	 
	public static final byte	CONTENTTYPE_DATA3             = 15;
	public static final byte	CONTENTTYPE_SHAREDOBJECTS     = 19;	 
	public static final byte	CONTENTTYPE_SHAREDOBJECTS0    = 19;	 
	public static final byte	CONTENTTYPE_SHAREDOBJECTS3    = 16;	
	public static final byte	CONTENTTYPE_FUNCTION          = 20;
	public static final byte	CONTENTTYPE_FUNCTION0         = 20;	 
	public static final byte	CONTENTTYPE_MEDIACHUNK        = 22;	 
	public static final byte	CONTENTTYPE_FUNCTION3         = 17;
	/**
	 * 0x7f is 127, the largest value a signed byte holds, so the cast keeps it positive.
	 */
	public static final byte	CONTENTTYPE_PLAYCALLBACK      = (byte)0x7f;

	/**
	 * License counter slots numbered 0 to 19 without gaps; LICENSECOUNTER_TOTAL is 20, the number
	 * of slots.
	 */
	public static final int	LICENSECOUNTER_PUBLISHER	              = 0;
	public static final int	LICENSECOUNTER_TRANSCODE_DECODE           = 1;
	public static final int	LICENSECOUNTER_TRANSCODE_ENCODE           = 2;
	public static final int	LICENSECOUNTER_NDVR			              = 3;
	public static final int	LICENSECOUNTER_DRM_EZDRM_LIVE             = 4;
	public static final int	LICENSECOUNTER_DRM_EZDRM_VOD              = 5;
	public static final int	LICENSECOUNTER_DRM_VERIMATRIX_LIVE        = 6;
	public static final int	LICENSECOUNTER_DRM_VERIMATRIX_VOD         = 7;
	public static final int	LICENSECOUNTER_PUBLISHERTRANSCODER        = 8;
	public static final int	LICENSECOUNTER_DRM_BUYDRM_LIVE            = 9;
	public static final int	LICENSECOUNTER_DRM_BUYDRM_VOD             = 10;
	public static final int	LICENSECOUNTER_TRANSCODE_DECODEPOLLING    = 11;
	public static final int	LICENSECOUNTER_TRANSCODE_ENCODEPOLLING    = 12;
	public static final int	LICENSECOUNTER_TRANSCODE_STREAMNAMES      = 13;
	public static final int	LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO       = 14;
	public static final int	LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO       = 15;
	public static final int	LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO  = 16;
	public static final int	LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO       = 17;
	public static final int	LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO       = 18;
	public static final int	LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO  = 19;
	public static final int	LICENSECOUNTER_TOTAL                      = 20;
		
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	
	public static final String ACCEPTORS_ACCEPTOR         = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER   = "handlerAdapter";
	
	/**
	 * init receives the configuration directory as a plain string, and shutdown takes no
	 * arguments.
	 */
	public void init(String configDir);

	public void shutdown();
	
	public StreamList getStreamTypes();
	
	public String getProperty(String key);
	
	public int getClientTimeout();
	
	public int getNextNetConnectionId();
	
	/**
	 * Clients are looked up by int id; the two-argument form adds a fromOrigin flag, and the
	 * one-argument form leaves that choice to the implementation.
	 */
	public IClient getClient(int clientId);
	
	public IClient getClient(int clientId, boolean fromOrigin);
	
	public void removeClient(int clientId);
	
	/**
	 * removeClient and killClient take the int client id, whereas RTSP sessions are addressed by a
	 * string session id.
	 */
	public void killClient(int clientId);
	
	public void killRTSPSession(String sessionId);
	
	/**
	 * getApplication hands back the application object, while isApplicationLoaded answers only
	 * with a boolean.
	 */
	public IApplication getApplication(String appName);
	
	public boolean isApplicationLoaded(String appName);

	public String getHomePath();
	
	public WMSProperties getProperties();
	
	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getFileIOPoolSize();

	public void setFileIOPoolSize(int fileIOPoolSize);
	
	public void setClientTimeout(int clientTimeout);
	
	public HostPortList getHostPortsList();
	
	/**
	 * The three pool getters return ThreadPool wrappers, each a fixed-size executor over an
	 * unbounded queue once its init has run.
	 */
	@NoMBean
	public ThreadPool getThreadPool();
	
	@NoMBean
	public ThreadPool getTransportThreadPool();
	
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	

	public String getName();
	
	public void setAdminInterfaceHostPort(HostPort hostPort);
		
	public int getClientCount();
	
	public int getNetConnectionProcessorCount();
	
	public void setNetConnectionProcessorCount(int count);
	
	public void addApplicationListener(IApplicationNotify listener);
	
	public void removeApplicationListener(IApplicationNotify listener);
	
	public void addAcceptorListener(IAcceptorNotify listener);
	
	public void removeAcceptorListener(IAcceptorNotify listener);
	
	/**
	 * Performance and connection counters come in two forms: a whole-host form with no argument
	 * and a per-handler form taking an int handler type. For connections, the per-handler form
	 * returns the simpler ConnectionCounterSimple.
	 */
	public IOScheduler getIOScheduler();
	
	public IOPerformanceCounter getIoPerformanceCounter();
	
	public IOPerformanceCounter getIoPerformanceCounter(int handlerType);
	
	public ConnectionCounter getConnectionCounter();
	
	public ConnectionCounterSimple getConnectionCounter(int handlerType);
	
	/**
	 * Start date and running time come back as strings, and the running time also as a double
	 * count of seconds for arithmetic.
	 */
	public String getDateStarted();
	
	public String getTimeRunning();
	
	public double getTimeRunningSeconds();
	
	public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	
	public MediaWriterList getMediaWriters();
	
	public Map getMp3TagMap();
	
	public void updateLoggingDuration();

	public int getApplicationTimeout();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);
	
	public int getMaximumPendingWriteBytes();
	
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumPendingReadBytes();
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public int getMaximumSetBufferTime();
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	/**
	 * One read/write lock is shared for application access, so many readers can hold it together
	 * while a writer excludes everyone else.
	 */
	public WMSReadWriteLock getApplicationLock();

	/**
	 * Idle timings for clients, RTP and net connections, the idle worker count and the keep-alive
	 * timeout are all plain ints with setters, and this interface fixes no units for them.
	 */
	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public int getNetConnectionIdleFrequency();

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public int getIdleCheckFrequency();

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public int getIdleWorkerCount();

	public void setIdleWorkerCount(int idleWorkers);

	public int getKeepAliveTimeout();
	
	public void setKeepAliveTimeout(int keepAliveTimeout);
	
	/**
	 * Idle-worker listeners follow the same add/remove pairing as application and acceptor
	 * listeners.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);
	
	public HostPortConfig getNetConnectionHostPortConfig();
	
	public MediaCasterSettings getMediaCasterSettings();
	
	public MediaCasterList getMediaCasterList();
	
	public List getApplicationNames();
	
	/**
	 * Names come back as a raw List, so callers cast the elements themselves; folder names are a
	 * separate list from application names.
	 */
	public List getApplicationFolderNames();
	
	public boolean applicationExists(String appName);
	
	public RTPContext getRTPContext();
	
	public HTTPStreamerContext getHTTPStreamerContext();
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public AuthenticationList getAuthenticationList();
	
	public int getIdleMinimumWaitTime();
	
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	public IdleWorkersUtil getIdleWorkers();
	
	/**
	 * isShuttingDown has a public setter, whereas isSuspended has none in this interface.
	 */
	public boolean isShuttingDown();
	
	public void setShuttingDown(boolean isShuttingDown);
	
	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	
	public void setDynamicLogProperties(Properties props);
	
	public void shutdownApplication(String appName);
	
	public void unbindAllHostPorts();
	
	public void suspendAllHostPorts();
	
	/**
	 * Closing a single port takes a flag for the history cache, unlike unbinding or suspending all
	 * ports, which take no arguments.
	 */
	public void closeHostPort(HostPort hostPort, boolean enableHistoryCache);
	
	public boolean isSuspended();
	
	/**
	 * Touch and start each come in overloads with and without an instance name, and each reports
	 * success as a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	
	public boolean touchApplicationInstance(String appName, String instanceName);
	
	public boolean startApplicationInstance(String appName);
	
	public boolean startApplicationInstance(String appName, String instanceName);
	
	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * HTTP streamer adapters are stored and looked up by a string name, and
	 * getHTTPStreamerAdapterIDs returns those names as a typed list.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName);
	
	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter);
	
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public TimedTextProviderConfiguration getTimedTextProviderConfig();
	
	/**
	 * Startup streams are collected one by one with addStartupStream and are started or stopped as
	 * a group; the boolean pair reads and sets a flag for starting them.
	 */
	public List<StartupStream> getStartupStreams();
	
	public void addStartupStream(StartupStream startupStream);
	
	public boolean isStartStarupStreams();
	
	public void setStartStarupStreams(boolean startStarupStreams);
	
	public void startStartupStreams();
	
	public void stopStartupStreams();
	
	/**
	 * Creating an application takes the app, type and instance names, while removal needs only the
	 * app name; both report success as a boolean.
	 */
	public boolean createApplication(String appName, String appTypeName, String instanceName);
	
	public boolean removeApplication(String appName);
	
	/**
	 * Host configuration XML is read back as a string and written from a string, and the write
	 * reports success as a boolean.
	 */
	public String readVHostConfig(String xmlFileName);
	
	public boolean writeVHostConfig(String xmlFileName, String vhostXml);
	
	public DvrRecorderList getDvrRecorderList();
	
	/**
	 * Declared without public, yet like every interface method it is public anyway.
	 */
	DvrStoreList getDvrStoreList();
	
	public int getMediaReaderContentType(String mediaReaderType);

	/**
	 * The method returns void and takes an array, so results come back by writing into the boolean
	 * array the caller supplies.
	 */
	public void getProtocolUsage(boolean[] ipProtocolUsage);
	
}
