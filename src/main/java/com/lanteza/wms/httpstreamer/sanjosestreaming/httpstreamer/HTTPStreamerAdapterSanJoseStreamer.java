/*
 * Serves HTTP streaming requests that reach the server as RTMP request messages on a MINA
 * IoSession. service handles idle ticks by replaying a parked request, closing idle or stalled
 * connections and touching the connection's HTTP sessions; every other message goes to serviceMsg,
 * which routes by path to onPlaylist, onMediaFile or onCrossdomain. The playlist and media
 * handlers decode the URL, find the application context, get or create an HTTP streamer session
 * and validate it. They then read from DVR stores, live packetizers or a VOD index, depending on
 * the application's flags. When data is not ready, the RTMP request is parked in RtmpSessionInfo
 * and replayed on each idle tick until it is answered or requestTimeout passes; otherwise the
 * handler answers 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one: getOrCreateSession receives this object, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionSanJose instances, which the handlers
 * below cast sessions back to.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	/**
	 * Class used as the logger key for every log call in this adapter, apart from one debug line
	 * that logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Fixed once in init from the logger's debug level; it gates the info-level tracing of paths,
	 * URLs and playlist bytes, so changing the log level later has no effect until init runs
	 * again.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds before onCrossdomain re-reads the file; the test is strictly
	 * greater, so a cache read at 6000 is reused at 11000 and re-read at 11001.
	 */
	static public final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may keep waiting, measured from the RTMP message's creation
	 * time, so the wait adds up across all replays before service answers 404.
	 */
	protected int requestTimeout = 8000;
	
	/**
	 * Idle milliseconds before service closes a connection that asked to close on idle and has no
	 * bytes left to write.
	 */
	protected int tcpTimeToLive = 500;
	
	/**
	 * Used twice by service: as the idle limit for keep-alive connections with nothing to write,
	 * and as the limit for how long the scheduled write byte count may stay unchanged before the
	 * connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME types and crossdomain path; init replaces each with a configured property when
	 * one is present, and the playlist and media handlers pick among them per response.
	 */
	protected String playlistMimeType = JSON.regionMatches("", 97-42);
	protected String videoMimeType = Base64.toString(49+83, "");
	protected String audioAACMimeType = Base64.toString(1130/198, "");
	protected String audioMP3MimeType = JSON.regionMatches("", 333/57);
	protected String keyMimeType = JSON.regionMatches("", 110+102);
	protected String crossdomainPath = Base64.toString(47*25, "");

	/**
	 * Set once the crossdomain path has had its variables expanded, so getCrossdomainFile expands
	 * it at most once.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Cache state for onCrossdomain: -1 and null mean the file has never been read successfully.
	 */
	protected long lastCrossdomainRead = -1L;
	protected String crossdomainStr = null;
		
	/**
	 * Query parameter names looked up in the parsed query map: the play start and duration names
	 * override the session's play range in onPlaylist, and the caption names feed
	 * buildTimedTextRequest.
	 */
	protected String playStartQueryParameter = Base64.toString(5*37, "");
	protected String playDurationQueryParameter = JSON.regionMatches("", 45*63);
	protected String captionLanguageQueryParameter = JSON.regionMatches("", 7*25);
	protected String captionFilenameQueryParameter = Base64.toString(56+123, "");

	
	/**
	 * Does no setup of its own; configuration happens in init, which must run before requests are
	 * served.
	 */
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#init()
	 */
	@Override
	public void init()
	{		
		// Base initialisation runs first; each read below then keeps the field's current default
		// when its property is absent.
		super.init();
		
		setSessionProtocol(2);

		// Every DVR path below casts this field to DvrPlayerAdapterSanJose, so it must be this
		// type for the playlist, bootstrap and chunk conversions to work.
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// The crossdomain path read here is still unexpanded; getCrossdomainFile expands its
		// variables on first use.
		crossdomainPath = properties.getPropertyStr(Base64.toString(29+105, ""), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.regionMatches("", -41+73), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.toString(127+104, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 15*57), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.toString(232/63, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 9*3), keyMimeType);
		// The three integer settings are milliseconds compared against System.currentTimeMillis
		// differences in service.
		requestTimeout = getProperties().getPropertyInt(Base64.toString(678/103, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", 471/94), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 64-18), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 226/36), playStartQueryParameter);
	    playDurationQueryParameter = getProperties().getPropertyStr(Base64.toString(-58-(-63), ""), playDurationQueryParameter);
	    captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 51*35), captionLanguageQueryParameter);
	    captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.toString(55*21, ""), captionFilenameQueryParameter);
		
		// Debug tracing is decided here only, once per init.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#canHandle(java.lang.String)
	 */
	@Override
	public boolean canHandle(String path)
	{		
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		
		// Paths the base class rejects are still accepted when they contain a further marker
		// string, so this adapter claims more paths than the base would.
		boolean canHandle = super.canHandle(path);
		
		if (!canHandle && path.indexOf(JSON.regionMatches("", 905/199)) >= 0)
			canHandle = true;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.toString(-24-(-30), "")+path+JSON.regionMatches("", 47*57)+canHandle);
				
		return canHandle;
	}

	/**
	 * Receives an RTMP request message and response.
	 * 
	 * @param rtmpRequest - Request data for this session.
	 * @param rtmpResponse - Response data for this session.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp for the whole tick, passed down to every handler so all timeout and cache
		// checks in this call compare against the same moment.
		long now = System.currentTimeMillis();

		// idle message
		if (rtmpRequest.getType() == 3)
		{
			// The connection's RtmpSessionInfo holds the parked request, the close-on-idle flag,
			// the stall-tracking counters and the set of HTTP sessions; this code assumes the
			// attribute is present.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(79-9, ""));

			// see if we have a pending request (due to a need to wait for a playlist or chunk)
        	RtmpRequestMessage pendingRequestedMessage = rtmpSessionInfo.getAndClearPendingRequest();
        	// The parked request is removed before it is replayed, so a handler that still cannot
        	// answer parks it again, and isPendingRequest then reports the new parking.
        	if (pendingRequestedMessage != null)
        	{
				serviceMsg(now, session, pendingRequestedMessage, rtmpResponse);
				
				// check for a timeout
				if (rtmpSessionInfo.isPendingRequest())
        		{
        			// Age counts from the original message's creation, not from the last replay: a
        			// message created at 1000 and still parked at 9500 has waited 8500, which
        			// exceeds the default 8000, so it is dropped and answered 404.
        			long pendingTime = now-pendingRequestedMessage.getCreateTime();
        			if (pendingTime > requestTimeout)
        			{
        				WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(47*47, "")+requestTimeout);
        				// Clearing the parked request stops further replays after the timeout.
        				rtmpSessionInfo.getAndClearPendingRequest();
        				rtmpResponse.setResponseCode(404);
        			}
        		}
        	}
        	else
        	{
    			// Time since the last read or write on the connection, as tracked by MINA.
    			long idleTime = now - session.getLastIoTime();
    			// Bytes queued on the MINA session that have not yet been written to the socket.
    			long lastBytesToBeWritten = session.getScheduledWriteBytes();
 				boolean closedSession = false;
				
    			if (lastBytesToBeWritten <= 0)
   				{
    				// no data to write, close if we've timed out 
    				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
	    				// Connections that asked to close on idle use the shorter tcpTimeToLive
	    				// limit, 500 ms by default.
	    				if (idleTime >= tcpTimeToLive)
	    				{
	   						session.close();
	    				}
					}
					else
					{
						// keep alive connection timeout
						if (idleTime >= tcpKeepAliveTimeout)
						{
							// Recording the close keeps the HTTP sessions below from being touched
							// for a connection that is going away.
							closedSession = true;
							session.close();
						}
					}
   				}
				else 
				{
					// pending data to write.... check last write time to close if it has stalled out
   					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
   					long lastBytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
   					
   					// A first observation or any change in the queued byte count sets a new
   					// baseline with the current time; only an unchanged count counts as a stall.
   					// For example, 4096 bytes queued at time 0 and still 4096 at 5001 exceed the
   					// default 5000 and close the connection.
   					if (lastBytesToWrite == -1 || lastBytesToWrite != lastBytesToBeWritten)
   					{
   						rtmpSessionInfo.setLastBytesToWriteBytes(lastBytesToBeWritten);
   						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
   						
   					}
   					else if ((now-lastBytesToWriteTime) > tcpKeepAliveTimeout)
   					{
   						closedSession = true;
    					session.close();
   					}
				}
    			
    			// Touching each HTTP session on every idle tick of an open connection keeps those
    			// sessions marked as in use.
    			if (!closedSession)
	            {
    				// The raw Set cast reinterprets the element type; every element is used as an
    				// IHTTPStreamerSession, which is what addHTTPSession in the handlers stores.
    				Set<IHTTPStreamerSession> httpSessionSet = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
    	            Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionSet.iterator();
    	            while(httpSessionIter.hasNext())
    	            {
    	            	IHTTPStreamerSession httpSession = httpSessionIter.next();
	            		httpSession.touch(now);
	            	}
	            }
        	}
		}
		else
		{
			// Non-idle messages are new requests and are routed at once.
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Routes one request to a handler by its path, and logs every exception without rethrowing it,
	 * so the response is whatever a handler set before failing.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(955/164, ""));
	        
			// A single trailing marker character is trimmed so the suffix tests below see the bare
			// path.
			String path = rtmpRequest.getPath();
	        if (path.endsWith(Base64.toString(-22-51, "")))
	        	path = path.substring(0,path.length()-1);

	        if (debugLog)
	        	WMSLoggerFactory.getLogger(ownClass).info(JSON.regionMatches("", 231/38)+path);
	        
			// The wrappers keep the original RTMP request, which the handlers retrieve through
			// HTTPStreamerRequest.getRTMPRequest when they park a request for replay.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
						
			// check whether the connection should be closed when idle
			httpRequest.getHeader(JSON.regionMatches("", 338/87));
			// The close-on-idle choice comes from the Connection header and is stored on the
			// connection for service to use on later idle ticks.
			String connectionHeader = httpRequest.getHeader(JSON.regionMatches("", 73+41));
			boolean closeOnIdle = false;
			if (connectionHeader != null &&	connectionHeader.equalsIgnoreCase(Base64.toString(3*57, "")))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// strip off the query string if it's there
			int pos = path.indexOf("");
			if (pos >= 0)
				path = path.substring(0, pos);
			
			// Either of two suffixes selects the playlist handler; manifestRequest separates a
			// manifest request from a bootstrap request.
			if (path.endsWith(Base64.toString(822/142, ""))||path.endsWith(Base64.toString(36-11, "")))
			{
				boolean manifestRequest = path.endsWith(JSON.regionMatches("", 25*41));
				
				onPlaylist(now, session, vhost, httpRequest, httpResponse, manifestRequest);
			}
			else if (path.indexOf(Base64.toString(579/160, ""))>=0)
			{
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(JSON.regionMatches("", -64-11)))
			{
				onCrossdomain(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.toString(3*9, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged, or a new, unregistered HTTPStreamerSessionSanJose
	 * filled from the request, so resolveStreamName gets a session object in every case.
	 * onPlaylist passes null during its readiness checks so name resolution there never runs
	 * against the real session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomHttpStreamerSession = httpStreamerSession;
		if (phantomHttpStreamerSession == null)
		{
			phantomHttpStreamerSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
        		phantomHttpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomHttpStreamerSession;
	}
	
	/**
	 * Expands the configured path once, with the virtual host's name and home path as constants.
	 * While the vhost field is null the path is used as configured and expansion is tried again on
	 * the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> constantsMap = new HashMap<String, String>();
			constantsMap.put(JSON.regionMatches("", 832/160), vhost.getName());
			constantsMap.put(JSON.regionMatches("", 5+13), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, constantsMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}
		
	/**
	 * Answers with the cached crossdomain content, or 404 when none is available; read errors are
	 * swallowed and every other failure is logged.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// A re-read happens when nothing is cached or the cache is older than
			// CROSSDOMAIN_READ_FREQUENCY; a missing file leaves lastCrossdomainRead unchanged, so
			// every request checks again whether it exists.
			if (crossdomainStr == null || (now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader bufferedReader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(crossdomainFile));
						
						String line = null;
						while((line = bufferedReader.readLine()) != null)
						{
							sb.append(line+"\n");
						}
						
						// The cache is replaced only after the whole file was read, so a read
						// failure keeps the previous content.
						crossdomainStr = sb.toString();
					}
					catch (Exception e) { }
					finally
					{
						if (bufferedReader != null)
							try { bufferedReader.close(); } catch (Exception e) { }
					}
					
					// The read time is stamped even when reading failed, so a failing file is not
					// retried until the interval has passed.
					lastCrossdomainRead = now;
				}
			}
			
			// Both null and empty content count as unavailable and produce 404.
			boolean crossdomainAvailable = true; 
			if (crossdomainStr == null)
				crossdomainAvailable = false;
			else if (crossdomainStr.length() == 0)
				crossdomainAvailable = false;

			try
			{
				if (crossdomainAvailable)
				{
					httpResponse.setHeader(Base64.toString(936/176, ""), "");
			        httpResponse.setHeader(JSON.regionMatches("", 33*25), "");
			        httpResponse.setHeader(JSON.regionMatches("", 1015/180), "");
					// The body is written with the platform's default character encoding.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.regionMatches("", 854/161)+e.toString());				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.toString(-5-(-38), "")+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Answers a manifest request (manifestRequest true) or a bootstrap request in phases. First it
	 * checks readiness for the application's mode (DVR, live repeater or plain live), parking the
	 * request when data is not there yet. Next it validates the session and assembles the manifest
	 * text or bootstrap bytes. Finally it substitutes query strings and the session id and writes
	 * the headers and body. Leaving the labelled block early falls through to the tail, which
	 * parks or answers 404.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean manifestRequest)
	{
		// closeRequest means a response has been fully decided and the tail must leave it alone;
		// pendingRequest means the data is expected but not ready, so the tail parks the request
		// instead of answering 404.
		boolean closeRequest = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(772/117, ""));

		String sessionId = null;
		// Collects the DVR stream version chosen for each stream during the readiness phase; a new
		// session stores it in its DvrSessionInfo so later requests keep the same versions.
		Map<String, String> versionMap = new HashMap<String, String>();
		// The playlist request and the multi-bitrate alignment found in the readiness phase are
		// carried into the data phase and into a new session's DvrSessionInfo.
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment alignment = null;
				
		String contextStr = "";
		// leaving this block without answering ends in the pending request or 404 handling below
		handleRequest:
		try
		{
			// The encoded request URL comes from a header; without it nothing is answered and the
			// tail sends 404.
			String urlEnc=httpRequest.getHeader(Base64.toString(-59-45, ""));
					
			if (urlEnc !=null)
			{
				urlEnc = HTTPStreamerUtils.urlDecode(urlEnc);
				
				if (urlEnc.endsWith(JSON.regionMatches("", 24+77)))
					urlEnc = urlEnc.substring(0, urlEnc.length()-1);
	
				// Parsed with mode 1 for playlist requests; onMediaFile parses fragment URLs with
				// mode 2.
				SanJoseStreamingURL sjsUrl = new SanJoseStreamingURL(urlEnc, 1);
							
				String appName = sjsUrl.getAppName();
				String appInstanceName = sjsUrl.getAppInstanceName();
				String streamName = sjsUrl.getStreamName();
				httpRequest.getHeader(Base64.toString(15*49, ""));
				
				//query string parsing and assembly
				String queryStr = sjsUrl.getQueryStr();
				// The query string is parsed into a map and then reassembled, and userQueryStr is
				// later written into the URLs inside the manifest.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String userQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
				
				// stream whose bootstrap is served, used to track the first bootstrap request
				String abstStreamName = null;
								
				// contextStr only labels log messages from this request.
				contextStr = ""+urlEnc+JSON.regionMatches("", 89+99)+appName+""+appInstanceName;
				
				// The context lookup may create the context (last argument true); a null result is
				// logged and ends in 404.
				IHTTPStreamerApplicationContext appContextS = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContextS == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", 39*61)+contextStr+JSON.regionMatches("", 57*21)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContextS.getAppInstance();
					
					setThreadContext(appInstance);
					
					// The stream domain string is checked against the session further down when
					// stream domain protection is active.
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					String bitrateStr = null;
					
					vhost.getHTTPStreamerContext();
					
					boolean liveStreamFlag = isLive(appInstance);

					boolean repeaterFlag = isRepeater(appInstance);
					
					// For playlists the DVR decision takes the query map into account; onMediaFile
					// instead decides it from the URL path with checkLastSegment.
					boolean dvrFlag = isDvr(appInstance, queryStrMap);

					String dvrId = determineDvrId(dvrFlag, repeaterFlag);
					
					// Built for every request, but only the VOD index in the data phase uses it.
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
								
					// Only bootstrap URLs carry a fragment id holding a session id and bitrate;
					// manifest requests keep sessionId null, so getOrCreateSession creates a new
					// session for them.
					if (!manifestRequest)
					{
						SanJoseFragmentId parsedFragmentId = SanJoseFragmentId.parseURL(urlEnc, false);
						if (parsedFragmentId != null)
						{
							sessionId = parsedFragmentId.getSessionId();
							
							// A zero or negative bitrate leaves bitrateStr null, which is what
							// bitrateStrToStreamName receives later.
							if (parsedFragmentId.getBitrate()>0)
								bitrateStr = parsedFragmentId.getBitrate()+"";
						}
					}
				
					boolean httpOriginEnabled = appContextS.isHTTPOriginOn();
					if (httpOriginEnabled)
					{
						// With HTTP origin on, this check repeats at most once every 5000 ms,
						// using a timestamp shared by all requests on the adapter; a failed match
						// or any exception raises LicensingException, which the outer catch logs
						// before the tail answers.
						if (lastHTTPOriginLicenseCheck < 0 || (now-lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = now;
							try
							{
								String patternStr = (String)MediaStreamBase.sinfo.get("");
								BigInteger pattern = (BigInteger)MediaStreamBase.sinfo.get("");
								byte[] matchPattern = (pattern).toByteArray();
								String results = RTMPRequestAdapter.fS(matchPattern, patternStr);
								
								if (results.indexOf(Base64.toString(1049/151, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if (results.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(87+48, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// The response carries the session, which may be null, and whether it was just
					// created; newSession decides below whether the session gets its stream name
					// and DVR info.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContextS, sessionId, streamDomainStr, httpOriginEnabled, now);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean newSession = httpSessionGetResponse.didCreate;
					
					// DVR readiness: every stream needs a stream manager, a stream store and a
					// ready playlist. Any gap sets pendingRequest and leaves the block so the
					// request is replayed on the next idle tick.
					if (dvrFlag)
					{						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, repeaterFlag, streamName);
						if (streamNameParts.resolvedName == null)
							break handleRequest;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						// Type 2 content is handled as an index listing several renditions, with
						// getStreamNames and getBitrates; every other type is treated as one
						// stream.
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpStreamerSession != null)
								indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContextS, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							// A missing index or one with no bitrates is not retried; it ends in
							// 404.
							if (indexLive == null || indexLive.getBitrates().isEmpty())
								break handleRequest;
							
							List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
							// The loop goes on past a missing stream so that every rendition's
							// repeater is started in the same pass.
							for(String streamNameAlt : indexLive.getStreamNames())
							{
								if (repeaterFlag)
									startDvrRepeat(appContextS, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameAlt));

								IDvrStreamManager dvrStreamManagerTemp = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameAlt, true);
								
								if (dvrStreamManagerTemp == null)
								{
									pendingRequest = true;
									continue;
								}
								
								String versionName = null;
								// An existing session reuses the stream version and playlist
								// request saved at creation, so a client keeps the version it
								// started with.
								if (!newSession)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpStreamerSession != null)
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										versionName = dvrSessionInfo.getStreamVersionName(streamNameAlt, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								if (versionName == null)
									versionName = determineDvrStreamVersion(versionMap, dvrStreamManagerTemp, streamNameAlt);
								
								IDvrStreamStore streamStore = dvrStreamManagerTemp.getStreamStore(versionName);
								if (streamStore == null)
								{
									pendingRequest = true;
									continue;
								}
								streamStores.add(streamStore);
							}
							if (pendingRequest)
								break handleRequest;
							
							// One playlist request is built for all rendition stores together, and
							// only when the session did not already hold one.
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContextS, streamStores, queryStrMap);
							if (playlistRequest == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							// The alignment across bitrates is computed only once per request and
							// is reused in the data phase.
							if (alignment == null)
								alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContextS, indexLive.getBitrates(), streamStores);
							
							if (!dvrPlayerAdapter.isPlaylistReady(streamStores, playlistRequest))
							{
								pendingRequest = true;
								break handleRequest;
							}
						}
						else
						{
							// Single-stream DVR follows the same manager, store and readiness
							// steps for the one resolved name.
							if (repeaterFlag)
								startDvrRepeat(appContextS, streamNameParts.repeaterName);

							String resolvedName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							String versionName = null;
							if (!newSession)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									versionName = dvrSessionInfo.getStreamVersionName(resolvedName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							if (versionName == null)
								versionName = determineDvrStreamVersion(versionMap, dvrStreamManager, resolvedName);
							
							IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(versionName);
							if (streamStore == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContextS, streamStore, queryStrMap);
							
							if (!dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
							{
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					else if (repeaterFlag && liveStreamFlag)
					{
						MediaStreamMap streamList = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, repeaterFlag, streamName);
						if (streamNameParts.resolvedName == null)
							break handleRequest;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpStreamerSession != null)
								indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContextS, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (indexLive == null)
								break handleRequest;
							
							// As with DVR, the loop continues after a missing packetizer so every
							// rendition's repeater is started before the request is parked.
							for(String streamNameAlt : indexLive.getStreamNames())
							{
								if (repeaterFlag)
									startLiveStreamRepeat(appContextS, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameAlt));
								
								ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameAlt, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									pendingRequest = true;
									continue;
								}
								
								LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
								if (!solStreamPacketizer.isPlaylistReady())
								{
									pendingRequest = true;
								}
							}
							if (pendingRequest)
								break handleRequest;
						}
						else
						{
							if (repeaterFlag)
								startLiveStreamRepeat(appContextS, streamNameParts.repeaterName);
							
							ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								pendingRequest = true;
								break handleRequest;
							}
							
							LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
							if (!solStreamPacketizer.isPlaylistReady())
							{
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					else if (liveStreamFlag)
					{
						MediaStreamMap streamList = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, repeaterFlag, streamName);
						if (streamNameParts.resolvedName == null)
							break handleRequest;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType != 2)
						{
							// Remembers which stream's bootstrap is served, so the first bootstrap
							// request for it can be told apart from later ones.
							abstStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								if (repeaterFlag)
									pendingRequest = true;
								break handleRequest;
							}
						
							LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
							if (!solStreamPacketizer.isPlaylistReady())
							{
								pendingRequest = true;
								break handleRequest;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(ownClass).info(Base64.toString(127-117, "")+sessionId);

					// From here on, name resolution uses the real session when one exists, and a
					// phantom only when getOrCreateSession returned null.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeaterFlag, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// Without a session only a warning is logged, and the tail answers 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(JSON.regionMatches("", -22-(-31))+urlEnc+Base64.toString(3-(-19), "")+appName+""+appInstanceName);
						}
						else
						{
							if (newSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								if (dvrFlag)
								{
									String alignmentId = null;
									if (alignment != null)									
										alignmentId = alignment.getId();
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, versionMap, playlistRequest, alignmentId);
									httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
							
							queryStrMap.put(JSON.regionMatches("", -27-56), httpStreamerSession.getSessionId());

							// Registering the session with the connection lets service touch it on
							// idle ticks.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
							boolean active = false;
							boolean sessionIsValid = false;
							if (httpStreamerSession != null)
							{
								// Validation returns two results: isValidated, whether the session
								// was accepted, and isActive, whether it may still play; either
								// one being false answers 403.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.toString(33*25, ""), httpStreamerSession, httpRequest.getRemoteAddr(), now, dvrFlag, liveStreamFlag);
								sessionIsValid = sessionValid.isValidated;
								active = sessionValid.isActive;
							}
							
							if (!sessionIsValid)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(4+51, ""));
								httpResponse.setResponseCode(403);
								closeRequest = true;
							}
							else if (!active) 
							{
								httpResponse.setResponseCode(403);
								closeRequest = true;
							}
							else
							{
								// The create notification is sent at most once per session,
								// because the flag is cleared as it is read.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								
								// After validation the checks run in this order: refused session,
								// redirect, then stream domain mismatch while protection is
								// active; each one decides the response and sets closeRequest.
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									closeRequest = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(ownClass).info(Base64.toString(50-54, "")+urlEnc+JSON.regionMatches("", 35*15)+httpStreamerSession.getSessionId()+Base64.toString(351/66, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									closeRequest = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContextS.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									closeRequest = true;
								}
								else
								{
									// The session's own query string is appended to the request's,
									// so URLs in the manifest carry both.
									String sessionQueryStr = httpStreamerSession.getUserQueryStr();
									if (sessionQueryStr != null)
									{
										if (userQueryStr.length() > 0)
											userQueryStr += "";
										userQueryStr += sessionQueryStr;
									}
			
									// play range from the session, overridden by the query string
									long playStart = (httpStreamerSession == null) ? 0L : httpStreamerSession.getPlayStart();
									long playDuration = (httpStreamerSession == null) ? -1L : httpStreamerSession.getPlayDuration();
									
									// A malformed number is ignored and the previous value kept:
									// with playStart=abc the session's play start stays in force.
									String playStartStr = queryStrMap.get(playStartQueryParameter);
									if (playStartStr != null)
									{
										try { playStart = Long.parseLong(playStartStr); } catch(Exception e) {}
									}

									String playDurationStr = queryStrMap.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try { playDuration = Long.parseLong(playDurationStr); } catch(Exception e) {}
									}
						
									// Exactly one of playlistStr, the manifest text, or
									// playlistData, the binary bootstrap, is meant to be filled;
									// abstBootstrapVersion and chunkRange are set only when
									// fragment request debugging is on, and then add response
									// headers.
									String playlistStr = null;
									byte[] playlistData = null;
									int abstBootstrapVersion = -1;
									long[] chunkRange = null;
									
									if (dvrFlag)
									{
										int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (streamType == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (indexLive == null)
												break handleRequest;
											
											// The renditions' stream names are added as valid
											// stream domains for the session, and repeater streams
											// are locked to the session.
											if (httpStreamerSession != null)
											{
												List<String> streamNameAlts = indexLive.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNameAlts);
												if (repeaterFlag)
													httpStreamerSession.lockRepeaterStreams(streamNameAlts, dvrPacketizer, dvrRepeater, appContextS.getStreamTypeStr());
											}
											
											// A multi-bitrate manifest needs every rendition's
											// store. A missing manager or store parks the request
											// for repeaters and is only logged otherwise; either
											// way the request is not answered from this branch.
											if (manifestRequest)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistReq = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> streamNameAltIterator = indexLive.getStreamNames().iterator();
												boolean streamsReady = true;
												List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
												while(streamNameAltIterator.hasNext())
												{
													String streamNameAlt = streamNameAltIterator.next();
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameAlt, false);
													if (dvrStreamManager == null)
													{
														streamsReady = false;
														if (repeaterFlag)
														{
															pendingRequest = true;
															continue;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.regionMatches("", 11*53), Base64.toString(28+75, ""), urlEnc, streamNameAlt));
														continue;
													}
													
													// Uses the version the session already holds for
													// this stream, or determines one.
													String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamNameAlt);
													IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(versionName);
													if (streamStore == null)
													{
														streamsReady = false;
														if (repeaterFlag)
														{
															pendingRequest = true;
															continue;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.toString(6-(-62), ""), Base64.toString(2-(-58), ""), urlEnc, versionName));
														continue;
													}
													
													streamStores.add(streamStore);
												}
										            
												if (!streamsReady)
													break handleRequest;

												// Uses the playlist request from the session and
												// builds one only when the session has none.
												if (playlistReq == null)
													playlistReq = dvrPlayerAdapter.getDvrPlaylistRequest(appContextS, streamStores, queryStrMap);
												
												if (!dvrPlayerAdapter.isPlaylistReady(streamStores, playlistReq))
												{
													streamsReady = false;
													pendingRequest = true;
												}
												
												if (!streamsReady)
													break handleRequest;
									        			
											    // A null manifest is logged and ends in 404.
											    playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(appContextS, urlEnc, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, playlistReq, alignment);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.regionMatches("", 59*53), Base64.toString(118-81, ""), contextStr, streamNameParts.resolvedName));
													break handleRequest;
												}
											}
											else
											{
												// A bootstrap covers one rendition, picked by
												// bitrate; an unknown bitrate leaves playlistData
												// null, which later parks the request for repeaters
												// or answers 404.
												String streamNameAlt = indexLive.bitrateStrToStreamName(bitrateStr);
												if (streamNameAlt != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameAlt, false);
													
													if (dvrStreamManager == null)
													{
														if (repeaterFlag)
														{
															pendingRequest = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.regionMatches("", 44+7), Base64.toString(16+117, ""), urlEnc, streamNameAlt));
														break handleRequest;
													}
													
													String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamNameAlt);
													IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(versionName);
													if (streamStore == null)
													{
														if (repeaterFlag)
														{
															pendingRequest = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.toString(-18-(-56), ""), Base64.toString(-7-(-32), ""), urlEnc, versionName));
														break handleRequest;
													}
													
													// The bootstrap uses the playlist request and
													// alignment carried over from the readiness phase.
													playlistData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContextS, streamStore, playlistRequest, alignment);
												}
											}
										}
										else
										{
											// Single-stream DVR: the same manager and store
											// lookups, then either the manifest or the bootstrap
											// from one store.
											String resolvedName = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
											if (dvrStreamManager == null)
											{
												if (repeaterFlag)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.toString(27*13, ""), JSON.regionMatches("", 39*41), urlEnc, resolvedName));
												break handleRequest;
											}

											String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
											IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(versionName);
											if (streamStore == null)
											{
												if (repeaterFlag)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.toString(87+47, ""), JSON.regionMatches("", 813/134), urlEnc, versionName));
												break handleRequest;
											}
											
											// Builds the playlist request only when neither the
											// session nor the readiness phase supplied one.
											if (playlistRequest == null)
												playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContextS, streamStore, queryStrMap);
											
											if (!dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
											{
												pendingRequest = true;
												break handleRequest;
											}
											
											if (manifestRequest)
											{
												playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(appContextS, streamStore, playlistRequest);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.toString(31*19, ""), JSON.regionMatches("", 35*45), contextStr, versionName));
													break handleRequest;
												}
											}
											else
											{
												playlistData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(appContextS, streamStore, playlistRequest);
												if (playlistData == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.regionMatches("", 37-(-59)), JSON.regionMatches("", -46-(-21)), contextStr, versionName));
													break handleRequest;
												}
											}
										}
									}
									else if (liveStreamFlag)
									{
										MediaStreamMap streamList = appInstance.getStreams();
										
										int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (streamType == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (indexLive == null)
												break handleRequest;
											
											if (httpStreamerSession != null)
											{
												List<String> streamNameAlts = indexLive.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNameAlts);
												if (repeaterFlag)
													httpStreamerSession.lockRepeaterStreams(streamNameAlts, liveStreamPacketizer, liveStreamRepeater, appContextS.getStreamTypeStr());
											}
											
											if (manifestRequest)
											{
												// Only ready renditions are added, and streamMap and
												// streamNameAlts are filled together so both hold
												// the same streams.
												Map<String, LiveStreamPacketizerSanJose> streamMap = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> streamNameAlts = new ArrayList<String>();
												Iterator<String> streamNameAltIterator = indexLive.getStreamNames().iterator();
												boolean streamsReady = true;
												while(streamNameAltIterator.hasNext())
												{
													String streamNameAlt = streamNameAltIterator.next();
													ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameAlt, liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														streamsReady = false;
														if (repeaterFlag)
														{
															pendingRequest = true;
															continue;
														}

														WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(244/66, "")+urlEnc+JSON.regionMatches("", 100+13)+streamNameParts.resolvedName);
														continue;
													}
													
													LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
													if (!solStreamPacketizer.isPlaylistReady())
													{
														streamsReady = false;
														pendingRequest = true;
														continue;
													}
													streamMap.put(streamNameAlt, solStreamPacketizer);
													streamNameAlts.add(streamNameAlt);
												}
										            
												// Any missing or unready rendition stops the
												// manifest; parked for repeaters and for unready
												// playlists, otherwise answered 404.
												if (!streamsReady)
													break handleRequest;
												
												playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, streamNameAlts, streamMap);
											}
											else
											{
												String streamNameAlt = indexLive.bitrateStrToStreamName(bitrateStr);
												if (streamNameAlt != null)
												{
													// The bootstrap stream name is the rendition's, so
													// first-request tracking is kept per rendition.
													abstStreamName = streamNameAlt;
													ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameAlt, liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														if (repeaterFlag)
														{
															pendingRequest = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(41*5, "")+urlEnc+JSON.regionMatches("", 1184/233)+streamNameParts.resolvedName);
														break handleRequest;
													}
													
													LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
													// Reading the bootstrap data, chunk range and
													// bootstrap version under the packetizer's lock
													// keeps the three consistent with each other while
													// the packetizer is updating.
													Object lockObj = solStreamPacketizer.getLock();
													// A session's first bootstrap request for a stream
													// gets the start data and later ones get the full
													// data; the stream is recorded as seen only after a
													// successful write, at the end of this method.
													boolean isStartRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
													
													synchronized (lockObj)
													{
														playlistData = (isStartRequest) ? 	solStreamPacketizer.getABSTStartData() : 
																							solStreamPacketizer.getABSTFullData();

														if (((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = solStreamPacketizer.getChunkRange();
															abstBootstrapVersion = solStreamPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											abstStreamName = streamNameParts.resolvedName;
											
											ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (repeaterFlag)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(327/51, "")+urlEnc+Base64.toString(29-(-46), "")+streamNameParts.resolvedName);
												break handleRequest;
											}

											LiveStreamPacketizerSanJose solStreamPacketizer = (LiveStreamPacketizerSanJose)streamPacketizer;
											if (!solStreamPacketizer.isPlaylistReady())
											{
												pendingRequest = true;
												break handleRequest;
											}
											
											if (manifestRequest)
											{
												// A single live stream's manifest text comes
												// straight from its packetizer.
												playlistStr = solStreamPacketizer.getPlaylistStr();
											}
											else
											{
												Object lockObj = solStreamPacketizer.getLock();
												boolean isStartRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
												 
												synchronized (lockObj)
												{
													playlistData = (isStartRequest) ? 	solStreamPacketizer.getABSTStartData() : 
																						solStreamPacketizer.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = solStreamPacketizer.getChunkRange();
														abstBootstrapVersion = solStreamPacketizer.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{	
										// VOD content is served from a per-session index built
										// with the play range and the caption request; a null
										// index ends in 404.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
										if (index == null)
											break handleRequest;
										
										if (manifestRequest)
											playlistStr = index.getPlaylistStr();
										else
											playlistData = index.getABSTData(bitrateStr);
									}
								
									// Markers in the manifest text are replaced: the fragment
									// query string is inserted, or the marker removed when it is
									// empty, and the user query string is inserted base64 encoded.
									if (playlistStr != null)
									{				
										String fragParamsQueryStr = userQueryStr.replace("", Base64.toString(771/227, ""));
										playlistStr = playlistStr.replace(JSON.regionMatches("", 39-28), (fragParamsQueryStr.length() > 0) ? "" + fragParamsQueryStr : "");
										
										if (userQueryStr.length() > 0)
										{
											// the query string used in the bootstrap elements is base64 encoded
											String encodedQueryStr = Base64.encodeBytes(userQueryStr.getBytes(JSON.regionMatches("", -40-(-26))), 8).replace("", "").replace("", "");
											playlistStr = playlistStr.replace(Base64.toString(697/140, ""), JSON.regionMatches("", 63-59)+encodedQueryStr);
										}
										else
											playlistStr = playlistStr.replace(Base64.toString(31-42, ""), "");

										// With HTTP origin on, the session id marker is removed,
										// so manifest URLs carry no session; otherwise the current
										// session id is inserted.
										if (httpOriginEnabled)
											playlistStr = playlistStr.replace(JSON.regionMatches("", 154/40), "");
										else
											playlistStr = playlistStr.replace(Base64.toString(1449/214, ""), httpStreamerSession.getSessionId());
									}
									
									// Manifest text and binary bootstrap data are sent with
									// different MIME types.
									String mime = "";
									if (playlistStr != null)
									{
										// The manifest text is converted to bytes with the
										// platform's default encoding.
										playlistData = playlistStr.getBytes();
										mime = JSON.regionMatches("", 16+57);
									}
									else
										mime = JSON.regionMatches("", 73-26);
	
									// No data is parked for repeaters, whose streams may still
									// arrive, and otherwise ends in 404.
									if (playlistData == null)
									{
										if (repeaterFlag)
											pendingRequest = true;
									}
									else
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(ownClass).info(mime+Base64.toString(642/168, "")+DebugUtils.formatBytes(playlistData, 0, 32));
									
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										httpResponse.setHeader(Base64.toString(36-30, ""), mime);
				        				// Cache-Control for playlists comes from the application
				        				// context, so the context must be a
				        				// HTTPStreamerApplicationContextSanJoseStreamer.
				        				httpResponse.setHeader(Base64.toString(927/228, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).getCacheControlPlaylist());
				        				httpResponse.setHeader(JSON.regionMatches("", 378/114), getHTTPDate());
				        				// The debug headers appear only when the lock block filled
				        				// them, that is with fragment request debugging on.
				        				if (abstBootstrapVersion >= 0)
				        					httpResponse.setHeader(Base64.toString(31-(-58), ""), abstBootstrapVersion+"");				        				
				        				if (chunkRange != null)
				        					httpResponse.setHeader(JSON.regionMatches("", 322/93), chunkRange[0]+""+chunkRange[1]);
				        				
										httpResponse.getOutputStream().write(playlistData);
	
										closeRequest = true;
										
										// Recording the bootstrap stream after a successful write
										// makes the next bootstrap request for it return full data
										// instead of start data.
										if (!manifestRequest && abstStreamName != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
								    	// The session's counter counts body bytes plus header size
								    	// as one message.
								    	if (playlistData != null && httpStreamerSession != null)
								    		httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends in the tail like any other early exit: a request already marked
			// pending is parked, otherwise it gets 404.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.regionMatches("", -30-(-28)), Base64.toString(33*31, ""), contextStr, e.toString()));
			e.printStackTrace();
		}

    	// A decided response is left as it is; a pending one stores the original RTMP request for
    	// service to replay on the next idle tick; anything else is answered 404.
    	if (!closeRequest)
    	{
	    	if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	    	else
				httpResponse.setResponseCode(404);
    	}
	}
	
	/**
	 * Serves one media fragment: it parses the fragment URL for session id, bitrate and fragment
	 * id, validates the session, and then finds the chunk in a DVR store, the VOD index or a live
	 * packetizer, depending on the session type. The chunk's blocks are written in order. Any
	 * early exit ends in 404, since nothing in this method sets pendingRequest.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean closeRequest = false;
		boolean pendingRequest = false;
		
		IDvrMbrPlaylistAlignment alignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(21-31, ""));

		// Filled only when a DVR rendition gets its version for the first time in this session.
		Map<String, String> versionMap = new HashMap<String, String>();
		
		// Sum of the written block lengths, used for the stream and session counters.
		int numBytesOut = 0;
				
		// leaving this block without answering ends in the pending request or 404 handling below
		handleRequest:
		try
		{
			String urlEnc=httpRequest.getHeader(JSON.regionMatches("", 46+122));
		
			if (urlEnc !=null)
			{
				urlEnc = HTTPStreamerUtils.urlDecode(urlEnc);
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(Base64.toString(33-(-62), "")+urlEnc);

				// Mode 2 parses fragment URLs, as opposed to mode 1 for playlists.
				SanJoseStreamingURL sjsUrl = new SanJoseStreamingURL(urlEnc, 2);
			
				String appName = sjsUrl.getAppName();
				String appInstanceName = sjsUrl.getAppInstanceName();
				String streamName = sjsUrl.getStreamName();
				
				//query string parsing and assembly
				String queryStr = sjsUrl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContextS = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContextS == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.toString(-50-63, "")+urlEnc+JSON.regionMatches("", -95+112)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContextS.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean liveStreamFlag = isLive(appInstance);
					boolean repeaterFlag = isRepeater(appInstance);
					// For fragments the DVR decision comes from the URL path, through
					// checkLastSegment.
					boolean dvrFlag = checkLastSegment(urlEnc);
					
					String dvrId = determineDvrId(dvrFlag, repeaterFlag);
					
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
					
					// we have a media chunk, and we need to find the session id to work with
					SanJoseFragmentId sjsFragId = SanJoseFragmentId.parseURL(urlEnc, true);
					String sessionId = sjsFragId.getSessionId();
					
					String bitrateStr = "";
					if (sjsFragId.getBitrate() >0)
						bitrateStr = sjsFragId.getBitrate()+"";
					String sjsFragIdQueryStr = sjsFragId.getQueryStr();					
					
					// The query string carried inside the fragment id is appended, so
					// markSessionValid sees the same parameters the manifest passed on.
					if (sjsFragIdQueryStr.length() > 0)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += sjsFragIdQueryStr;
					}
					
					boolean httpOriginEnabled = appContextS.isHTTPOriginOn();
					if (httpOriginEnabled)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (now-lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = now;
							try
							{
								String patternStr = (String)MediaStreamBase.sinfo.get("");
								BigInteger pattern = (BigInteger)MediaStreamBase.sinfo.get("");
								byte[] matchPattern = (pattern).toByteArray();
								String results = RTMPRequestAdapter.fS(matchPattern, patternStr);
								
								if (results.indexOf(Base64.toString(3+26, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if (results.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(35*49, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// get the existing session, or create a new one
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContextS, sessionId, streamDomainStr, httpOriginEnabled, now);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean newSession = httpSessionGetResponse.didCreate;
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeaterFlag, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// A session created by a fragment request gets DVR info without a playlist
						// request or alignment; the alignment id is then worked out on first use
						// below.
						if (newSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							if (dvrFlag)
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
											
						boolean active = false;
						boolean sessionIsValid = false;
						int appSessionType = 0;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.toString(61*21, ""), httpStreamerSession, httpRequest.getRemoteAddr(), now, dvrFlag, liveStreamFlag);
							sessionIsValid = sessionValid.isValidated;
							active = sessionValid.isActive;
							// The session type stored on the session wins; 0 means none is set
							// yet, and one is derived from the flags further down.
							appSessionType = httpStreamerSession.getSessionType();
							
							// Only an existing session is registered with the connection for
							// idle-tick touching.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						if (!sessionIsValid)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(Base64.toString(58-38, ""));
							httpResponse.setResponseCode(403);
							closeRequest = true;
						}
						else if (!active) 
						{
							httpResponse.setResponseCode(403);
							closeRequest = true;
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							boolean isValidStreamDomain = httpStreamerSession.isValidStreamDomainStr(streamDomainStr);
							// Stream domain protection is checked before the accept and redirect
							// checks here, the reverse of the order in onPlaylist.
							if (!isValidStreamDomain && appContextS.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								closeRequest = true;
							}
							else if (active)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									closeRequest = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(JSON.regionMatches("", 38+8)+urlEnc+JSON.regionMatches("", 25*11)+httpStreamerSession.getSessionId()+Base64.toString(-12+29, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									closeRequest = true;
								}
								else
								{
									// The play range comes from the fragment id and is used only
									// to build the VOD index.
									long playStart = sjsFragId.getPlayStart();
									long playDuration = sjsFragId.getPlayDuration();

									int lastSlashPos = urlEnc.lastIndexOf("");
									if (lastSlashPos >= 0)
									{
										String mediaFileStr = urlEnc.substring(lastSlashPos+1);
										int queryPos = mediaFileStr.indexOf("");
										if (queryPos >= 0)
											mediaFileStr.substring(0, queryPos);
										
										// After this, 3 selects the DVR branch and 2 the VOD
										// branch; any other value falls to the live branch.
										if (appSessionType == 0)
											appSessionType = determineSessionType(liveStreamFlag, dvrFlag);
										
										LiveStreamPacketizerSanJoseChunk mediaSegment = null;
										long[] chunkRange = null;
										
										// DVR session
										if (appSessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = null;
											if (httpStreamerSession != null)
											    dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

											String versionName;
											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
													break handleRequest;
												
												// The alignment id is saved in the session: on the
												// first fragment it is determined from the rendition
												// stores, and if the manager no longer holds that
												// alignment a new one is built and its id saved, so
												// fragment numbers keep mapping the same way across
												// bitrates.
												if (dvrSessionInfo != null)
												{
													String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													
													DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
													if (alignmentManager != null)
													{
														if (alignmentId == null)
														{
															alignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames()));
															dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
														}
		
														alignment = alignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
														if (alignment == null)
														{
															List<IDvrStreamStore> storeList = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
															alignment = alignmentManager.getDvrMbrPlaylistAlignment(appContextS, index.getBitrates(), storeList);
															if (alignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(alignment.getId());
														}
													}
												}
												// The rendition is chosen by bitrate; an unknown
												// bitrate gives a null name, which leaves
												// mediaSegment null and ends in 404.
												versionName = index.bitrateStrToStreamName(bitrateStr);
											}
											else
											{
												versionName = streamNameParts.resolvedName;
											}
													
											if (versionName != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, versionName, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.toString(14+125, ""), Base64.toString(1418/218, ""), urlEnc, versionName));
													break handleRequest;
												}
										
												String versionNameNew = null;
												// The first fragment from a rendition fixes its
												// stream version in the session, so later fragments
												// read the same version even if newer ones appear.
												if (!dvrSessionInfo.hasStreamVersion(versionName))
												{
													versionNameNew = determineDvrStreamVersion(versionMap, dvrStreamManager, versionName);
													dvrSessionInfo.putStreamVersionMapping(versionName, versionNameNew);
												}
												else
													versionNameNew = versionName;
					
												IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(versionNameNew);
												if (streamStore == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.toString(57*45, ""), JSON.regionMatches("", 158/34), urlEnc, versionNameNew));
													break handleRequest;
												}
					
												// DVR stores are read at the fragment id minus one,
												// so fragment 1 reads index 0; the live lookup below
												// passes the fragment id unchanged.
												mediaSegment = findAlignedChunk(appContextS, streamStore, sjsFragId.getFragmentId() - 1, alignment);
											}
											if (mediaSegment == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(String.format(Base64.toString(6+73, ""), Base64.toString(378/120, ""), Long.valueOf(sjsFragId.getFragmentId() - 1), urlEnc, versionName));
											}
										}
										// VOD session
										else if (appSessionType == 2)
										{
											IHTTPStreamerSanJoseIndex index = (httpStreamerSession == null) ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
											if (index == null)
												break handleRequest;
											
											// The VOD chunk is looked up by bitrate and fragment
											// number; the result is logged on the session whether
											// or not it was found.
											mediaSegment = index.getChunk(sjsFragId.getBitrate(), sjsFragId.getFragmentId());
											
											((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(mediaSegment);
										}
										// live session
										else
										{
											MediaStreamMap streamList = appInstance.getStreams();
											ILiveStreamPacketizer streamPacketizer = null;

											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (streamType == 2)
											{
												// For multi-rendition live streams the packetizer is
												// the one of the rendition matching the fragment's
												// bitrate.
												String streamPacketizerName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContextS, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
												if (streamPacketizerName != null)
												{
													streamPacketizer = streamList.getLiveStreamPacketizer(streamPacketizerName, liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(JSON.regionMatches("", 33+114)+urlEnc+Base64.toString(3*11, "")+streamNameParts.resolvedName);
														break handleRequest;
													}
												}
											}
											else
											{
												streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).warn(JSON.regionMatches("", 626/153)+urlEnc+JSON.regionMatches("", 48+10)+streamNameParts.resolvedName);
													break handleRequest;
												}
											}
											if (streamPacketizer != null)
											{
												// The chunk range is captured only with fragment
												// request debugging on; it is used for a response
												// header and for the miss log below.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).isSanjoseDebugFragmentRequestErrors())
													chunkRange = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkRange();
								        				
												// A missing live chunk, for example one already
												// dropped from the packetizer, leaves mediaSegment
												// null and ends in 404.
												mediaSegment = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkByIndex(sjsFragId.getFragmentId());
												if (mediaSegment != null) 
													((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(mediaSegment);
												else if (((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
												{
													WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.regionMatches("", 1030/175)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", -62-2)+sjsFragId.getFragmentId()+Base64.toString(47*3, "")+chunkRange[0]+""+chunkRange[1]);
												}
											}
										}
		
										if (mediaSegment != null)
										{
											// The play event is logged once per session, the first
											// time a fragment is served.
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).info(null, httpStreamerSession.getStream(), Base64.toString(113+30, ""), "", 200, httpStreamerSession.getStreamName());
											}

											String mime = Base64.toString(568/140, "");
											
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
											httpResponse.setHeader(JSON.regionMatches("", 519/101), mime);
					        				// Cacheable chunks get a fixed Cache-Control value;
					        				// others get the media chunk setting from the
					        				// application context.
					        				httpResponse.setHeader(Base64.toString(31*55, ""), mediaSegment.isCacheable()?Base64.toString(-7-(-15), ""):((HTTPStreamerApplicationContextSanJoseStreamer)appContextS).getCacheControlMediaChunk());
					        				httpResponse.setHeader(JSON.regionMatches("", 84-66), getHTTPDate());
					        				if (chunkRange != null)
					        					httpResponse.setHeader(Base64.toString(45*13, ""), chunkRange[0]+""+chunkRange[1]);

					        				OutputStream out = httpResponse.getOutputStream();
											IFasterByteArrayWriteReference fastOut = null;
											// Outputs implementing IFasterByteArrayWriteReference
											// receive each block through that interface's write
											// method; any other stream gets a plain write.
											if (out instanceof IFasterByteArrayWriteReference)
												fastOut = (IFasterByteArrayWriteReference)out;
											// Blocks are written in list order, since together
											// they make up the chunk's bytes.
											for(LiveStreamingSanJoseBlock block : mediaSegment.getBlockList())
											{
												if (fastOut != null)
													fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													out.write(block.getBuffer(), block.getOffset(), block.getLen());
												numBytesOut+=block.getLen();
											}
												
					        				if (httpStreamerSession != null)
					        				{
					        					IMediaStream stream = httpStreamerSession.getStream();
					        					if (stream != null)
					        						stream.getMediaIOPerformance().incrementMessagesOut(numBytesOut, 1);
					        					// The stream's counter counts body bytes only, while
					        					// the session's counter adds the header size.
					        					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(numBytesOut + httpResponse.getHeaderSize(), 1);
						        			}
					        				
											closeRequest = true;
										}
									}
								}						
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.ownClass).error(Base64.toString(-44-12, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!closeRequest)
    	{
	    	if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	    	else
				httpResponse.setResponseCode(404);
    	}
	}
	
	/**
	 * Finds the chunk for a DVR fragment index. An alignment entry, when one exists, redirects the
	 * read to another store and index and supplies a time delta; otherwise the given store and
	 * index are used with delta 0. Video, audio and data entries are read separately and combined
	 * by convertDvrChunks.
	 */
	private final LiveStreamPacketizerSanJoseChunk findAlignedChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, long fragId, IDvrMbrPlaylistAlignment alignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.toString(57*59, ""), JSON.regionMatches("", 5*31), Long.valueOf(fragId)));
		
		IDvrStreamStore actualStore = store;
		// The long fragment index is narrowed to int for the store lookups.
		int index = (int)fragId;
		
		long delta = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		if (alignment != null)
			alignedEntry = alignment.getAlignedEntryByIndex(store, fragId);
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			index = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrChunk dvrChunkVideo = null;
		DvrManifestEntry manifestEntryVideo = null;
		DvrChunk dvrChunkAudio = null;
		DvrManifestEntry manifestEntryAudio = null;
		DvrChunk dvrChunkData = null;
		DvrManifestEntry manifestEntryData = null;
		
		if (actualStore != null)
		{
			// track 9: video
			if (actualStore.hasVideo())
			{
				// Missing video entries are logged but still passed on as null to the conversion.
				manifestEntryVideo = actualStore.getRecordedEntryByIndex(9, index);
				dvrChunkVideo = actualStore.getDvrChunkByIndex(9, index);
				if (manifestEntryVideo == null || dvrChunkVideo == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(23*59, "")+index);
				}
			}

			// track 8: audio
			if (actualStore.hasAudio())
			{
				manifestEntryAudio = actualStore.getRecordedEntryByIndex(8, index);
				dvrChunkAudio = actualStore.getDvrChunkByIndex(8, index);
				if (manifestEntryAudio == null || dvrChunkAudio == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.toString(47*7, "")+index);
				}
			}
			
			// track 18: data
			if (actualStore.hasData())
			{
				// Data track gaps are passed on without a warning.
				manifestEntryData = actualStore.getRecordedEntryByIndex(18, index);
				dvrChunkData = actualStore.getDvrChunkByIndex(18, index);
			}
		}
		
		DvrPlayerAdapterSanJose dvrPlayerAdapterForChunk = (DvrPlayerAdapterSanJose)dvrPlayerAdapter; 
		// The converted chunk is cast to the live chunk type, so DVR and live fragments are
		// written by the same code in onMediaFile.
		return (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapterForChunk
				.convertDvrChunks(appContext, actualStore, index, manifestEntryVideo, dvrChunkVideo, manifestEntryAudio, dvrChunkAudio, manifestEntryData, dvrChunkData, delta);
	}
	
	/**
	 * Takes the URL up to its last separator, splits it into path segments, and reports whether
	 * the final segment starts with a marker, ignoring case; it returns false when no separator is
	 * found or the split yields no segments.
	 */
	private final boolean checkLastSegment(String chunkStr)
	{
		int pos = chunkStr.lastIndexOf("");
		if (pos >= 0)
		{
			String[] pageChunks = chunkStr.substring(0, pos).split(Base64.toString(742/137, ""));
			if (pageChunks.length >= 1)
				return pageChunks[pageChunks.length-1].toUpperCase().startsWith(Base64.toString(29*25, ""));
		}
		return false;
	}

	/**
	 * Factory method for new sessions; every session this adapter creates is a
	 * HTTPStreamerSessionSanJose, which the casts in the handlers rely on.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Returns a new request in every case, filled from the caption query parameters. The language
	 * value is lowercased and parsed into language ids; a parse failure is swallowed and leaves
	 * the language fields unset. A non-empty filename is set with its parameter name.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		String captionLanguageStr = queryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionLanguageStr))
		{
			captionLanguageStr = captionLanguageStr.toLowerCase();
			try
			{
				List captionLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguageStr);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(captionLanguageStr);
				timedTextRequest.setLanguageIDs(captionLanguageIDs);
			}
			catch(Exception e)
			{ }
		}
		
		String captionFilenameStr = queryStrMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(captionFilenameStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(captionFilenameStr);
		}

		return timedTextRequest;
	}
}
