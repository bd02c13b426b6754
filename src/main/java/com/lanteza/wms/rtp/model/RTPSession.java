/*
 * Holds the state of one RTSP/RTP client session: its streams, the application instance it joined,
 * authentication handlers, request details for logging, per-session packetizer overrides and
 * redirect settings. Streams are kept both in a map by stream id and in an insertion-ordered list,
 * and several methods treat the last added stream as the current one. setAppInstance registers the
 * session with an instance and arms a one-shot shutdown; shutdown takes that under a lock, then
 * disconnects from the instance's connection counter, removes the session and shuts down each
 * stream. RTSP request events are fanned out to registered listeners over a copy of the listener
 * list. updateLoggingValues pushes session details into the global log-value store, and
 * clearLoggingValues removes a fixed set of entries from it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Codes stored in lastAuthenticateMethod; the field starts at AUTHMETHOD_UNKNOWN until a
	 * caller records which handler was used.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Keyed by stream id, while streamsOrder keeps the same streams in the order they were added
	 * so getRTSPStream() can return the newest; addRTSPStream and removeRTSPStream update both
	 * together.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.toString(-62 - -35, "");
	protected String cookieStr = null;
	protected String ip = JSON.regionMatches("", 1 + 75);
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;

	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * The instance still owed a shutdown: set by setAppInstance and taken back to null by shutdown
	 * under lock, so the teardown runs once per assignment.
	 */
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built with this session as owner; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Two separate baselines let addIOPerformance and addIOPerformance2 each report deltas to
	 * their own accumulator without consuming the other's snapshot.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

    /**
     * Passed to the connection counter on disconnect; the constructor sets its connection type to
     * 1.
     */
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;	
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;

	
	/**
	 * Created lazily by the put methods; a null map means no session-level overrides, so the get
	 * methods fall back to RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * Kept by redirectSession(String) and replaced only by the two-argument form or
	 * setRedirectSessionCode.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.regionMatches("", 85 + 5);
	protected String redirectSessionURL = null;

	/**
	 * Guards only the handoff of appInstanceShutdown between setAppInstance and shutdown.
	 */
	protected Object lock = new Object();
	
	/**
	 * Target of doIdle; while null, doIdle does nothing.
	 */
	protected BaseIoSession ioSession = null;
	
	public RTPSession(String sessionId)
	{
		// Records the creation time in wall-clock milliseconds and sets the connection type before
		// the holder is used.
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
        connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void addRTSPStream(RTPStream rtspStream)
	{
		// Back-links the stream first. A repeated stream id replaces the map entry but appends
		// again to streamsOrder, where the earlier stream stays.
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	public RTPStream removeRTSPStream(String streamId)
	{
		// Returns null for an unknown id and leaves streamsOrder untouched; otherwise the stream
		// leaves both collections.
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
		{
			streamsOrder.remove(rtspStream);
		}
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	public RTPStream getRTSPStream()
	{
		// Returns the most recently added stream, or null when none: after adding A then B it
		// returns B, and after removing B it returns A.
		RTPStream rtspStream = null;
		if (streamsOrder.size() > 0)
		{
			rtspStream = streamsOrder.get(streamsOrder.size() - 1);
		}
		return rtspStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void touch()
	{
		// Forwards the touch to every stream in the map.
		for(RTPStream rtpStream : streams.values())
		{
			rtpStream.touch();
		}
	}
	
	public void shutdown()
	{
		// Uses a fresh RTPRequestStatus for callers that have none.
		shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus rrs)
	{
		boolean isShutdown = false;
		// Only the caller that still sees a non-null appInstanceShutdown goes on, so two
		// concurrent shutdowns cannot both run the teardown.
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				isShutdown = true;
			}
		}
		if (isShutdown)
		{
			// Only a connected session is disconnected from the counter, and the flag is cleared
			// afterwards.
			if (isConnected())
			{
				if (appInstance != null)
				{
					byte [] connKey = disconnectFromInstance(appInstance);
					// The key built during the disconnect is then checked against one rebuilt
					// independently.
					if (connKey != null)
						verifyKey(connKey);
				}
				setConnected(false);
			}
			appInstance.removeRTPSession(this);
			for (RTPStream rtspStream : streams.values())
			{
				// Each stream shuts down inside its own try, so one failing stream is logged and
				// the rest still shut down.
				try
				{
					rtspStream.shutdown(rrs);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 47 + 52) + e.toString());
				}
			}
			// Cleared after the loop rather than inside it, since removing entries while iterating
			// streams.values() would break the iteration.
			streams.clear();
			streamsOrder.clear();
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	// Builds the disconnect key from the module key and server info, then disconnects from the counter
	private final byte [] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte [] connKey = null;
		// Copies the shared ModuleConnect.lc so the XOR below does not change the original array.
		connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
		byte [] ver = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1073 / 173))).toByteArray();
		for(int i = 0; i < connKey.length; i++)
		{
			// Each byte is XORed with a byte of ver chosen by (i + 11) modulo its length; with a
			// 4-byte ver, i = 0 uses ver[3] and i = 1 uses ver[0].
			connKey[i] ^= ver[(i + 11) % ver.length];
		}
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		// The vhost's application write lock is held across the counter call, and the finally
		// block releases it even when the disconnect throws.
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), connKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.toString(17 * 55, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		// The key is returned even if the disconnect failed, so the caller still checks it.
		return connKey;
	}

	// Exits the process when the returned key does not match the expected one
	private final void verifyKey(byte [] connKey)
	{
		// Rebuilds the expected bytes from ModuleConnect.lc, XORing each with a byte of major at
		// (i + 11) and of minor at (i + 8) modulo their lengths; with a 3-byte major and 5-byte
		// minor, i = 0 uses x[2] and y[3]. The comparison stops at the first mismatch, which logs
		// both bytes and ends the JVM with status 1.
		byte [] verifyKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);
		BigInteger major = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(87 + 59, ""));
		BigInteger minor = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(91 + 118, ""));
		byte [] x = major.toByteArray();
		byte [] y = minor.toByteArray();
		for(int i=0; i< ModuleConnect.lc.length;i++)
		{
			verifyKey[i] = (byte) (verifyKey[i] ^ x[(i+11) % x.length]);
			verifyKey[i] = (byte) (verifyKey[i] ^ y[(i+8) % y.length]);
			if (connKey[i] != verifyKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 18 - -53) + connKey[i] + "" + verifyKey[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		// Registers the session with the new instance before storing it; passing null skips
		// registration and the idle frequency, and clears both instance fields so a later shutdown
		// does nothing. The session is not removed from any previous instance here.
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized (lock)
		{
			// Setting this under the lock re-arms shutdown for the new instance.
			this.appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
		{
			setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR; with two booleans the result is the same as ||.
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// Works only when the newest stream has a media stream; otherwise the baseline is not
		// advanced, so the next counted call covers the skipped interval too.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			// Clones the live counter, passes the clone and the previous baseline to addDifference
			// on the accumulator, then keeps the clone as the new baseline.
			IOPerformanceCounter totalIOPerformanceCurrent = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(totalIOPerformanceCurrent, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformanceCurrent;
		}
	}
	
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		// Same as addIOPerformance but against the second baseline, so the two accumulators
		// advance independently.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformanceCurrent = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(totalIOPerformanceCurrent, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformanceCurrent;
		}
	}
	
    public ConnectionHolder getConnectionHolder()
    {
        return connectionHolder;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public void setConnected(boolean isConnected)
    {
        this.isConnected = isConnected;
    }
 
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingValues()
	{
		// Parses the session id as a decimal int, so "12345" is logged as 12345 and a non-numeric
		// id throws NumberFormatException.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(0x37c / 0x99, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 41 - 29), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(-28 - 13, ""), "");

		// Needs appInstance, its application and the vhost to be set, since their names are read
		// without null checks.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 27 + 25), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(14 - -2, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 43 * 35), getVHost().getName());
		String rtspUri = getUri();
		String qs = getQueryStr();
		// Only a non-empty query string is appended to the logged URI.
		if (qs != null && qs.length() > 0)
			rtspUri = rtspUri + "" + qs;
		String rtspReferrer = getReferrer();
		// A missing referrer becomes an empty string.
		if (rtspReferrer == null)
			rtspReferrer = "";
		rtspReferrer.replace("", Base64.toString(86 + 110, ""));

		String rtspReqUriPrefix = "";
		// A prefix built from serverIp and serverPort is added only when the URI is non-null and
		// its lowercase form lacks the looked-up substring; otherwise the prefix stays empty.
		if (rtspUri != null && rtspUri.toLowerCase().indexOf(JSON.regionMatches("", 51 + 23)) < 0)
		{
			rtspReqUriPrefix = Base64.toString(0x1b4 / 0x7d, "") + serverIp + "" + serverPort;
			if (!rtspUri.startsWith(""))
				rtspReqUriPrefix = "" + rtspReqUriPrefix;
		}

		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 45 + 45), rtspReqUriPrefix + rtspUri);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 0x362 / 0xa4), rtspReqUriPrefix + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(35 * 5, ""), rtspReqUriPrefix + rtspUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(8 + 89, ""), rtspReqUriPrefix + uri);

		// A present stream name is stored and an absent one is removed, so no earlier value stays
		// in the global store.
		if (streamName != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 16 - 58), streamName);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(0x2de / 0xbb, ""));
		}

		// The same put-or-remove rule applies to the three query-string entries.
		if (qs != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(120 + 32, ""), qs);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 21 * 49), qs);
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(366 / 70, ""), qs);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 7 * 21));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -15 - -6));
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(192 / 35, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 59 - 17), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47 * 47), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 44 + 86), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 36 - 1), (int)serverPort);

		// Byte totals stay 0 when there is no stream, even if the session counter holds traffic.
		long totalBytesOut = 0;
		long totalBytesIn = 0;
		
		if (rtspStream != null)
		{
			totalBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47 * 9), new Long(totalBytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(7 * 13, ""), new Long(totalBytesIn));
		// The elapsed value is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(105 + 22, ""), new Double(elapsedTime.getTime() / 1000.0));

		if (rtspStream != null)
		{
			// File details are logged only when the newest stream has a media reader; its duration
			// is divided by 1000.0 in the same way as the elapsed time.
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				String vodFilePath = mediaReader.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -64 - 36), vodFilePath);
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 23 * 13), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(13 * 3, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1338 / 246), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 23 * 59), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}

	public void clearLoggingValues()
	{
		// Removes a fixed list of entries from the global log-value store; each key comes from the
		// same helper calls used in updateLoggingValues.
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 31 * 21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(52 - 42, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(598 / 105, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(44 + 109, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 476 / 97));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 416 / 96));

		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 25 * 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 735 / 176));

		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(118 - 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 371 / 55));

		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 52 + 31));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 111 - 97));

		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 11 * 29));

		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(913 / 144, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-58 - -49, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 723 / 231));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -40 - 48));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(4 - -23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(34 + 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 119 + 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(1604 / 252, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 55 - -41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 36 + 102));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(57 + 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(44 + 5, ""));
	}

	public void addActionListener(IRTSPActionNotify actionListener)
	{
		// The listener list is guarded by synchronizing on the list itself, which
		// snapshotActionListeners also does.
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	private final List<IRTSPActionNotify> snapshotActionListeners()
	{
		// Copies the listeners under the lock and returns null when there are none, so callers
		// skip dispatch without allocating.
		List<IRTSPActionNotify> actionListeners = null;
		synchronized(this.actionListeners)
		{
			if (this.actionListeners.size() > 0)
			{
				// Callbacks then run over the copy outside the lock, so a listener may add or
				// remove listeners during a callback; such changes take effect from the next
				// event.
				actionListeners = new ArrayList<IRTSPActionNotify>();
				actionListeners.addAll(this.actionListeners);
			}
		}
		return actionListeners;
	}
	
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// Each on* method dispatches to the listeners in registration order; an exception from a
		// listener propagates and skips the remaining listeners.
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onDescribe(this, req, res);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onAnnounce(this, req, res);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onGetParameter(this, req, res);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onSetParameter(this, req, res);
			}
		}
	}

	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onOptions(this, req, res);
			}
		}
	}

	public void onPause(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onPause(this, req, res);
			}
		}
	}

	/**
	 * Like the other on* methods, PLAY events reach only the listeners registered when the
	 * snapshot was taken.
	 */
	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onPlay(this, req, res);
			}
		}
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onRecord(this, req, res);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onRedirect(this, req, res);
			}
		}
	}

	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onSetup(this, req, res);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// TEARDOWN listeners are notified but nothing else is torn down here; shutdown handles
		// that.
		List<IRTSPActionNotify> actionListeners = snapshotActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onTeardown(this, req, res);
			}
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerCounter)
	{
		this.ioPerformanceCounter = ioPerCounter;
	}
	
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int payloadType)
	{
		// Looks in the session's audio overrides by payload type first and falls back to the
		// RTPContext; after putAudioPacketizerItem(96, name), type 96 resolves here while 97 comes
		// from the context.
		RTPPacketizerItem rtpPacketizerItem = null;

		if (rtpPacketizerItem == null && audioPacketizers != null)
			rtpPacketizerItem = audioPacketizers.get(new Integer(payloadType));
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getAudioPacketizerItem(appInstance, payloadType);
		
		return rtpPacketizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int payloadType)
	{
		// Same session-first lookup as the audio variant, using the video overrides.
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null && videoPacketizers != null)
			rtpPacketizerItem = videoPacketizers.get(new Integer(payloadType));
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getVideoPacketizerItem(appInstance, payloadType);
		
		return rtpPacketizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int payloadType)
	{
		// Same session-first lookup, using the stream overrides.
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null && streamPacketizers != null)
			rtpPacketizerItem = streamPacketizers.get(new Integer(payloadType));
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getStreamPacketizerItem(appInstance, payloadType);
		
		return rtpPacketizerItem;
	}

	public void putAudioPacketizerItem(int payloadType, String name)
	{
		// Creates the map on first use; a repeated payload type replaces the earlier item. Each
		// kind passes its own fixed first argument to RTPPacketizerItem.
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(8, payloadType, name));
	}

	public void putVideoPacketizerItem(int payloadType, String name)
	{
		// Lazily created like the audio map; the same payload type replaces the earlier entry.
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(9, payloadType, name));
	}

	public void putStreamPacketizerItem(int payloadType, String name)
	{
		// Lazily created like the audio map; the same payload type replaces the earlier entry.
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(0, payloadType, name));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		// Both running-time getters read the same timer, which starts when the session object is
		// built.
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL)
	{
		// Keeps the current redirect code, 302 unless changed.
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public void doIdle()
	{
		if (ioSession != null)
		{
			// Raises the both-idle count on the MINA session and fires sessionIdle through its
			// filter chain, so filters and the handler see an idle event; nothing happens when no
			// ioSession is set.
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
