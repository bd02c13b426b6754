/*
 * Provides the shared steps that concrete HTTP streaming adapters use while serving a request, and
 * holds each adapter's configuration: request filters, live and DVR packetizer and repeater names,
 * session timeouts and stream type names. A typical request path gets the application context with
 * getHTTPStreamerAppContext, resolves the stream name with resolveStreamName, then finds or
 * creates a session with getOrCreateSession. markSessionValid then validates and accepts the
 * connection with the instance's connection counter, creates a clientless stream and initialises
 * it. init must run after setHTTPStreamerItem and setVHost, because it reads both.
 * Connection-counter calls hold the vhost application write lock, and session lookup and promotion
 * synchronize on the lock of the vhost's shared sessions object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The class is abstract, so only subclasses are created. The fields are protected, so those
 * subclasses read this shared configuration directly.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Key used by most log calls here. A few methods pass HTTPStreamerAdapterBase.class directly,
	 * which names the same class.
	 */
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this instance instead of replacing it, so the reference that
	 * getProperties hands out never changes.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * init fills this from the streamer item. canHandle tests the filters in list order and
	 * accepts on the first match, so an empty list rejects every filename.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * These fixed names drive the DVR path. isDvr and isRepeater look for them on the app
	 * instance, and markSessionValid puts them on DVR sessions and streams in place of the live
	 * pair.
	 */
	protected String dvrPacketizer = Base64.toString(80 + 16, "");
	protected String dvrRepeater = JSON.regionMatches("", 620 / 157);
	/**
	 * A session starts with newSessionTimeout in getOrCreateSession and is moved to
	 * validSessionTimeout once markSessionValid accepts it. init can override both values from
	 * properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formats in the GMT zone from SystemUtils for getHTTPDate. FastDateFormat is thread-safe, so
	 * one instance serves every call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 62 - -4), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol runs. getOrCreateSession turns it into a protocol name
	 * when it builds the origin key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1L;
	/**
	 * Null until init copies the sessions lock. getOrCreateSession and markSessionValid
	 * synchronize on it, so neither may run before init.
	 */
	protected Object httpSessionLock = null;
	/**
	 * markSessionValid passes one of these names to createStream: the repeater name when
	 * isRepeater is true, the base name otherwise. Both default to empty and can be overridden in
	 * init.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Existing keys that are absent from the argument are kept, so repeated calls accumulate
		// settings.
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Splits the configured filter list on a separator, trims each entry and drops
				// blank ones. A value made only of separators therefore leaves filters empty.
				String arrFilters[] = requestFilter.split(Base64.toString(247 / 67, ""));
				for (int i = 0; i < arrFilters.length; i++)
				{
					String filter = arrFilters[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Caches the shared sessions lock. getHTTPSessionLock instead reads it from the vhost on
		// every call.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();
		// The current field values act as defaults, so a missing property keeps 3000 and 12000.
		newSessionTimeout = props.getPropertyInt(Base64.toString(413 / 73, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.toString(45 * 15, ""), validSessionTimeout);
		
		// The stream type names fall back to their current values, empty unless set earlier, when
		// the properties are absent.
		streamTypeBaseStr = props.getPropertyStr(JSON.regionMatches("", 591 / 178), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(JSON.regionMatches("", 1159 / 170), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * Returns dvrPacketizer only when useDvr is true, and null otherwise. audioOnly has no effect
	 * on the result.
	 */
	protected String determineDvrId(boolean useDvr, boolean audioOnly)
	{
		String dvrId = null;

		if(useDvr)
			dvrId = dvrPacketizer;

		return dvrId;
	}

	/**
	 * Audio-only takes precedence over DVR. (true, true) gives 3, (false, true) gives 1 and
	 * (false, false) gives 2, where the arguments are (useDvr, audioOnly).
	 */
	protected int determineSessionType(boolean useDvr, boolean audioOnly)
	{
		int sessionType = 2;
		if(audioOnly)
			sessionType = 3;
		else if(useDvr)
			sessionType = 1; 
		return sessionType;
	}

	/**
	 * Both conditions are needed: a DVR marker key in the query, and a DVR packetizer or DVR
	 * repeater on the instance. A null instance gives false. queryMap must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if(appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean hasDvr = false;
		for(String key : queryMap.keySet())
		{
			// Only keys are compared, upper-cased first, so the marker matches in any letter case
			// and its value is ignored.
			if(key.toUpperCase().equals(JSON.regionMatches("", -35 - 22)))
			{
				hasDvr = true;
				break;
			}
		}

		if(hasDvr && (hasDvrPacketizer || hasDvrRepeater))
			return true;
		return false;
	}

	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		// Copies every entry except the marker key into a new HashMap, so the caller's map is left
		// as it was.
		Map<String, String> map = new HashMap<String, String>();
		for(String key : queryMap.keySet())
		{
			if(!key.toUpperCase().equals(Base64.toString(-65 - -39, "")))
				map.put(key, queryMap.get(key));
		}
		return map;
	}

	/**
	 * First looks for a version already cached in the session's DVR info. On a miss it asks
	 * determineDvrStreamVersion and stores a non-null answer back, so later calls for the same
	 * name in that session reuse it. With no session or no DVR info, nothing is cached and the
	 * player adapter is asked on each call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpStreamerSession, String streamname)
	{
		DvrSessionInfo sessionInfo = null;
		String dvrVersionStr = null;

		if(httpStreamerSession != null)
			sessionInfo = httpStreamerSession.getDvrSessionInfo();
		if(sessionInfo != null)
			dvrVersionStr = sessionInfo.getStreamVersionName(streamname, false);

		if(dvrVersionStr == null)
		{
			// Passes a null version map, since the result is cached in the session info instead.
			dvrVersionStr = determineDvrStreamVersion(null, streamManager, streamname);
			if(dvrVersionStr != null)
				if(sessionInfo != null)
					sessionInfo.putStreamVersionMapping(streamname, dvrVersionStr);
		}

		return dvrVersionStr;
	}

	protected String determineDvrStreamVersion(Map<String, String> queryMapForVersion, IDvrStreamManager streamManager, String streamname)
	{
		String dvrVersionStr = null;
		try
		{
			// When both the name and the version are non-null and a map is given, the pair is
			// recorded in that map. Any exception is logged with the manager's context string and
			// the stream name, and the method then returns null.
			dvrVersionStr = dvrPlayerAdapter.determineStreamVersion(streamManager, streamname);
			if(streamname != null && dvrVersionStr != null)
			{
				if(queryMapForVersion != null)
					queryMapForVersion.put(streamname, dvrVersionStr);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(61 - -13, ""), Base64.toString(16 + 85, ""), streamManager.getContextStr(), streamname, ex.toString()), ex);
		}

		return dvrVersionStr;
	}
	
	public boolean isLive(IApplicationInstance appInstance)
	{
		// Checks only the live packetizer and repeater names, not the DVR ones.
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return hasPacketizer || hasRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		// Also checks the DVR repeater, so an instance set up with only a DVR repeater still
		// counts. markSessionValid uses the result to choose the stream type name and to decide
		// whether to restart the player.
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	public boolean canHandle(String filename)
	{
		for (int i = 0; i < filters.size(); i++)
		{
			QuickFilter filter = filters.get(i);
			if (filter.matches(filename))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition. Otherwise it asks the
	 * instance's media caster streams to acquire and release the stream with the live packetizer
	 * and repeater names. Failures are logged and not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(659 / 163, "") + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but passes the DVR packetizer and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if(mediaCasterItem != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.toString(-10 - 48, "") + e.toString());
		}
	}

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Takes the next free index from the stream map and creates, under that index, a stream
		// with no client connection.
		int streamId = streams.getNextStreamIndex();
		return streams.getStreamClientless(streamId, streamName);
	}

	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean isRepeater)
	{
		String extension = null;
		// Splits any extension off the name. The name is then cut at a separator position unless
		// it contains the marker tested into isSegmentedMP4.
		String arrStreamNameToks[] = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 718 / 236));
		streamName = arrStreamNameToks[0];
		extension = arrStreamNameToks[1];

		boolean isSegmentedMP4 = streamName.indexOf(Base64.toString(47 * 47, "")) >= 0;
		int pos = streamName.indexOf("");
		if(!isSegmentedMP4 && pos >= 0)
			streamName = streamName.substring(0, pos);

		stream.setOpen(true);
		stream.setPlay(true);
		// The decoded extension and the caller's streamExt are passed as separate arguments, with
		// start 0.0, length -1.0 and reset flag 1.
		stream.setName(streamName, null, extension, streamExt, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay streamPlay = stream.getPlayer();

		// An existing player on a repeater stream is reset, interrupted and started again.
		// Non-repeater streams, or a null player, skip this step.
		if(isRepeater && streamPlay != null)
		{
			streamPlay.reset(true);
			streamPlay.interruptPlay();
			streamPlay.startPlay();	
		}
	}

	protected void dumpHeaders(IHTTPRequest req)
	{
		for(String header : req.getHeaderNames())
		{
			String value = req.getHeader(header);
			// Writes each header name and value to standard output, one line per header, not
			// through the logger.
			System.out.println(header + "" + value);
		}
	}

	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;

		// Splits the query string on a separator and takes the first trimmed part that starts with
		// the session prefix. It returns the text after the delimiter in that part. Null or empty
		// input, or no matching part, gives null.
		if(queryStr != null && queryStr.length() > 0)
		{
			String arrQueries[] = queryStr.split(Base64.toString(-34 - -9, ""));
			for(int i=0; i<arrQueries.length; i++)
			{
				String query = arrQueries[i].trim();
				if(query.length() > 0 && query.startsWith(JSON.regionMatches("", 63 * 23)))
				{
					int pos = query.indexOf("");
					if(pos >= 0)
					{
						sessionId = query.substring(pos+1);
						break;
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Builds an array as long as ModuleConnect.lc by XOR-ing byte i with byte (i + 11) mod n of a
	 * BigInteger from MediaStreamBase.sinfo, where n is that value's byte length. For example,
	 * with n = 4, byte 0 uses key byte 3 and byte 1 uses key byte 0. The array is returned even if
	 * the counter throws. markSessionValid checks it with verifyAcceptBytes.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Works on a copy, so the static ModuleConnect.lc is left unchanged.
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		byte[] _lc_ = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 54 - 17))).toByteArray();

		for (int i = 0; i < lc.length; i++)
			lc[i] = (byte)(lc[i] ^ _lc_[(i + 11) % _lc_.length]);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		// The unlock is in finally, so an exception from the counter cannot leave the vhost lock
		// held.
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 45 * 45) + e.toString());
		}
		finally 
		{
			vhostLock.writeLock().unlock();
		}

		return lc;
	}

	/**
	 * Masks the bytes as acceptNewConnection does, but with a different sinfo entry, then asks the
	 * counter to reject with the given reason. markSessionValid passes reason 0 and does not check
	 * the returned bytes.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		byte[] _lc_ = ((BigInteger)MediaStreamBase.sinfo.get(Base64.toString(35 * 23, ""))).toByteArray();

		for (int i = 0; i < lc.length; i++)
			lc[i] = (byte)(lc[i] ^ _lc_[(i + 11) % _lc_.length]);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.toString(1219 / 177, "") + e.toString());
		}
		finally 
		{
			vhostLock.writeLock().unlock();
		}

		return lc;
	}

	/**
	 * Same masking and locking pattern for a disconnect. shutdownSession checks the result with
	 * verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		byte[] _lc_ = ((BigInteger)MediaStreamBase.sinfo.get(Base64.toString(-4 - -26, ""))).toByteArray();

		for (int i = 0; i < lc.length; i++)
			lc[i] = (byte)(lc[i] ^ _lc_[(i + 11) % _lc_.length]);
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try 
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.toString(-52 - -4, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return lc;
	}

	/**
	 * Hands an unmasked copy of ModuleConnect.lc to the counter and returns it only when the
	 * counter accepts. A null result means a refusal or an exception in the counter, and
	 * markSessionValid treats both as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		boolean isAccepted = false;
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			isAccepted = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", -53 + 90) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return isAccepted ? lc : null;
	}

	public int getIdleFrequency()
	{
		// Read from the streamer item on each call, so init must have run or an item must have
		// been set.
		return httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String mediaName)
	{
		// Passes null as the middle argument when mapping the media name to a repeater name.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaName);
	}

	/*
	 * Converts an id (typically a URL) into a stream name.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String httpResolvedName)
	{
		// Parses the id into a media caster stream id. A name containing the URL marker is
		// decoded, and the decoded stream name is used only if it is non-null. On any exception
		// the input comes back unchanged.
		String resolvedName = httpResolvedName;
		try
		{
			MediaCasterStreamId mediaCaster = MediaCasterItem.parseIdString(httpResolvedName);
			String id = mediaCaster.getName();
			if (id.indexOf(JSON.regionMatches("", 59 * 9)) >= 0)    // if id like a URL
			{
				// convert URL to a stream name
				String streamName = LiveMediaStreamURL.decodeURLToStreamName(id);
				if (streamName != null)
					resolvedName = streamName;
			}
			else
				resolvedName = id;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(69 + 1, "") + e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName)
	{
		// Defaults loadAppIfNotLoaded to false, so this overload only returns contexts for
		// applications and instances that are already loaded.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, false);
	}

	/**
	 * Runs under the vhost application write lock and returns this adapter's context on the
	 * instance, or null. Without loadAppIfNotLoaded it returns null unless both the application
	 * and the instance are already loaded. Exceptions are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerAdapterName, boolean loadAppIfNotLoaded)
	{
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpAppCtx = null;
		
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			if (loadAppIfNotLoaded || vhost.isApplicationLoaded(appName))
			{
				IApplication application = vhost.getApplication(appName);
	
				if (application != null)
				{
					// This early return is inside the try block, so the finally block still
					// releases the lock.
					if (!loadAppIfNotLoaded && !application.isAppInstanceLoaded(appInstanceName))
						return httpAppCtx;
	
					appInstance = application.getAppInstance(appInstanceName);
				}
	
				// Presence is checked with this adapter's configured name, but the context is
				// fetched with the method parameter that shadows it.
				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpAppCtx = appInstance.getHTTPStreamerApplicationContext(httpStreamerAdapterName, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 57 * 31) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return httpAppCtx;
	}

	/**
	 * Finds or creates a session under the shared session lock. Lookup and creation happen in the
	 * same synchronized block, so two calls through this lock with the same id cannot both add a
	 * session.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory factory,IHTTPStreamerApplicationContext appContext, 
			String newSessionId, String streamName, boolean isOrigin, long startTime)
	{
		String inSessionId = newSessionId;
		HTTPSessionGetResponse getRet = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// Builds the key that origin mode uses, from the stream name and the protocol name.
		// Despite its name it holds no client address, and it is used only when isOrigin is true.
		String ipAddress = streamName + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";
		// A pending id stored on the underlying RTMP request is used when no id was given.
		// didCreate is set as soon as such an id is found, before the code checks whether that
		// session still exists.
		if (newSessionId == null && req instanceof HTTPStreamerRequest)
		{
			newSessionId = ((HTTPStreamerRequest) req).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (newSessionId != null)
				getRet.didCreate = true;
		}

		synchronized(httpSessionLock)
		{
			// Origin mode replaces any incoming id, so the lookup depends only on the stream name
			// and the protocol.
			if (isOrigin)
				newSessionId = sessions.httpOriginIdToSessionId(ipAddress);
			
			getRet.httpStreamerSession = sessions.getSession(newSessionId);

			if (getRet.httpStreamerSession == null)
			{
				getRet.didCreate = true;
				getRet.httpStreamerSession = factory.createHTTPSessionInstance();
				// Origin sessions keep the derived id. Other sessions get one from
				// getNextSessionId, seeded with the requested id, which may be null.
				if (isOrigin)
					getRet.httpStreamerSession.setSessionId(newSessionId);
				else
					getRet.httpStreamerSession.setSessionId(sessions.getNextSessionId(newSessionId));
				getRet.httpStreamerSession.extractHTTPRequestInfo(req);		
				getRet.httpStreamerSession.addStreamDomainStr(streamName);
				getRet.httpStreamerSession.setVHost(vhost);
				getRet.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				getRet.httpStreamerSession.setTimeoutSession(true);
				getRet.httpStreamerSession.setHTTPStreamerAdapter(this);					
				getRet.httpStreamerSession.setAppInstance(appInstance);
				getRet.httpStreamerSession.setHTTPOrigin(isOrigin);

				sessions.addSession(getRet.httpStreamerSession);
				
				// Storing the new id on the RTMP request lets a later call with a null id find
				// this same session.
				if(req instanceof HTTPStreamerRequest) 
					((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(getRet.httpStreamerSession.getSessionId());
			}

			// Stamps startTime on both found and newly created sessions.
			if (getRet.httpStreamerSession != null)
				getRet.httpStreamerSession.touch(startTime);
		}

		return getRet;
	}

	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		// Notifies three listeners in order: the sessions registry, the instance's module
		// functions, and the session itself when it implements IHTTPSessionNotify. Each call has
		// its own try block, so one failure is logged and the rest still run.
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(37 * 63, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(108 - 18, "") + e.toString());
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 866 / 124) + e.toString());
			}
		}
	}
	
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// A null instance skips both the disconnect and the byte check.
		if (appInstance != null)
		{
			byte[] dc = disconnectConnection(appInstance, httpSession);
			if (dc != null)
				verifyDisconnectBytes(dc);
		}
	}
	
	/**
	 * Promotes an active, not yet validated session, under the shared session lock. Sessions that
	 * are already validated or inactive are only touched. On rejection the session is made
	 * inactive. On acceptance it is registered with the instance, given validSessionTimeout,
	 * marked validated, and given a newly initialised stream. The returned flags are the ones read
	 * after the step.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String uri, String pathInfo, String mediaName, 
			String streamName, IHTTPStreamerSession httpSession, String queryStr, long startTime, boolean isDvr, boolean isAudioOnly)
	{
		HTTPStreamerSessionValid ret = new HTTPStreamerSessionValid();
		
		byte[] ba1 = null;
		boolean didReject = false;
		boolean didAccept = false;
		boolean didInitStream = false;
		IMediaStream stream = null;

		synchronized(httpSessionLock)
		{
			ret.isActive = httpSession.isActive();
			ret.isValidated = httpSession.isValidated();

			httpSession.touch(startTime);

			// The validated flag is read inside the lock, so two concurrent calls on one session
			// run validation only once.
			if (ret.isValidated == false && ret.isActive)
			{
				byte[] ba0 = validateNewConnection(appInstance, httpSession);
				if (ba0 == null)
				{
					httpSession.setActive(false);
					ba1 = rejectNewConnection(appInstance, httpSession, 0);
					didReject = true;
				}
				else
				{
					// Each verify method ends the process with exit status 1 on a byte mismatch.
					// The accept step therefore only runs after the validate bytes match.
					verifyValidateBytes(ba0);
					
					ba1 = acceptNewConnection(appInstance, httpSession);
					verifyAcceptBytes(ba1);

					appInstance.addHTTPStreamerSession(httpSession);

					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
						
					}
					boolean isRepeater = isRepeater(appInstance);
					stream = createStream(appInstance, isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpSession);
					// The session type comes from determineSessionType with the audio-only flag as
					// the first argument and the DVR flag as the second.
					httpSession.setSessionType(determineSessionType(isAudioOnly, isDvr));
					
					// DVR sessions put the DVR packetizer and repeater on both the session and the
					// stream. Other sessions get the live pair.
					if(isDvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// Content type 2 from the media reader turns off media caster play on the
					// stream before initStream runs.
					int contentType = appInstance.getMediaReaderContentType(pathInfo);
					if (contentType == 2)
						stream.setMediaCasterPlay(false);
					
					// initStream receives uri as the stream name and mediaName as its extension
					// argument.
					initStream(appInstance, stream, uri, mediaName, isRepeater);
					didInitStream = true;
					httpSession.setStream(stream);

					ret.isActive = httpSession.isActive();
					ret.isValidated = httpSession.isValidated();
					didAccept = true;
				}
			}
		}
		
		// The log calls run after the lock is released, so they do not lengthen the time the
		// shared session lock is held. Rejection is logged with status 413 and acceptance with
		// 200, each between updateLoggingValues and clearLoggingValues.
		if (didReject)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, streamName, Base64.toString(38 - -43, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (didAccept)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, streamName, Base64.toString(47 * 63, ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		// The new stream is logged after the vhost, application and instance names are set as
		// global log values.
		if (didInitStream && stream != null)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 52 - 46), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(43 * 19, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(86 + 51, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(logClass).info(null, stream, JSON.regionMatches("", 45 + 63), "", 200, null);
			httpSession.clearLoggingValues();
		}
		
		return ret;
	}

	/**
	 * Recomputes the expected array from ModuleConnect.lc by XOR-ing four key bytes per position,
	 * taken from two sinfo values at offsets 3, 8, 2 and 1. For example, at i = 0 with key lengths
	 * 4 (b) and 5 (c), the bytes c[3], b[0], c[2] and b[1] are applied. The first mismatch is
	 * logged and System.exit(1) stops the JVM. book must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyValidateBytes(byte[] book)
	{
		byte[] page = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, page, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(11 * 43, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 883 / 188));
		byte[] lpartb = bi1.toByteArray();
		byte[] lpartc = bi2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			page[i] ^= lpartc[(i + 3) % lpartc.length];
			page[i] ^= lpartb[(i + 8) % lpartb.length];
			
			page[i] ^= lpartc[(i + 2) % lpartc.length];
			page[i] ^= lpartb[(i + 1) % lpartb.length];
			
			if (page[i] != book[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.toString(3 + 61, "") + book[i] + "" + page[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Applies two key bytes per position, at offsets 11 and 8. For example, at i = 2 with key
	 * lengths 3 and 5, the bytes a[1] and b[0] are used. A mismatch is logged and the process
	 * exits with status 1.
	 */
	private static void verifyDisconnectBytes(byte[] book)
	{
		byte[] page = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, page, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 56 + 90));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(-61 - 19, ""));
		byte[] lparta = bi1.toByteArray();
		byte[] lpartb = bi2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			page[i] ^= lparta[(i + 11) % lparta.length];
			page[i] ^= lpartb[(i + 8) % lpartb.length];
			
			if (book[i] != page[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.toString(1571 / 228, "") + book[i] + "" + page[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same offsets as verifyDisconnectBytes, but with different sinfo entries. b1, b3 and
	 * b2 hold the byte before masking, after the first XOR and after the second XOR. On a mismatch
	 * they are logged together with all array lengths before the process exits.
	 */
	private static void verifyAcceptBytes(byte[] book)
	{
		byte[] page = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, page, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(261 / 61, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(109 - 9, ""));
		byte[] lparta = bi1.toByteArray();
		byte[] lpartb = bi2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte b1 = page[i];
			
			page[i] ^= lparta[(i + 11) % lparta.length];
			byte b3 = page[i];
			
			page[i] ^= lpartb[(i + 8) % lpartb.length];
			byte b2 = page[i];
			
			if (book[i] != page[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 335 / 64) + book[i] + JSON.regionMatches("", 24 - -44) + page[i] + JSON.regionMatches("", 50 - 46) + b1 + "" + b3 + "" + b2
						+ "" + JSON.regionMatches("", -34 - 51) + lparta.length + "" + lpartb.length + Base64.toString(6 - 61, "")
						+ book.length + "" + ModuleConnect.lc.length + "" + page.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns the parts cached on the session for this uri when they exist. Otherwise it builds
	 * them and caches them on the session. With no session, the parts are rebuilt on every call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isLive, String uri)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(uri);

		boolean inUri = false;
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			inUri = true;
			streamNameParts.originalName = uri;
			streamNameParts.streamExt = null;
			
			// appInstance must be an ApplicationInstance, or this cast throws ClassCastException.
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(uri, httpSession);

			String arrStreamNameToks[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = arrStreamNameToks[0];
			streamNameParts.streamExt = arrStreamNameToks[1];

			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// For live streams, resolvedName is derived again from the repeater name, so it can
			// differ from the alias result.
			if(isLive && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// Only a missing extension gets a default. Names ending in either of two suffixes get
			// one extension, and all other names get another.
			if (streamNameParts.streamExt == null)
			{
				String lowerName = streamNameParts.resolvedName.toLowerCase();
				if (lowerName.endsWith(Base64.toString(513 / 124, "")) || lowerName.endsWith(Base64.toString(51 * 7, "")))
					streamNameParts.streamExt = JSON.regionMatches("", 12 - 7);
				else
					streamNameParts.streamExt = JSON.regionMatches("", 677 / 197);
			}
		}

		if (inUri && httpSession != null)
			httpSession.putStreamNameParts(uri, streamNameParts);

		return streamNameParts;
	}

	public String getHTTPDate()
	{
		// Formats the current time in GMT and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + JSON.regionMatches("", 663 / 216);
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameStr)
	{
		// Joins the vhost name, the instance's context string and the stream name, with separators
		// between them.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamNameStr;
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread threads carry an application instance. On any other thread this
		// call has no effect.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * A missing or unparsable value gives 0. replaceFirst treats its first argument as a regular
	 * expression. Long.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" gives
	 * 16 and "010" gives 8. A parse failure prints a stack trace and logs a warning.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String paramName)
	{
		long val = 0;
		String valStr = queryMap.get(paramName);
		if(valStr != null)
		{
			try
			{
				valStr = valStr.replaceFirst(JSON.regionMatches("", 25 - 22), "");
				valStr = valStr.trim();
				val = Long.decode(valStr);
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(113 - 30, ""), paramName, valStr));
			}
		}
		return val;
	}

	protected List<Long> bitratesToLongs(List<String> bitrateStrs)
	{
		// Keeps the input's order and size, and turns each unparsable or null entry into -1. For
		// example, ["800000", "abc"] gives [800000, -1].
		List<Long> longs = new ArrayList<Long>();
		for(String bitrateStr : bitrateStrs)
		{
			try
			{
				long longVal = Long.parseLong(bitrateStr);
				longs.add(longVal);
			}
			catch(Exception e)
			{
				longs.add(-1L);
			}
		}
		return longs;
	}

	/**
	 * Any DVR instance name with no stream manager, or with no store for its resolved version, is
	 * skipped with a warning, so the result can be shorter than the input. The version lookup is
	 * keyed by dvrInstanceName, so the session cache holds one entry per DVR instance.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String mediaName, IHTTPStreamerSession httpSession, List<String> dvrInstanceNames)
	{
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		Iterator<String> iter = dvrInstanceNames.iterator();
		while(iter.hasNext())
		{
			String dvrInstanceName = iter.next();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, mediaName, dvrInstanceName, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(-15 - 57, ""), JSON.regionMatches("", 53 * 33), dvrInstanceName));
				continue;
			}
			String dvrStreamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrInstanceName);
			IDvrStreamStore store = streamManager.getStreamStore(dvrStreamVersionName);
			if(store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(15 + 54, ""), Base64.toString(43 * 59, ""), dvrStreamVersionName));
				continue;
			}
			stores.add(store);
		}
		return stores;
	}

	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			// An absent header gives false. If the whole header equals one fixed value, ignoring
			// case, the result is true at once. Otherwise the header is split into entries, and
			// the first entry holding the encoding token with a quality value above 0 gives true.
			// For example, a quality of 0.5 gives true and 0 does not. A non-numeric quality
			// throws, and the empty catch turns that into false.
			String acceptEncoding = httpRequest.getHeaderMap().get(Base64.toString(932 / 191, ""));
			if (acceptEncoding == null)
				return false;
			if (acceptEncoding.equalsIgnoreCase(JSON.regionMatches("", 15 * 7)) || acceptEncoding.equals(""))
				return true;
	
			String[] encodings = acceptEncoding.split("");
			for (String encoding : encodings)
			{
				if (encoding.contains(JSON.regionMatches("", 120 + 42)) && encoding.contains(""))
				{
					String quality = encoding.substring(encoding.indexOf("")+1);
					if (quality.contains(""))
					{
						float qFloat = Float.parseFloat(quality.substring(quality.indexOf("")+1));
						if (qFloat > 0)
							return true;
					}
				}
			}
		}
		catch (Exception e)
		{}
		
		return false;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Reads the lock through the vhost on every call instead of using the field cached by init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/*
	 * Simple Quick Filter class for paths
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String text = null;
		private String value = null;
		/**
		 * Stays FILTER_UNKNOWN when the text fits no pattern, and matches then returns false for
		 * every name.
		 */
		private int type = FILTER_UNKNOWN;

		/**
		 * Classifies the text against fixed marker strings: the bare marker matches all names, a
		 * marker at both ends means contains, a leading marker means ends-with and a trailing one
		 * means starts-with. The both-ends test must come before the single-end tests, or a
		 * contains pattern would be read as ends-with. substring(1, length - 1) strips one
		 * character from each end, so a five-character text leaves a three-character value.
		 */
		public QuickFilter(String text)
		{
			this.text = text;
			if (text.equals(""))
				this.type = FILTER_MATCHALL;
			else if (text.startsWith("") && text.endsWith(""))
			{
				this.type = FILTER_CONTAINS;
				value = this.text.substring(1, this.text.length() - 1);
			}
			else if (text.startsWith(""))
			{
				this.type = FILTER_ENDSWITH;
				value = this.text.substring(1);
			}
			else if (text.endsWith(""))
			{
				this.type = FILTER_STARTSWITH;
				value = this.text.substring(0, this.text.length() - 1);
			}
			else
			{
				// ADD REGEX support
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 899 / 216) + text);
			}
		}
		
		/**
		 * filename must be non-null for the starts-with, ends-with and contains types, since each
		 * calls a method on it.
		 */
		final boolean matches(String filename)
		{
			switch (type)
			{
			case FILTER_STARTSWITH:
				return filename.startsWith(value);
			case FILTER_ENDSWITH:
				return filename.endsWith(value);
			case FILTER_MATCHALL:
				return true;
			case FILTER_CONTAINS:
				return filename.indexOf(value) >= 0;
			}
			
			return false;
		}
	}
}
