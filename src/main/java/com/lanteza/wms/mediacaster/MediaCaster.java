/*
 * Abstract base that holds the state shared by media casters: the application instance, source
 * stream, definitions, merged properties, connection and timeout timestamps, and a list of MINA
 * sessions. The session list is guarded by lock, and the most recently added session counts as the
 * current one. init must run before most other calls, because it stores the definition and
 * application instance that later methods read, builds the context string and fills properties.
 * Stream start and stop are reported to the application instance only when the running flag
 * actually changes, and validation and reset are delegated to the application's validator handler.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 *	Abstract base class for media casters
 */
public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one switch covers every caster; when true, adding, removing and checking sessions
	 * logs the session list.
	 */
	public static boolean debugLog = false;

	/** handle to the application instance */
	protected IApplicationInstance appInstance = null;

	/** media caster ID */
	protected String mediaCasterId = JSON.regionMatches("", 1187 / 176);
	
	/** handle to the stream object */
	protected IMediaStream stream = null;

	/** stream extension */
	protected String streamExt = Base64.toString(606 / 87, "");

	/** handle to repeater definition */
	protected MediaCasterItem mediaCasterDef = null;

	/** handle to repeater stream definition */
	protected MediaCasterStreamItem mediaCasterStreamItem = null;

	/** properties */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Millisecond-style timestamps where -1 means the event has not happened yet;
	 * getReconnectDelay treats a negative connectLastAttempt as no attempt so far.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	/**
	 * Stream timeout bookkeeping; resetStreamTimeout returns streamMissingTime and streamLastSeq
	 * to -1.
	 */
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	/** flag to keep track of whether or not the stream is running */
	protected boolean streamIsRunning = false;
	/**
	 * Guards only the compare-and-set of streamIsRunning inside setStreamRunning.
	 */
	protected Object streamIsRunningLock = new Object();

	/**
	 * Kept in order of addition, so the last element is the current session; read and changed only
	 * while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	/**
	 * Protects sessions and the paired reset in resetStreamTimeout.
	 */
	protected Object lock = new Object();

	/**
	 * Reconnect wait in milliseconds; the default of 3000 stays unless init finds the matching
	 * property.
	 */
	protected int reconnectWaitTime = 3000;

	protected int mediaCasterType = 0;

	protected String contextStr = Base64.toString(45 * 7, "");
	
	public MediaCaster()
	{
		super();
	}
	
	/**
	 * Clears both values together under lock, so no other locked section sees one cleared and the
	 * other not.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Lists each session's index and hashCode; holding lock keeps the list from changing mid-loop,
	 * and the reentrant monitor lets callers that already hold lock call it.
	 */
	public String getSessionListDebug()
	{
		String sStr = "";
		int si = 0;
		synchronized(lock)
		{
			for(IoSession s : sessions)
				sStr += "" + (si++) + Base64.toString(44 - -42, "") + s.hashCode() + " ";
		}
		return sStr + "";
	}
	
	/**
	 * Compares by identity against the last-added session and returns false on an empty list; with
	 * sessions [a, b], b is current and a is not.
	 */
	public boolean isCurrentSession(IoSession s)
	{
		boolean bRet = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				bRet = sessions.get(sessions.size()-1)==s;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.toString(62 - -36, "") + s.hashCode() + "" + getSessionListDebug());
			}
		}
		return bRet;
	}

	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				session = sessions.get(sessions.size()-1); 
		}
		return session;
	}
	
	/**
	 * Duplicates are not filtered, so adding the same session twice stores it twice.
	 */
	public void addSession(IoSession s)
	{
		synchronized(lock)
		{
			sessions.add(s);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 109 + 95) + s.hashCode() + "" + getSessionListDebug());
		}
	}
	
	/**
	 * List.remove drops only the first occurrence; if the current (last) session is removed, the
	 * one added before it becomes current.
	 */
	public void removeSession(IoSession s)
	{
		synchronized(lock)
		{
			sessions.remove(s);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 53 * 15) + s.hashCode() + "" + getSessionListDebug());
		}
	}

	/**
	 * mediaCasterDef and appInstance must be non-null here, since their properties are read right
	 * away.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItemParam, MediaCasterItem mediaCasterDefParam, IApplicationInstance appInstanceParam, String mediaCasterIdParam, String streamExtParam)
	{
		mediaCasterStreamItem = mediaCasterStreamItemParam;
		mediaCasterDef = mediaCasterDefParam;
		mediaCasterId = mediaCasterIdParam;
		appInstance = appInstanceParam;		
		streamExt = streamExtParam;
		
		// Must follow the assignments above, because initContextString reads appInstance and
		// mediaCasterId.
		contextStr = initContextString();
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
	
		// Falls back to the current reconnectWaitTime (3000 unless changed) when the property is
		// absent.
		reconnectWaitTime = properties.getPropertyInt(JSON.regionMatches("", 24 - 33), reconnectWaitTime);
	}

	/**
	 * Concatenates the application context and the caster ID, skipping whichever is null; any
	 * exception yields a fixed fallback string instead.
	 */
	protected String initContextString() {
		String connContextStr = "";
		try
		{
			StringBuilder sb = new StringBuilder();
			
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			
			if (mediaCasterId != null)
				sb.append(""+ mediaCasterId);
			
			connContextStr = sb.toString();
		}
		catch(Exception e)
		{
			connContextStr = JSON.regionMatches("", 13 + 54);
		}
		return connContextStr;
	}

	@Override
	public String getContextStr() {
		// Returns a fixed fallback rather than null.
		if (contextStr == null)
		{
			return Base64.toString(804 / 237, "");
		}
		return contextStr;
	}
	
	/**
	 * Notifies only on a real transition, so calling it twice with true notifies once; the
	 * notification runs outside the lock and needs appInstance to be an ApplicationInstance.
	 */
	protected void setStreamRunning(boolean start)
	{
		boolean doNotify = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != start)
			{
				streamIsRunning = start;
				doNotify = true;
			}
		}
		
		if (doNotify && appInstance != null)
		{
			if (start)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * appInstance must be set and be an ApplicationInstance before this is called, because the
	 * notification goes through that cast.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		// notify the application instance of the source stream
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCaster#getIdleTimeout()
	 */
	@Override
	public int getIdleTimeout()
	{
		// Depends on mediaCasterDef, so it is only usable after init.
		return mediaCasterDef.getConnectionTimeout();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCaster#getMediaCasterStreamItem()
	 */
	@Override
	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return this.mediaCasterStreamItem;
	}

	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.regionMatches("", 422 / 85));
	}
	
	/**
	 * Base behaviour reports no watchdog work; subclasses override it.
	 */
	public boolean doWatchdog() {
		return false;
	}

	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	/**
	 * True once at least one session is held.
	 */
	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size() > 0;
		}
	}
	
	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	
	/**
	 * Gives the remaining wait before another connect: with reconnectWaitTime 3000, last attempt
	 * at 1000 and now 2200, it returns 3000 - 1200 = 1800. It returns 0 when no attempt is
	 * recorded, when now is not after the attempt, or when the wait has passed.
	 */
	protected int getReconnectDelay(long now)
	{
		int reconnectDelayMs = 0;
		if (connectLastAttempt >= 0)
		{
			long timeSinceReconnect = now - connectLastAttempt;
			if (timeSinceReconnect > 0 && timeSinceReconnect < reconnectWaitTime)
				reconnectDelayMs = (int) (reconnectWaitTime - timeSinceReconnect);
		}
		
		return reconnectDelayMs;
	}

	public int getMediaCasterType() {
		return this.mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Use the user-supplied callback to determine whether to validate or reject the media caster object
	 */
	protected boolean validateMediaCaster()
	{
		// Accepts by default when there is no application instance or no validator handler.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster handler = appInstance.getMediaCasterValidator();
			if (handler != null)
				ret = handler.onValidateMediaCaster(appInstance, this);
		}
		return ret;
	}

	/**
	 * Use the user-supplied callback to reset the media caster object
	 */
	protected boolean resetMediaCaster()
	{
		// Like validateMediaCaster, reports success when no handler is available.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster handler = appInstance.getMediaCasterValidator();
			if (handler != null)
				ret = handler.onResetMediaCaster(appInstance, this);
		}
		return ret;
	}
}
