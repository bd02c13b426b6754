/*
 * Abstract base for an HTTP streaming session: it holds the client request data, the timeout
 * bookkeeping, the play-logging state, the stream domain strings, per-stream file info and the
 * redirect settings. extractHTTPRequestInfo fills the request fields from an incoming request.
 * updateLoggingValues copies those fields into logger values, and clearLoggingValues removes them
 * again, so the two are always called as a pair around a log call. Most mutable flags and maps are
 * guarded by the shared lock object, while streamNamePartMap and streamDomainStrSet synchronize on
 * themselves. At the end of a session, shutdown releases repeater locks, logs the stop and closes
 * and unregisters the stream. shutdownLocked marks the session inactive and detaches it from its
 * adapter and application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * One FastDateFormat instance is shared for the life of the session; it formats in GMT with
	 * the default locale and is read only by getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.toString(23*13,""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Private and guarded by lock; only subclasses can change it, through the protected
	 * setValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Used only when timeoutSession is true, and compared with differences between the dt values
	 * passed to touch and isTimeout, so it must use the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has never been called; isTimeout then measures idle time from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, so a session that never receives a request still has a
	 * starting point for its timeout.
	 */
	protected long firstCheck = -1;	
	/**
	 * Monitor guarding the flags, stream, appInstance, userHTTPHeaders and fileInfoMap; the
	 * stream-name-part map and the domain set use their own monitors instead.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Two separate baselines let addIOPerformance and addIOPerformance2 each report deltas to
	 * their own consumer without resetting the other's baseline.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Keyed by request stream name and synchronized on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Headers set by setUserHTTPHeader and copied into responses by addUserHTTPHeaders; guarded by
	 * lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo and read without any lock, so it is expected to be set
	 * before other threads read it.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	/**
	 * Records the repeater locks taken through lockRepeaterStreams so that shutdown can release
	 * them for the same application instance.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Holds fully formed domain strings; guarded by its own monitor.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Per-request-stream file details, looked up by updateLoggingValues using streamName; guarded
	 * by lock.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Response code sent by doSessionRedirect unless a caller replaces it with the two-argument
	 * redirectSession or setRedirectSessionCode.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	/**
	 * Starts true, so exactly one call to getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	/**
	 * Format and return the stream domain string for a stream name
	 * 
	 * @param appInstance Application instance this stream will be played from
	 * @param streamName Name of the stream
	 * @return formatted stream domain string
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the application context string and the stream name.
		// addStreamDomainStrs builds its entries here, so strings checked with
		// isValidStreamDomainStr must be built the same way. appInstance must not be null.
		return appInstance.getVHost().getName()+"" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Lock the specified repeater (MediaCaster) streams for this session's application instance.
	 * 
	 * @param streamNames list of stream names to lock
	 * @param streamName name of the stream to lock
	 * @param ownerId owner ID
	 * @param lockKey lock key
	 */
	public void lockRepeaterStreams(List<String> streamNames, String streamName, String ownerId, String lockKey)
	{
		// Passes this session's appInstance along with the arguments; the matching release happens
		// in shutdown through unlockRepeaterStreams.
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, streamName, ownerId, lockKey);
	}

	/**
	 * Remove the stream locks previously set for this session.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records dt as the time of the latest request, which restarts the idle clock that isTimeout
	 * measures against.
	 */
	public void touch(long dt)
	{
		synchronized(this.lock)
		{
			this.lastRequest = dt;
		}
	}
	
	public long getLastRequest()
	{
		return this.lastRequest;
	}

	/**
	 * Example with sessionTimeout 20000 and lastRequest 1000: dt 21500 gives 20500 and times out,
	 * while dt 21000 gives exactly 20000 and does not, because the test is strictly greater. If
	 * the session was never touched and the first check was at 5000, it times out from dt 25001.
	 * When timeoutSession is false the result is always false, but the first call still records
	 * firstCheck.
	 */
	public boolean isTimeout(long dt)
	{
		boolean ret = false;

		synchronized(this.lock)
		{
			if (firstCheck == -1)
				firstCheck = dt;
			
			if (this.timeoutSession)
			{
				if (this.lastRequest >= 0)
				{
					if ((dt - this.lastRequest) > this.sessionTimeout)
						ret = true;
				}
				else
				{
					if ((dt - firstCheck) > this.sessionTimeout)
						ret = true;
				}
			}
		}

		return ret;
	}

	public void setActive(boolean isActive)
	{
		synchronized(this.lock)
		{
			this.isActive = isActive;
		}
	}
	
	public boolean isActive()
	{
		boolean ret = false;
		synchronized(this.lock)
		{
			ret = this.isActive;
		}
		return ret;
	}
	
	/**
	 * Only VHostWorkerThread threads receive the application instance; on any other thread this
	 * does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInst)
	{
		Thread wrkThread =  Thread.currentThread();
		if (wrkThread instanceof VHostWorkerThread)
			((VHostWorkerThread)wrkThread).setAppInstance(appInst);
	}
	
	/**
	 * The lock is held only to read appInstance; the adapter and application calls below run
	 * without it. The session is marked inactive before the adapter is told, so isActive already
	 * reports false during adapter shutdown. Each step has its own catch, so a failing adapter
	 * still lets removal from the application instance run. The adapter may receive a null
	 * application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInst = null;
		
		synchronized(this.lock)
		{
			appInst = this.appInstance;
		}

		if (appInst != null)
		{
			setThreadContext(appInst);
		}
		
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInst, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.toString(55*63,""));
		}
		
		if (appInst != null)
		{
			try
			{
				appInst.removeHTTPStreamerSession(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",268/43));
			}
		}
	}
	
	/**
	 * Order matters here. Repeater locks are released first. The stop is logged while the stream
	 * is still attached. The field is cleared under lock, so getStream returns null from then on.
	 * Only then is the captured stream closed, removed from the application's stream map and
	 * detached from this session. Each stage catches its own exceptions, so a failure in one does
	 * not skip the rest.
	 */
	public void shutdown()
	{
		IMediaStream inputStream = null;
		IApplicationInstance appInst = null;
		MediaStreamMap streamMgr = null;

		synchronized(this.lock)
		{
			inputStream = this.stream;
			appInst = this.appInstance;
		}

		if (appInst != null)
		{
			streamMgr = appInst.getStreams();
			setThreadContext(appInst);
		}
		
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",643/152));
		}
		
		try
		{
			// Logs only if a play was logged for this session, so a session that never started
			// playing produces no stop entry.
			if (inputStream != null && this.isPlayLogged())
			{
				// The log values are set just for this info call and cleared right after.
				// updateLoggingValues throws if sessionId is not an integer or if appInstance or
				// vhost is null, and the catch below absorbs that.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(
						null,
						inputStream, 
						JSON.regionMatches("",426/127),
						"",
						200,	
						inputStream.getName()	
				);
				clearLoggingValues();
				// Resetting the flag means a later shutdown call cannot log the stop a second
				// time.
				this.setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",1153/215));
		}
		
		synchronized(this.lock)
		{
			this.stream = null;
		}
		
		// close the stream
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.toString(9, ""));
			}
			
		}
		
		// remove the stream from the streams object
		if (inputStream != null)
		{
			if (streamMgr != null)
			{
				try
				{
					// The log values are set again around removeStream, so any logging done inside
					// the removal carries this session's details.
					updateLoggingValues();
					streamMgr.removeStream(inputStream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",35*51));
				}
			}
			// Runs even when there is no stream map, so the stream never keeps a reference back to
			// this session.
			inputStream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return this.timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return this.sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return this.validated;
		}
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Test-and-set under lock: it returns the previous value and leaves the flag true. Only the
	 * first caller gets false, so only that caller logs the play start.
	 */
	public boolean checkAndSetPlayLogged()
	{
		
		boolean ret = false;
		@SuppressWarnings("unused")
		int x = 0;
		synchronized(lock)
		{
			ret = this.isPlayLogged;
			if(!ret)
				this.isPlayLogged = !this.isPlayLogged;
		}
		
		return ret;
	}
	
	public boolean isPlayLogged()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.isPlayLogged;
		}
		return ret;
	}
	
	public void setPlayLogged(boolean play)
	{
		synchronized(lock)
		{
			this.isPlayLogged= play;
		}
	}
	
	/**
	 * Clones the stream's current counter, then passes the clone and the previous baseline to
	 * perf.addDifference. The clone becomes the new baseline, so each call reports against the
	 * counter state at the previous call. Cloning keeps the stored baseline from changing as the
	 * stream keeps counting. If there is no stream, it does nothing.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(ioPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerf;
		}
	}

	/**
	 * Same delta scheme as addIOPerformance, but it uses its own baseline so the two consumers
	 * stay independent.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(ioPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerf;
		}
	}

	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public int getSessionType()
	{
		return this.sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return this.liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Requires a numeric sessionId, because Integer.parseInt throws otherwise, and a non-null
	 * appInstance and vhost. url1 appends the query only when it is non-empty. The three
	 * query-related values are removed when there is no query, so values from an earlier call do
	 * not stay in place. File values are set only when putFileInfo stored an entry for streamName;
	 * otherwise they are left unchanged.
	 */
	public void updateLoggingValues()
	{
    	WMSLoggerFactory.putGlobalLogValue(Base64.toString(340/81,""), new Integer(Integer.parseInt(this.getSessionId())));
    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",729/151), this.getIpAddress());
    	WMSLoggerFactory.putGlobalLogValue(Base64.toString(93-79,""), "");
    	WMSLoggerFactory.putGlobalLogValue(Base64.toString(41-1,""), appInstance.getApplication().getName());
    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",751/129), appInstance.getName());
    	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",57*31), this.getVHost().getName());
    	
    	String url1 = this.getUri();
		String queryStr = this.getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			url1 += ""+queryStr;

		String referrer = this.getReferrer();
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", Base64.toString(23*53,""));
		
		String prefix1 = JSON.regionMatches("",34+86)+this.serverIp+""+this.serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",7-(-9)), prefix1 + url1);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",202/58), prefix1 + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",795/216), prefix1 + url1);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",-22-(-19)), prefix1 + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(1016/150,""), streamName);
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(241/47,""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",57-24), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",38-(-31)), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",-4 - -62));
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-50 - -27,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",680/149));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(-56 - -50,""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(413/63,""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",389/85), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",-35 - 60), serverPort);
		
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(56-55,""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",484/130), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(10-5,""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(952/158,""), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",102+7), new Long(this.ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(63-(-21),""), new Long(this.ioPerformanceCounter.getMessagesInBytes()));
		// Divides the elapsed timer value by 1000.0, so a raw value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",52+4), new Double((double)this.elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",41-(-12)), new Long(this.streamPosition));
	}
	
	
	/**
	 * Removes the values set by updateLoggingValues, so they do not stay attached to later,
	 * unrelated log calls on the same logger.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(9*39,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(31*29,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",69+107));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(41*49,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",123-109));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",36-(-48)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(41*29,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(51-(-51),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(72+1,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(54-(-37),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(22+114,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",19*7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-9-45,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(17-(-29),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(375/67,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",66+126));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(124-20,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",-58-(-12)));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",23*43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(537/169,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(48+6,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",34+100));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(38-25,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(1093/209,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",35+40));
		
	}

	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	public String getServerIp()
	{
		return this.serverIp;
	}
	
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return this.serverPort;
	}
	
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	public String getUserAgent()
	{
		return this.userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getUri()
	{
		return this.uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return this.referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * acceptSession and the other flags from here to the setter are written without the lock,
	 * unlike timeoutSession and validated.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}
	
	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}
	
	public void setAcceptSession(boolean val)
	{
		this.acceptSession = val;
	}

	public String getCookieStr()
	{
		return this.cookieStr;
	}
	
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * The port starts as the request's server port. If the host header has the separator, the text
	 * after it is parsed as the port and the host is cut at the separator. A parse failure is
	 * ignored, so the request port stays but the host is still cut. The URI header is URL-decoded
	 * before it is split. It is split into URI and query only when the separator index is above 0;
	 * otherwise the query stays null.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		this.setReferrer(httpRequest.getHeader(JSON.regionMatches("",41*63)));
		
		String hostStr = httpRequest.getHeader(JSON.regionMatches("",61*53));
		int serverPort = httpRequest.getServerPort(); 
		if (hostStr != null)
		{
			int c = hostStr.indexOf("");
			String serverPortStr = null;
			if (c >= 0)
			{
				try
				{
					serverPortStr = hostStr.substring(c+1);
					serverPort = Integer.parseInt(serverPortStr);
				}
				catch(Exception e)
				{
				}
				
				hostStr = hostStr.substring(0, c);
			}
		}
		
		this.setServerIp(hostStr);
		this.setServerPort(serverPort);
		
		String uriStr = httpRequest.getHeader(Base64.toString(457/85,""));
		String queryStr = null;
		if (uriStr != null)
		{
			uriStr = HTTPStreamerUtils.urlDecode(uriStr);
			int c =uriStr.indexOf("");
			if (c > 0)
			{
				queryStr = uriStr.substring(c+1);
				uriStr = uriStr.substring(0, c);
			}
		}
		this.setUri(uriStr);
		this.setQueryStr(queryStr);
		
		this.setUserAgent(httpRequest.getHeader(JSON.regionMatches("",54+20)));
		
		this.setCookieStr(httpRequest.getHeader(Base64.toString(758/215,""))); 
		
		this.setIpAddress(httpRequest.getRemoteAddr());
		
		// putAll merges into the existing map, so a second call overwrites matching names but
		// keeps headers that only the earlier request had.
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}
	
	/**
	 * Iterates under lock, so a concurrent setUserHTTPHeader cannot change the map during the loop
	 * and raise ConcurrentModificationException.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> iter = userHTTPHeaders.keySet().iterator();
				while(iter.hasNext())
				{
					String key = iter.next();
					String val = userHTTPHeaders.get(key);
					httpResp.setHeader(key, val);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(headerName, headerValue);
		}
	}
	
	/**
	 * Returns a copy made under lock, so callers can iterate it without holding the session lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.putAll(userHTTPHeaders);
			return headerMap;
		}
	}
	
	/**
	 * Returns a copy, so changes by the caller do not reach the stored headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(httpHeaders);
		return headerMap;
	}
	
	public String getHTTPHeader(String headerName)
	{
		return httpHeaders.get(headerName);
	}
	
	/**
	 * Unlike getHTTPHeader, this lowercases the name before the lookup. A missing header, a
	 * non-numeric value such as "abc" or a null name all end up as 0, so a header whose real value
	 * is 0 looks the same as a missing one.
	 */
	public int getHTTPIntHeader(String headerName)
	{
		int ret = 0;
		try
		{
			String valueStr = httpHeaders.get(headerName.toLowerCase());
			if (valueStr == null)
				ret = 0;
			else
				ret = Integer.parseInt(valueStr);
		}
		catch(Exception e)
		{
			ret = 0;
		}
		return ret;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		return names;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String requestStreamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		synchronized(streamNamePartMap)
		{
			streamNameParts = streamNamePartMap.get(requestStreamName);
		}
		return streamNameParts;
	}

	public boolean containsStreamNameParts(String requestStreamName)
	{
		boolean ret = false;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.containsKey(requestStreamName);
		}
		return ret;
	}
	
	public void putStreamNameParts(String requestStreamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(requestStreamName, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return this.streamPosition;
	}
	
	public void setStreamPosition(long pos)
	{
		this.streamPosition = pos;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}
	
	public HTTPStreamerFileInfo getFileInfo(String requestStreamName)
	{
		HTTPStreamerFileInfo ret = null;
		synchronized(lock)
		{
			ret = fileInfoMap.get(requestStreamName);
		}
		return ret;
	}
	
	public void putFileInfo(String requestStreamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			this.fileInfoMap.put(requestStreamName, fileInfo);
		}
	}

	public boolean isFileInfo(String requestStreamName)
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.fileInfoMap.containsKey(requestStreamName);
		}
		return ret;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Same check as containsStreamDomainStr; both compare against fully formed domain strings.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean ret = false;
		synchronized(streamDomainStrSet)
		{
			ret = this.streamDomainStrSet.contains(streamDomainStr);
		}
		return ret;
	}

	/**
	 * Copies the set under its monitor and joins the copy outside it, so the lock is not held
	 * while the string is built. The order follows HashSet iteration, not insertion.
	 */
	public String validStreamDomainToString()
	{
		String streamDomainStr = "";
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		for(String item : streamDomainStrList)
		{
			if (streamDomainStr.length() > 0)
				streamDomainStr += "";
			streamDomainStr += item;
		}
		return streamDomainStr;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean ret = false;
		synchronized(streamDomainStrSet)
		{
			ret = this.streamDomainStrSet.contains(streamDomainStr);
		}
		return ret;
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			this.streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}

	/**
	 * Each plain stream name is turned into a domain string with this session's appInstance, which
	 * must already be set. addStreamDomainStr, by contrast, stores its argument as given.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName :  streamDomainStrs)
			{
				String streamDomainStr = getStreamDomainStr(this.appInstance, streamName);
				this.streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			this.streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}

	public String getTimeRunning()
	{
		return this.elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return this.elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getUserQueryStr()
	{
		return this.userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return this.playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isRedirectSession()
	{
		return this.redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return this.redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return this.redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Leaves redirectSessionCode as it is, so the default 302 applies unless it was changed
	 * earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with the session's GMT formatter and adds a fixed suffix;
	 * doSessionRedirect uses it for a response header.
	 */
	public String getHTTPDate()
	{
		return this.fastDateFormat.format(new Date())+JSON.regionMatches("",53*5);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return this.redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return this.redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * The optional URL and content-type headers are set first, then the user headers, the date
	 * header and the response code, and the body is written last. Any exception is logged with its
	 * text and not rethrown, so the caller cannot tell whether the redirect was fully written.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String redirectSessionURL = getRedirectSessionURL();
			if (redirectSessionURL != null)
				httpResp.setHeader(JSON.regionMatches("",9*59), redirectSessionURL);
			
			String redirectSessionContentType = getRedirectSessionContentType();
			if (redirectSessionContentType != null)
				httpResp.setHeader(JSON.regionMatches("",84+38), redirectSessionContentType);
			
			addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(Base64.toString(70-30,""), getHTTPDate());
			httpResp.setResponseCode(getRedirectSessionCode());
			if (this.redirectSessionBody != null)
				httpResp.getOutputStream().write(this.redirectSessionBody);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("",44-37)+e.toString());
        }

	}
	
	public boolean isHTTPOrigin()
	{
		return this.isHTTPOrigin;
	}
	
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
	
	/**
	 * Atomic getAndSet, so only the first call returns true even when several threads race; every
	 * later call returns false.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return this.notifyCreate.getAndSet(false);
	}
	
}
