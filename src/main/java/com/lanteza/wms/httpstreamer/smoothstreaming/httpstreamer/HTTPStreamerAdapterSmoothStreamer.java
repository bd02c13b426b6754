/*
 * Serves Smooth Streaming over the server's HTTP connections: client manifests, media and data
 * fragments, a client access policy file, and HTTP publish requests. service receives every
 * message and passes real requests to serviceMsg, which picks a handler from the end of the
 * request path. The manifest and fragment handlers share one flow: decode the URL from a request
 * header, resolve the application context, get or create an HTTP session, resolve the stream name,
 * validate the session, and then serve live, DVR or on-demand content. A handler that cannot
 * answer yet stores its request on the connection's RtmpSessionInfo. service replays that request
 * on a later housekeeping message, until requestTimeout ends the wait with a 404. A request that
 * is neither answered nor stored gets a 404 in the handler's finally block.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Adapter registered for the Smooth Streaming protocol. It also acts as the IHTTPSessionFactory
 * passed to getOrCreateSession, so the session-creation callback at the end of this class is
 * reachable from the shared session lookup. Timeouts and query parameter names can be overridden
 * in init; every other field is per-adapter runtime state.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used as the logger category in every WMSLoggerFactory.getLogger call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so one switch affects every adapter instance. When set, URLs, manifest bodies and
	 * fragment sizes are printed to standard output alongside the normal logging.
	 */
	public static boolean doDebug = false;

	// client access policy file caching
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Path template for the policy file. init can replace it with a property.
	 * getClientAccessPolicyFile expands variables in it once and overwrites it with the result.
	 */
	protected String clientAccessPolicyPath = JSON.regionMatches("", 22 - 61);
	/**
	 * Becomes true after the first expansion with a known vhost, so variable expansion is not
	 * repeated on later requests.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in milliseconds of the last successful read attempt on an existing file. -1 means the
	 * file has never been found.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text. Null means nothing has been loaded, and the policy handler answers
	 * 404 while it stays null or empty.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Maximum age in milliseconds of a stored pending request. After a replay fails again past
	 * this age, service drops the request and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections that asked to close when idle. After this much
	 * time with no IO and nothing queued, the connection is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for persistent connections. It also bounds how long queued output
	 * may sit without shrinking before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Query parameter name for a play start offset. onManifest strips it from the renewed query
	 * string; fragment handlers read it to locate on-demand content.
	 */
	protected String playStartQueryParameter = JSON.regionMatches("", 106 + 46);
	/**
	 * Query parameter name for a play duration. It is handled the same way as the start parameter.
	 */
	protected String playDurationQueryParameter = Base64.toString(35 * 55, "");


	/**
	 * Per-client debug record, keyed in debugSessions by the session id parsed from fragment URLs.
	 * Its requests map holds fragments that have been requested but not yet written.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	/**
	 * One outstanding fragment request: its fragment type and start timecode as text.
	 * dumpDebugRequests prints these fields.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}


	/**
	 * Background printer for debugSessions. It calls dumpDebugRequests once a second with no exit
	 * condition. Any exception is printed and the outer loop restarts the inner loop, so the
	 * thread keeps running until the JVM stops.
	 */
	class DebugThread extends Thread
	{
		/**
		 * Adapter whose debug map is printed. It must be set before start, or the first dump
		 * throws and the loop keeps printing the failure.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter = null;

		public void run()
		{
			System.out.println(JSON.regionMatches("", 99 + 89));

			while(true)
			{
				try
				{
					while(true)
					{
						adapter.dumpDebugRequests();
						Thread.sleep(1000);
					}
				}
				catch (Exception e)
				{
					System.out.println(JSON.regionMatches("", 737 / 109)+e.toString());
				}
			}			
		}
	}

	/**
	 * The debug thread is started only when a debug session map exists. Field initializers run
	 * before this body, so the check sees the field values declared further down.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		if (debugSessions != null)
			debugThread.start();
	}

	/**
	 * super.init must run first, because it loads the properties read below. Each property lookup
	 * passes the current field value as its default, so a missing key keeps the value set in the
	 * declaration.
	 */
	public void init()
	{
	    super.init();
		setSessionProtocol(0);
		// The DVR player adapter is replaced with the Smooth Streaming one. The handlers below
		// cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, which works only after this
		// assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.toString(108 - 84, ""), clientAccessPolicyPath);

		requestTimeout = getProperties().getPropertyInt(Base64.toString(352 / 55, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.toString(14 - 18, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 59 + 38), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 126 + 114), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 47 + 89), playDurationQueryParameter);
	}

	/**
	 * Trims uriPart at the position that indexOf returns, when it returns one, and leaves the
	 * decision to the base class. When doDebug is set, the tested path and the result are logged.
	 */
	public boolean canHandle(String uriPart)
	{
		int qPos = uriPart.indexOf("");
		if (qPos >= 0)
			uriPart = uriPart.substring(0,qPos);
		
		boolean handled = super.canHandle(uriPart);
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.toString(59 * 39, "")+uriPart+Base64.toString(647 / 145, "")+handled);
		}
		return handled;
	}
	
	private DebugThread debugThread = null;
	private Map<String, DebugSession> debugSessions = null;

	/**
	 * Builds the whole report while holding the debugSessions lock, then prints it after releasing
	 * the lock, so console output does not block handlers that update the map. It writes one line
	 * per outstanding request, with session key, request key and fragment type. Null session
	 * entries are skipped.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", -26 - -29));
		synchronized(debugSessions)
		{
			for(String s:debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(s);
				if (debugSession == null)
					continue;
				for(String r:debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(r);
					sb.append(Base64.toString(406 / 74, "")+s+""+r+""+debugRequest.fragmentType+"\n");
				}
			}
		}
		if (sb.length() <= 0)
			return;

		System.out.println(sb.toString());
	}

	/**
	 * Two kinds of call arrive here. Messages of type 3 are housekeeping ticks: they replay a
	 * stored pending request, or they manage idle and stalled connections. Every other message is
	 * a real request and goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		long time = System.currentTimeMillis();
		if (requestMsg.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(127 + 110, ""));
			// The pending request is taken and cleared before the replay. A handler that still
			// cannot answer stores it again, and the check below tests exactly that.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(time, session, pendingRequest, responseMsg);
				// The timeout is measured from the request's creation time, not from the last
				// replay. For example, with requestTimeout 12000, a request created at t=0 that is
				// still unanswerable at t=12001 is cleared and answered with 404.
				if (rtmpSessionInfo.isPendingRequest() && (time-pendingRequest.getCreateTime() > requestTimeout))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 29 - -5)+requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMsg.setResponseCode(404);
				}
			}
			else
			{
				// Idle time is measured from the last read or write on the connection.
				// scheduledBytes counts output that has been queued but not yet sent.
				long timeout = time - session.getLastIoTime();					
				long scheduledBytes = session.getScheduledWriteBytes();
				boolean closeSession = false;

				// Nothing is queued. The stall snapshot is reset to -1, and the idle limit depends
				// on what the client asked for. For example, 600 ms without IO closes a
				// close-on-idle connection (600 >= 500) but keeps a persistent one open (600 <
				// 5000).
				if (scheduledBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeout >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (timeout >= tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}
				else
				{
					// check to see if we have scheduled bytes with no progress
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A changed queue size counts as progress, so the snapshot and its time are
					// renewed. Only an unchanged size that lasts longer than tcpKeepAliveTimeout
					// closes the connection. For example, 40000 bytes queued at t=0 and still
					// 40000 at t=5001 trigger a close.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(time);
					}
					else
					{
						if ((time-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}
		
				// While the connection stays open, every HTTP session served over it is touched
				// with the current time, so a session is not expired while its client is connected
				// but idle between requests.
				if (!closeSession)
				{
					// track activity for any associated HTTP sessions
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(time);
					}
				}
			}
		}
		else
		{
			serviceMsg(time,session,requestMsg,responseMsg);
		}
	}
	
	/**
	 * Routes one real request. Chunked messages go to the publish path before any parsing. The
	 * other requests are wrapped and dispatched by path suffix, and the first matching test wins.
	 * When no suffix matches, no handler runs and the response is left as it is. Exceptions are
	 * logged here and not passed on.
	 */
	public void serviceMsg(long time, IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(19 + 116, ""));
			
			if (requestMsg.isChunkedMsg())
			{
				onPublishChunked(time, session, requestMsg.getVHost(), requestMsg, responseMsg);
				return;
			}
			
			String uriPart = requestMsg.getPath();

			int qPos = uriPart.indexOf("");
			if (qPos >= 0)
				uriPart = uriPart.substring(0,qPos);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(requestMsg);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(responseMsg);
			

			IVHost vhost = requestMsg.getVHost();

			// The value of this request header sets whether the connection closes when idle.
			// service then uses it to choose between tcpTimeToLive and tcpKeepAliveTimeout. The
			// flag is set again on every request, so the latest request decides.
			String connectionHeader = httpStreamerRequest.getHeader(JSON.regionMatches("", 39 + 40));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.regionMatches("", 424 / 121)))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			if (uriPart.endsWith(Base64.toString(804 / 179, "")))
			{
				onManifest(time, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uriPart.endsWith(JSON.regionMatches("", 47 * 61)) || uriPart.endsWith(JSON.regionMatches("", 886 / 185)))
			{
				onISMVData(time, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uriPart.endsWith(Base64.toString(-9 - 20, "")))
			{
				onISMDData(time, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uriPart.endsWith(Base64.toString(3 - -42, "")))
			{
				onClientAccessPolicy(time, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uriPart.endsWith(Base64.toString(13 * 47, "")) || uriPart.indexOf(JSON.regionMatches("", 1 + 59)) >= 0)
			{
				onPublish(time, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.toString(23 * 5, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands variables in the path using the vhost's name and home path. If no vhost is set yet,
	 * the raw template is returned and expansion is tried again on the next call. After one
	 * successful expansion the expanded path is reused as it is.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String,String> serverContext = new HashMap<String,String>();
			serverContext.put(Base64.toString(29 + 57, ""), super.vhost.getName());
			serverContext.put(JSON.regionMatches("", 7 * 31), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, serverContext);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Answers from the cached text unless the cache is empty or older than
	 * CLIENTACCESSPOLICY_READ_FREQUENCY. For example, a read at t=1000 serves requests until
	 * t=6000, and the first request after that rereads the file. If the file is missing, the read
	 * time is not updated, so every request checks for the file again.
	 */
	public void onClientAccessPolicy(long time, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{
			if (clientAccessPolicyStr == null || (time - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{
						// Lines are joined with a newline after each one, so a trailing newline is
						// always added, whatever line endings the file uses.
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						while((line=br.readLine()) != null)
						{
							sb.append(line+"\n");
						}
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e2)
					{
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e2) {}
						}
					}
					lastClientAccessPolicyRead = time;
				}
			}

			boolean writeHeader = true;
			if (clientAccessPolicyStr == null)
				writeHeader = false;
			else if (clientAccessPolicyStr.length() == 0)
				writeHeader = false;
			
			// write response
			try
			{
				// Content is sent only when some text is cached. A null or empty cache gives 404.
				// The bytes come from getBytes(), so they use the platform default charset.
				if (writeHeader)
				{
					res.setHeader(Base64.toString(1733 / 254, ""), "");
					res.setHeader(JSON.regionMatches("", 29 * 53), "");
					res.setHeader(JSON.regionMatches("", 63 * 7), "");

					OutputStream outstr = res.getOutputStream();
					outstr.write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					res.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.toString(10 + 36, "")+e.toString());
			}		
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 2 + 58)+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the given session unchanged. When there is none, it builds a new session that is not
	 * registered anywhere and fills it from the request, so stream name resolution has request
	 * details to work with before a real session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession ihttpSession, IHTTPRequest httpRequest)
	{
		if (ihttpSession == null)
		{
			// create a phantom session
			ihttpSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				ihttpSession.extractHTTPRequestInfo(httpRequest);
		}
		return ihttpSession;
	}
	
	/**
	 * Produces the manifest. It first checks that the stream can start: for DVR, stores and
	 * playlists must be ready; for live, the packetizers must pass testPlaylistDuration. Then it
	 * validates the session and builds the manifest text for DVR, live or on-demand content,
	 * replaces placeholders in it and writes it. Each early return relies on the finally block,
	 * which stores the request when pendingRequest is set and otherwise answers 404.
	 */
	public void onManifest(long currentTimeMillis, IoSession session, IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean doneWriting = false;
		boolean pendingRequest = false;
		
		// Fetched before the try block because the finally block needs it to store a pending
		// request, even when parsing fails.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 9 * 37));

		try
		{
			// The request URL is read from a header, not from the request path. Without the
			// header, nothing is written and the result is a 404.
			String hdr = req.getHeader(JSON.regionMatches("", 39 - 59));
			if (hdr != null)
			{
				String url = HTTPStreamerUtils.urlDecode(hdr);
				
				if (doDebug)
				{
					System.out.println(Base64.toString(107 - 10, "")+url);
				}
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstance = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
				
				// resolve application
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(23 - -63, "")+url+JSON.regionMatches("", -61 - 43)+appName+""+appInstance);
					return;		// will be handled by 404 later on
				}
				// Stays null when the context is not the Smooth-specific type. The live branch
				// then uses its default minimum playlist duration of 20000 ms.
				HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContextSmoothStreamer = null;
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpStreamerApplicationContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;
				
				IApplicationInstance appInstObj = httpStreamerApplicationContext.getAppInstance();
				setThreadContext(appInstObj);
				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);
				// The DVR flag depends on the query parameters as well as the application. The
				// branches below test it before the live flag, so a DVR request on a live
				// application takes the DVR path.
				boolean isDvr = isDvr(appInstObj, queryParamMap);
				
				// Collects the store version chosen for each DVR stream while the streams are
				// checked. The map is saved in the new session's DvrSessionInfo, so later fragment
				// requests can use the same versions.
				Map<String, String> dvrStreamVersions = new HashMap<String, String>();				

				DvrPlaylistRequest playlistRequest = null;
				
				IDvrMbrPlaylistAlignment alignment = null;
				String dvrId = determineDvrId(isDvr, isRepeater);

				// create session
				String sessionId = null;				
				boolean isHTTPOriginServer = httpStreamerApplicationContext.isHTTPOriginOn();
				// In origin mode a licensing check runs at most once per 5000 ms, using a
				// timestamp shared by all requests. A failed check, and any exception inside it,
				// throws LicensingException. The outer catch logs it and the finally block answers
				// 404.
				if (isHTTPOriginServer)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;
						try
						{
							String filestr = (String)MediaStreamBase.sinfo.get("");
							String ns = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), filestr);
							if (ns.indexOf(JSON.regionMatches("", 19 * 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								ns.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 690 / 151))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}					
				}
				
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, httpStreamerApplicationContext, sessionId, streamDomainStr, isHTTPOriginServer, currentTimeMillis);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean isSessionCreate = sessionResponse.didCreate;

				// The stream name is resolved against a new phantom session built from the
				// request, not against the session just fetched. If nothing resolves, every branch
				// below is skipped and the finally block answers 404.
				HTTPStreamerStreamNameParts streamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstObj, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					ILiveStreamPacketizer lsp = null;
					SmoothStreamingLivePlaylist livePlaylist = null;

					// if this is a DVR start then let's determine if we're ready to start playing; if not we'll wait
					boolean isMBRPLaylist = false;
			    	
					if (isDvr)
			    	{
						// Content type 2 from the media reader marks a multi-bitrate playlist. In
						// that case the stream name refers to a playlist of entries rather than to
						// one stream.
						isMBRPLaylist = (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2); 
						if (isMBRPLaylist)
						{
					    	// The playlist is parsed from the resolved name and extension. An
					    	// unparsable playlist is logged and answered with 404.
					    	livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerApplicationContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
					    	if (livePlaylist == null)
					    	{
					    		WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(-51 - -31, "")+url);
					    		return;
					    	}
							
							boolean isMBRReady = true;
							List<String> playListNames = livePlaylist.getBitrates();
							List<Long> bitrateList = bitratesToLongs(playListNames);
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();

							// Checks every bitrate entry before it gives up, so repeater pulls
							// start for all entries in one pass. An entry whose name does not
							// resolve ends the loop, and the entries after it are not checked.
							for(String bitrate:playListNames)
							{
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
								HTTPStreamerStreamNameParts playlistEntryStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstObj, isRepeater, playlistEntry.getStreamName());
								if (playlistEntryStreamNameParts.resolvedName == null)
								{
									break;
								}

								if (isRepeater)
								{
									startDvrRepeat(httpStreamerApplicationContext, playlistEntryStreamNameParts.repeaterName);
								}

								streamName = playlistEntryStreamNameParts.resolvedName;
								
						    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName, true);
						    	// A missing manager or store means "wait" for a repeater, because
						    	// the stream may still be arriving, and "log and fail" otherwise.
						    	// In both cases the entry marks the playlist not ready and the
						    	// loop moves on to the next entry.
						    	if (dvrStreamManager == null)
						    	{
						    		if (isRepeater)
						    		{
						    			pendingRequest = true;
						    		}
						    		else
						    		{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 715 / 236), JSON.regionMatches("", 102 + 95), url, streamName));
						    		}
						    		isMBRReady = false;
									continue;
						    	}

						    	String versionStr = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName);
						    	
					    		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
					    		if (dvrStreamStore == null)
					    		{
						    		if (isRepeater)
						    		{
						    			pendingRequest = true;
						    		}
						    		else
						    		{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 180 / 53), Base64.toString(-64 - 31, ""), url, (versionStr==null)?streamName:versionStr));
						    		}
									isMBRReady = false;
									continue;
					    		}

					    		dvrStreamStores.add(dvrStreamStore);
							}
							
							// At least one entry is missing. A repeater wait ends as a stored
							// pending request, and every other case ends as a 404.
							if (!isMBRReady)
							{
								return;
							}

							// The playlist request is built once from the query parameters over
							// all collected stores. It is kept for the session's DvrSessionInfo
							// and for building the manifest later.
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStores, queryParamMap);

							// The stores exist but cannot yet cover the requested playlist window,
							// so the request waits instead of failing.
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
							{
								pendingRequest = true;
								isMBRReady = false;
							}
							if (!isMBRReady)
								return;
							
							// Computes how the bitrate stores line up with each other. Its id goes
							// into DvrSessionInfo, so fragment requests can map times to aligned
							// playlist indexes.
							if (alignment == null)
							{
								alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerApplicationContext, bitrateList, dvrStreamStores);
							}
						}
						else
						{
							// Single-stream DVR. The checks match the multi-bitrate loop, except
							// that every failure returns at once.
							if (streamNameParts.resolvedName == null)
							{
								return;
							}
							
							if (isRepeater)
							{
								startDvrRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
							}

							streamName = streamNameParts.resolvedName;

					    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName, true);
					    	if (dvrStreamManager == null)
					    	{
					    		if (isRepeater)
					    		{
					    			pendingRequest = true;
					        		return;
					    		}
					    		
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(60 - 37, ""), JSON.regionMatches("", -12 - 3), url, streamName));
								return;
					    	}
					    	
					    	String versionStr = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName);

					    	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
					    	
					    	if (dvrStreamStore == null)
					    	{
					    		if (isRepeater)
					    		{
					    			pendingRequest = true;
					        		return;
					    		}

								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 30 - 54), JSON.regionMatches("", 409 / 111), url, versionStr));
						    	return;
					    	}
					    	
					    	if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryParamMap);

					    	if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
					    	{
								pendingRequest = true;
					    		return;
					    	}
					    	
						}
			    	}
					else if (isLive)
					{
						MediaStreamMap mediaSteamMap = appInstObj.getStreams();
						isMBRPLaylist = (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2); 
						
						int minPlaylistStartDuration = 20000;
						if (httpStreamerApplicationContextSmoothStreamer != null)
							minPlaylistStartDuration = httpStreamerApplicationContextSmoothStreamer.getMinPlaylistStartDuration();
						
						if (isMBRPLaylist)
						{
					    	livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerApplicationContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
					    	if (livePlaylist == null)
					    	{
					    		WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(-8 + 16, "")+url);
					    		return;
					    	}
							
							boolean isMBRReady = true;
							List<String> playListNames = livePlaylist.getBitrates();
							// The same kind of pass as in the DVR loop. Each entry needs a Smooth
							// packetizer that passes the duration test. Missing packetizers store
							// the request for repeaters and are logged otherwise, and the loop
							// continues so every repeater pull is started.
							for(String bitrate:playListNames)
							{
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
								HTTPStreamerStreamNameParts playlistEntryStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstObj, isRepeater, playlistEntry.getStreamName());
								if (playlistEntryStreamNameParts.resolvedName == null)
								{
									break;
								}

								if (isRepeater)
								{
									startLiveStreamRepeat(httpStreamerApplicationContext, playlistEntryStreamNameParts.repeaterName);
								}
								
								streamName = playlistEntryStreamNameParts.resolvedName;

								ILiveStreamPacketizer entryPacketizer = mediaSteamMap.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer, false);
								if (entryPacketizer == null)
								{
									if (isRepeater)
									{
										pendingRequest = true;
									}									
									else
									{
										WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", -62 - 4)+streamName+JSON.regionMatches("", 23 * 5)+super.liveStreamPacketizer);
									}
									isMBRReady = false;
									continue;
								}
								
								LiveStreamPacketizerSmoothStreaming livePacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
								if (!livePacketizerSmoothStreaming.testPlaylistDuration(minPlaylistStartDuration))
								{
									pendingRequest = true;
									isMBRReady = false;
								}
							}
							if (!isMBRReady)
							{
								return;
							}
						}
						else
						{
							if (streamNameParts.resolvedName == null)
							{
								return;
							}

							if (isRepeater)
							{
								startLiveStreamRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
							}
							
							// The single-stream packetizer is kept in lsp. The manifest step below
							// reads its ISMC template from it, so it is captured only on this
							// path.
							lsp = mediaSteamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (lsp == null)
							{
								if (isRepeater)
								{
									pendingRequest = true;
									return;
								}								
								
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 119 - 88)+url+Base64.toString(299 / 47, "")+super.liveStreamPacketizer);
								return;
							}
							
							LiveStreamPacketizerSmoothStreaming livePacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)lsp;
							if (!livePacketizerSmoothStreaming.testPlaylistDuration(minPlaylistStartDuration))
							{
								pendingRequest = true;
								return;
							}
						}
					}					

					
					// Only a newly created session is given the stream identity and the DVR
					// context. A reused session keeps what its first manifest request stored. The
					// DVR info here also carries the versions, the playlist request and the
					// alignment id.
					if (isSessionCreate)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr )
						{
							String alignmentId = null;
							if (alignment != null)
								alignmentId = alignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId, dvrStreamVersions, playlistRequest, alignmentId));
						}
					}

					if (httpSession == null)
					{
				    	WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(23 * 53, "")+url+JSON.regionMatches("", 17 + 10)+appName+""+appInstance);
				    	return;		// will be handled by 404 later on
					}

					boolean validated = false;
					boolean isActive = false;

					if (httpSession != null)
					{
						// Validation and activity come back together. The session is registered on
						// the connection, so service keeps touching it while the TCP connection is
						// alive.
						HTTPStreamerSessionValid sessionValidResponse = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.toString(27 * 21, ""), httpSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						validated = sessionValidResponse.isValidated;
						isActive = sessionValidResponse.isActive;
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
				
					// An invalid session is answered with 403 but does not return. doneWriting
					// stops the finally block from adding its own code.
					if (!validated)
					{
				    	WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(43 * 41, "")+url+JSON.regionMatches("", 9 - -47));
						resp.setResponseCode(403);
						doneWriting = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						doneWriting = true;
						return;
					}
					else
					{
						// The create notification is sent once per session, because the getter
						// clears the flag.
						if (httpSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpSession, appInstObj);
						}

						// These checks run in a fixed order: the session must be accepted, then a
						// redirect is handled, then stream domain protection applies. Only the
						// first failing check sets the response.
						if (!httpSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							doneWriting = true;
						}
						else if(httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", -33 + 65)+url+JSON.regionMatches("", -11 - -10)+httpSession.getSessionId()+Base64.toString(40 + 45, "")+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							doneWriting = true;
						}
				        else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
				        {
				        	resp.setResponseCode(403);
							doneWriting = true;
				        }
						else
						{
							httpSession.touch(currentTimeMillis);

							// assign protocol specific information (used to generate manifest)
							if (isMBRPLaylist)
							{
								((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
							}
							
							if (isActive)
							{
								// Start and duration default to the session's values and can be
								// overridden by the query. They are removed from the map, so they
								// do not reach the renewed query string. A value that does not
								// parse, such as start=abc, leaves the session value in place.
								long playStart = (httpSession == null) ? 0L : httpSession.getPlayStart();
								long playDuration = (httpSession == null) ? -1L : httpSession.getPlayDuration();
								
								String startStr = queryParamMap.remove(playStartQueryParameter);
								if (startStr != null)
								{
									try
									{
										playStart = Long.parseLong(startStr);
									}
									catch (Exception e)
									{}
								}
	
								String durationStr = queryParamMap.remove(playDurationQueryParameter);
								if (durationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(durationStr);
									}
									catch (Exception e)
									{}
								}
	
								// The remaining query parameters, plus any user query string held
								// by the session, become the query text that the placeholder step
								// adds to fragment URLs in the manifest.
								String renewQueryStr = HTTPUtils.assembleQueryStr(queryParamMap);
					        	
	                            String userQueryStr = httpSession.getUserQueryStr();
	                            if (userQueryStr != null)
	                            {
	                                if (renewQueryStr.length() > 0)
	                                    renewQueryStr += "";
	                                renewQueryStr += userQueryStr;
	                            }

	                            String playlistData = "";
	                            boolean doReplaceValues = true;
								
								if (isLive || isDvr)
								{
									if (isDvr)
									{
										if (!isMBRPLaylist)
										{
									    	// Single-stream DVR manifest. The manager and store
									    	// are looked up again, using the version recorded on
									    	// the session. An empty playlist from the DVR adapter
									    	// ends the request with 404.
									    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamNameParts.resolvedName, true);
									    	if (dvrStreamManager == null)
									    	{
									    		return;
									    	}
											
								    		String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameParts.resolvedName);
									    	
									    	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);

										    if (dvrStreamStore == null)
											{
												return;
										    }

									    	if (playlistRequest == null)
												playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryParamMap);
									    	
									    	byte[] playlistBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerApplicationContext, dvrStreamStore, playlistRequest);
									    	if (ArrayUtils.isEmpty(playlistBytes))
									    		return;

								    		playlistData = new String(playlistBytes);
										}
										else if (livePlaylist != null)
									    {
								    		// Multi-bitrate DVR manifest. Each entry is given a
								    		// bitrate label: the SMIL value, which is the entry's
								    		// video bitrate when it is set, or else a bitrate
								    		// computed from the store from the converted playlist
								    		// start. A store missing for an entry skips that
								    		// entry.
								    		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								    		DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								    		long startTimePlaylist = 0L;
								    		Map<String, String> bitrateMap = new HashMap<String, String>();
								    		boolean doRemapBitrates = true;
								    		boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).isSmoothStreamingUseSMILBitrates();

							    			for(String bitrate:livePlaylist.getBitrates())
							    			{
								    			SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
							    				
												HTTPStreamerStreamNameParts tmp = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, playlistEntry.getStreamName());
								    			if (tmp.resolvedName == null)
								    			{
								    				break;
								    			}

								    			String tmpStreamName = tmp.resolvedName;
								    			
								    	    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, tmpStreamName, true);
						    	    			if (dvrStreamManager == null)
						    	    			{
						    	    				continue;
						    	    			}

								    			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, tmpStreamName));
								    			if (dvrStreamStore == null)
								    			{
								    				continue;
								    			}

								    			String vbr = bitrate;
								    			if (playlistEntry.getEntryBitrateVideo() > 0)
								    				vbr = playlistEntry.getEntryBitrateVideo()+"";
								    				
								    			// Converts the session's playlist request to the
								    			// store's time scale to get a start time for
								    			// computing the bitrate. If the conversion fails,
								    			// the previous entry's start time, or 0, is used.
								    			if (sessionPlaylistRequest != null)
								    			{
									    			DvrPlaylistRequest nativePlayListRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylistRequest);
									    			if (nativePlayListRequest != null)
									    			{
										    			startTimePlaylist = nativePlayListRequest.getPlaylistStart();
									    			}
								    			}
								    			
								    			String bitrateStr = isSmoothStreamingUseSMILBitrates ? vbr : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, startTimePlaylist)+"";
								    			// Labels are applied only if they are all different.
								    			// For example, two entries both computed as 800000
								    			// collide, so doRemapBitrates becomes false and the
								    			// playlist keeps its original keys.
								    			if (!bitrateMap.containsValue(bitrateStr))
								    			{
								    				bitrateMap.put(bitrate, bitrateStr);
								    				continue;
								    			}
								    			doRemapBitrates = false;
							    			}

								    		if (doRemapBitrates)
								    		{
								    			livePlaylist.remapBitrates(bitrateMap);
								    		}

								    		// The multi-bitrate manifest is built from the
								    		// session's DVR info, the playlist request and the
								    		// alignment. Bitrates are computed when SMIL bitrates
								    		// are not in use.
								    		playlistData = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerApplicationContext, queryParamMap, appInstObj, dvrSessionInfo, streamNameParts.resolvedName, !isSmoothStreamingUseSMILBitrates, livePlaylist, sessionPlaylistRequest, alignment);
													
											if (httpSession != null)
											{
											    // Every entry stream is added to the session's
											    // allowed stream domains, so fragment requests for
											    // any bitrate pass the domain check. Repeater
											    // streams are also locked for the session.
											    List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpStreamerApplicationContext.getStreamTypeStr());
											}
									    }
								    }
									else
									{
										// Multi-bitrate live manifest, assembled from the XML
										// pieces that each packetizer holds. The first pass picks
										// the bitrate labels and the audio source stream. The
										// second pass collects the quality levels and the audio
										// source's fragments.
										if (isMBRPLaylist)
										{
											if (livePlaylist != null)
											{
												String xmlSmoothStreamingMedia = "";
												boolean isVideo = false;
												String xmlStreamIndexVideo = "";
												String xmlQualityLevelsVideo = "";
												String xmlSamplesVideo = "";
												boolean isAudio = false;
												boolean isData = false;
												boolean isProtection = false;
												String xmlStreamIndexAudio = "";
												String xmlQualityLevelAudio = "";
												String xmlSamplesAudio = "";
												String xmlData = "";
												String xmlProtection = "";
												MediaStreamMap mediaSteamMap = appInstObj.getStreams();
												Map<String, String> bitrateMap = new HashMap<String, String>();
												boolean doRemapBitrates = true;
												boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).isSmoothStreamingUseSMILBitrates();
												String audioSourceStreamName = null;
												String audioStreamName = livePlaylist.getAudioStreamName();
												String firstStreamName = null;

												// The audio source is the entry matching the
												// playlist's audio stream name. The first entry with
												// a packetizer is kept as the fallback. Entries
												// without a packetizer are skipped in both passes.
												for(String bitrate:livePlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts tmp = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, playlistEntry.getStreamName());
													if (tmp.resolvedName == null)
													{
														break;
													}

													ILiveStreamPacketizer entryPacketizer = mediaSteamMap.getLiveStreamPacketizer(tmp.resolvedName, super.liveStreamPacketizer, false);
													if (entryPacketizer == null)
													{
														continue;
													}

													LiveStreamPacketizerSmoothStreaming entrySmoothPacketizer = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
													if (firstStreamName == null)
														firstStreamName = tmp.resolvedName;
													if (tmp.resolvedName.equals(audioStreamName))
														audioSourceStreamName = tmp.resolvedName;

													String vbr = bitrate;
													if (playlistEntry.getEntryBitrateVideo() > 0)
														vbr = playlistEntry.getEntryBitrateVideo()+"";

													String bitrateStr = isSmoothStreamingUseSMILBitrates ? vbr : entrySmoothPacketizer.getVideoBitrate()+"";
													if (!bitrateMap.containsValue(bitrateStr))
													{
														bitrateMap.put(bitrate, bitrateStr);
														continue;
													}
													doRemapBitrates = false;
												}

												if (doRemapBitrates)
												{
													livePlaylist.remapBitrates(bitrateMap);
												}

												// fall back to the first available stream as the audio source
												if (audioSourceStreamName == null)
													audioSourceStreamName = firstStreamName;

												// Each quality level gets the next index in its
												// placeholder. The final count fills the stream
												// index placeholder below. For example, three
												// entries with packetizers get indexes 0, 1 and 2,
												// and the count is 3.
												int qualityLevelIndex = 0;
												for(String bitrate:livePlaylist.getBitrates())
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts tmp = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, playlistEntry.getStreamName());
													if (tmp.resolvedName == null)
													{
														break;
													}

													ILiveStreamPacketizer entryPacketizer = mediaSteamMap.getLiveStreamPacketizer(tmp.resolvedName, super.liveStreamPacketizer, false);
													if (entryPacketizer == null)
													{
														continue;
													}

													LiveStreamPacketizerSmoothStreaming entrySmoothPacketizer = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
													String qualityLevelVideo = entrySmoothPacketizer.getXMLQualityLevelVideo().replace(Base64.toString(817 / 117, ""), bitrate).replace(Base64.toString(668 / 172, ""), JSON.regionMatches("", 40 + 47)+qualityLevelIndex+"");
													qualityLevelIndex++;

													// The audio source entry supplies the media header,
													// the audio track, the video stream index, the
													// samples, the data and the protection pieces, plus
													// the track flags. At this point
													// xmlQualityLevelsVideo is set to this entry's
													// level, and every other entry appends its level
													// after it.
													if (tmp.resolvedName.equals(audioSourceStreamName))
													{
														isVideo = entrySmoothPacketizer.isXMLIsVideo();
														isAudio = entrySmoothPacketizer.isXMLIsAudio();
														isData = entrySmoothPacketizer.isXMLIsData();
														isProtection = entrySmoothPacketizer.isXMLIsProtection();
														String qualityLevelAudioTemplate = entrySmoothPacketizer.getXMLQualityLevelAudio();
														int audioBitrate = entrySmoothPacketizer.getAudioBitrate();
														String audioBitrateStr = audioBitrate+"";
														String playlistAudioBitrate = null;
														// A playlist-level audio bitrate is used only with
														// SMIL bitrates enabled. The numeric entry value
														// wins over the string attribute. Otherwise the
														// packetizer's measured audio bitrate is used.
														if (livePlaylist.getEntryBitrateAudio() > 0)
															playlistAudioBitrate = livePlaylist.getEntryBitrateAudio()+"";
														else if (livePlaylist.getAudioBitrate() != null)
															playlistAudioBitrate = livePlaylist.getAudioBitrate();
														if (isSmoothStreamingUseSMILBitrates && playlistAudioBitrate != null)
															audioBitrateStr = playlistAudioBitrate;

														String qualityLevelAudio = qualityLevelAudioTemplate.replace(Base64.toString(729 / 160, ""), audioBitrateStr);
														xmlSmoothStreamingMedia = entrySmoothPacketizer.getXMLSmoothStreamingMedia();
														xmlStreamIndexVideo = entrySmoothPacketizer.getXMLStreamIndexVideo();
														xmlQualityLevelsVideo = qualityLevelVideo;
														xmlSamplesVideo = entrySmoothPacketizer.getXMLSamplesVideo();
														xmlStreamIndexAudio = entrySmoothPacketizer.getXMLStreamIndexAudio();
														xmlQualityLevelAudio = qualityLevelAudio;
														xmlSamplesAudio = entrySmoothPacketizer.getXMLSamplesAudio();
														xmlData = entrySmoothPacketizer.getXMLData();
														xmlProtection = entrySmoothPacketizer.getXMLProtection();
														continue;
													}
													xmlQualityLevelsVideo = xmlQualityLevelsVideo+qualityLevelVideo;
												}

												// The sections are added in a fixed order: prefix,
												// media header, audio track, video track, data,
												// protection, closing tag. Each track is included
												// only when the audio source's packetizer reports
												// it.
												StringBuffer sb = new StringBuffer();
												sb.append(Base64.toString(1163 / 247, ""));
												sb.append(xmlSmoothStreamingMedia);
												if (isAudio)
												{
													sb.append(xmlStreamIndexAudio);
													sb.append(xmlQualityLevelAudio);
													sb.append(xmlSamplesAudio);
													sb.append(JSON.regionMatches("", 101 + 108));
												}
												if (isVideo)
												{
													sb.append(xmlStreamIndexVideo.replace(JSON.regionMatches("", 82 - 18), qualityLevelIndex+""));
													sb.append(xmlQualityLevelsVideo);
													sb.append(xmlSamplesVideo);
													sb.append(Base64.toString(676 / 155, ""));
												}
												if (isData)
												{
													sb.append(xmlData);
												}
												if (isProtection)
												{
													sb.append(xmlProtection);
												}
												sb.append(JSON.regionMatches("", 1186 / 185));
												playlistData = sb.toString();
											}

											if (httpSession != null)
											{
										    	List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerApplicationContext.getStreamTypeStr());
											}
										}
										else
										{
											// Single-stream live manifest. The packetizer's ISMC
											// template has its bitrate placeholders replaced with
											// the current video and audio bitrates.
											if (lsp == null)
											{
												return;
											}

											String xmlISMC = ((LiveStreamPacketizerSmoothStreaming)lsp).getXMLISMC();
			    							int mbrMaxVideoBitrare = ((LiveStreamPacketizerSmoothStreaming)lsp).getVideoBitrate();
			    							int mbrMaxAudioBitrare = ((LiveStreamPacketizerSmoothStreaming)lsp).getAudioBitrate();
		
			    							playlistData = xmlISMC.replace(Base64.toString(39 + 78, ""), mbrMaxVideoBitrare+"").replace(Base64.toString(6 + 18, ""), mbrMaxAudioBitrare+"");
										}
		    					    }
								}
								else
								{
									// On-demand manifest, taken from the session's index for the
									// resolved stream, start and duration. A missing index ends
									// with 404.
									IHTTPStreamerSmoothStreamerIndex httpSessionSmoothStreamingIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerApplicationContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (httpSessionSmoothStreamingIndex == null)
									{
										return;
									}
									httpSession.addStreamDomainStrs(httpSessionSmoothStreamingIndex.getStreamNames());
									playlistData = httpSessionSmoothStreamingIndex.getPlaylistStr();
								}
								
								httpSession.touch(currentTimeMillis);
								
	                            // Placeholders in the manifest are replaced with the query
	                            // parameter names, the renewed query string (with and without a
	                            // trailing separator), and the session id. In origin mode no
	                            // session id is inserted.
	                            if (doReplaceValues)
								{
									String tmpQueryStr = renewQueryStr.replace("", Base64.toString(51 * 7, ""));							
	                        		playlistData = playlistData.replace(Base64.toString(-61 - -54, ""), playStartQueryParameter).replace(Base64.toString(15 - 50, ""), playDurationQueryParameter).replace(JSON.regionMatches("", 45 * 49), (tmpQueryStr.length()>0)?""+tmpQueryStr:"").replace(Base64.toString(22 + 94, ""), (tmpQueryStr.length()>0)?""+tmpQueryStr+JSON.regionMatches("", 61 + 9):"");
	
									if (isHTTPOriginServer)
									{
										playlistData = playlistData.replace(Base64.toString(-37 - -8, ""), "");											                            	
									}
									else
									{
										playlistData = playlistData.replace(Base64.toString(65 + 74, ""), httpSession.getSessionId());											                            	
									}
								}

								if (doDebug)
								{
									System.out.println(JSON.regionMatches("", -55 - -32)+playlistData);
								}
								
					    		// send response
					    		if (httpSession != null)
					    			httpSession.addUserHTTPHeaders(resp);
					    		// Cache headers come from the Smooth context's playlist setting.
					    		// The body is written with the platform default charset. The
					    		// session's IO counter counts body plus header bytes as one
					    		// message.
					    		resp.setHeader(Base64.toString(34 - 49, ""), "");
						    	resp.setHeader(Base64.toString(191 / 59, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlPlaylist());
								resp.setHeader(JSON.regionMatches("", 95 + 20), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlPlaylist());
						        resp.setHeader(Base64.toString(200 / 50, ""),  getHTTPDate());
					    		byte[] playlistBytes = playlistData.getBytes();
				    			OutputStream outstr = resp.getOutputStream();
				    			outstr.write(playlistBytes);
					    		doneWriting = true;
					    		httpSession.touch(currentTimeMillis);

								if (playlistBytes != null && httpSession != null)
								{
									httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + resp.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.toString(472 / 157, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// This runs for every exit that wrote nothing, including early returns and exceptions.
			// A stored request is replayed by service on the next tick, and any other case becomes
			// a 404.
			if (!doneWriting)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

	/**
	 * Serves one media fragment. The session id, fragment type, bitrate and start timecode come
	 * from the fragment URL. The bytes come from DVR stores, live packetizers or the on-demand
	 * index. Fragments that are not available yet are stored as pending requests, so a client
	 * asking ahead of the live edge waits up to requestTimeout.
	 */
	public void onISMVData(long currentTimeMillis, IoSession session, IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean doneWriting = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(978 / 217, ""));
		
		try
		{
			String hdr = req.getHeader(JSON.regionMatches("", 108 + 17));
			if (hdr != null)
			{
				String url = HTTPStreamerUtils.urlDecode(hdr);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, true);


				String appName = smoothStreamingURL.getAppName();
				String appInstance = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();

				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);

				// resolve application
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(74 + 32, "")+url+JSON.regionMatches("", -34 - -9)+appName+""+appInstance);
					return;		// will be handled by 404 later on
				}
				HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContextSmoothStreamer = null;
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpStreamerApplicationContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;
				
				IApplicationInstance appInstObj = httpStreamerApplicationContext.getAppInstance();
				setThreadContext(appInstObj);
				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);
				boolean isDvr = isDvr(appInstObj, queryParamMap);

				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// An unparsable fragment URL is logged and answered with 404 before any session
				// work.
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(url);
				
				if (smoothStreamerFragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(49 - 21, "")+url+"");
					return;
				}
				
				DebugSession ds = null;
				DebugRequest dr = null;

				// Debug tracking adds the fragment to its session's outstanding list, and the
				// entry is removed once the fragment is written. All access is under the
				// debugSessions lock, which the debug thread also takes.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						ds = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						if (ds == null)
						{
							ds = new DebugSession();
							ds.sessionId = smoothStreamerFragmentId.getSessionId();
							debugSessions.put(ds.sessionId, ds);
						}
						dr = ds.requests.get(smoothStreamerFragmentId.getChunkId()+"");
						if (dr == null)
						{
							dr = new DebugRequest();
							dr.fragmentType = smoothStreamerFragmentId.getFragmentType();
							dr.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							ds.requests.put(dr.startTimecode, dr);
						}
					}
				}

				String sessionId = smoothStreamerFragmentId.getSessionId();

				boolean isHTTPOriginServer = httpStreamerApplicationContext.isHTTPOriginOn();
				if (isHTTPOriginServer)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;
						try
						{
							String filestr = (String)MediaStreamBase.sinfo.get("");
							String ns = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), filestr);
							if (ns.indexOf(JSON.regionMatches("", -36 - 15)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									ns.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(59 * 9, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}					
				}
				
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, httpStreamerApplicationContext, sessionId, streamDomainStr, isHTTPOriginServer, currentTimeMillis);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean isSessionCreate = sessionResponse.didCreate;

				// Unlike the manifest, resolution here uses the real session when one exists,
				// falling back to a phantom.
				HTTPStreamerStreamNameParts streamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
				{
					return;
				}
								
				// create session
				if (isSessionCreate)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr )
					{
						// A session first created by a fragment request gets DVR info without
						// versions, a playlist request or an alignment id. The getOrDetermine
						// calls below then pick versions as they are needed.
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj,dvrId));
					}
				}
				
				if (httpSession == null)
				{
					return;		// will be handled by 404 later on
				}
				
				boolean validated = false;
				boolean isActive = false;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValidResponse = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.regionMatches("", 55 - 51), httpSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
					validated = sessionValidResponse.isValidated;
					isActive = sessionValidResponse.isActive;
					httpSession.getSessionType();
					rtmpSessionInfo.addHTTPSession(httpSession);
				}
			
				if (!validated)
				{
			    	WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(-33 - -22, "")+url+JSON.regionMatches("", 25 * 9));
					resp.setResponseCode(403);
					doneWriting = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					doneWriting = true;
					return;
				}
				else
				{
					if (httpSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpSession, appInstObj);
					}

					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						doneWriting = true;
					}
					else if(httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(selfClass).info(Base64.toString(10 - 34, "")+url+Base64.toString(21 * 25, "")+httpSession.getSessionId()+Base64.toString(37 * 25, "")+httpSession.getRedirectSessionURL());
						
						httpSession.doSessionRedirect(resp);
						doneWriting = true;
					}
				    else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
				    {
				    	resp.setResponseCode(403);
				    	doneWriting = true;
				    }
					else
					{
						long playStart = (httpSession == null) ? 0L : httpSession.getPlayStart();
						long playDuration = (httpSession == null) ? -1L : httpSession.getPlayDuration();
						
						// The values are read with get, not remove, because queryParamMap is not
						// reused to build a query string in this handler.
						String startStr = queryParamMap.get(playStartQueryParameter);
						if (startStr != null)
						{
							try
							{
								playStart = Long.parseLong(startStr);
							}
							catch (Exception e)
							{}
						}

						String durationStr = queryParamMap.get(playDurationQueryParameter);
						if (durationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(durationStr);
							}
							catch (Exception e)
							{}
						}

						PacketFragmentList packetList = null;

						
						if (isDvr)
			    		{
							boolean isMBRPLaylist = (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							
							// In the DVR path only fragment types 8 and 9 are served; any other
							// type returns and is answered with 404. Type 8 is served from the
							// first playlist entry and type 9 from the entry for the requested
							// bitrate.
							int fragmentType = smoothStreamerFragmentId.getFragmentType();
				    		if (fragmentType != 9 && fragmentType != 8)
				    		{
				    			return;
				    		}

				    		// Converts the fragment start time to milliseconds by dividing by
				    		// 10000. For example, 20000000 becomes 2000. The DVR lookups take
				    		// milliseconds.
				    		long startTimecodeM_SEC = smoothStreamerFragmentId.getStartTimecode()/10000;

				    		if (!isMBRPLaylist)
		    				{			    		    		
		    		    		if (isRepeater)
		    		    		{
		    		    			startDvrRepeat(httpStreamerApplicationContextSmoothStreamer, streamNameParts.repeaterName);
		    		    		}

		    		    	   	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamNameParts.resolvedName, true);
		    		    	   	if (dvrStreamManager == null)
		    		    	   	{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 52 - -38), JSON.regionMatches("", 55 * 5), url, streamNameParts.resolvedName));
		    		    			return;
		    		    	   	}
		    		    	   	
		    		    	   	String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameParts.resolvedName);

		    		    	   	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
		    		    	   	if (dvrStreamStore == null)
		    		    	   	{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 341 / 85), Base64.toString(42 + 104, ""), url, versionStr));
		    		    			return;
		    		    	   	}
		        		    	
		    		    	   	packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC);
				    		}
				    		else
				    		{
				    			// A multi-bitrate DVR fragment depends on the playlist stored on
				    			// the session by its manifest request. Without it, the request
				    			// ends with 404.
				    			SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
				    			if (smoothStreamingLivePlaylist == null)
				    			{
				    				return;
				    			}

    			    			if (fragmentType == 8)
			    				{
			    					SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);
									HTTPStreamerStreamNameParts audioStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, entry.getStreamName());
									if (audioStreamNameParts.resolvedName == null)
									{
										return;
									}

		    		    			if (isRepeater)
		    		    			{
				    		    		startDvrRepeat(httpStreamerApplicationContextSmoothStreamer, audioStreamNameParts.repeaterName);
		    		    			}
		    		    			
		    		    			String audioStreamName = audioStreamNameParts.resolvedName;
		    		    			
		    		    	    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, audioStreamName, true);
		    		    			if (dvrStreamManager == null)
			    		    	   	{
			    		    			return;
			    		    	   	}
			    		    	   	
			    		    	   	String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, audioStreamName);

			    		    	   	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
			    		    	   	if (dvrStreamStore == null)
			    		    	   	{
			    		    	   		return;
			    		    	   	}
			    		    	   	
		    		    			// With an alignment, the time is first turned into an aligned
		    		    			// playlist index, so every bitrate returns the fragment at the
		    		    			// same position. Without one, the fragment is looked up by
		    		    			// time in this store.
		    		    			IDvrMbrPlaylistAlignment alignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
			    		    	   	if (alignment != null)
			    		    	   	{
			    		    	   		long lclIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC, alignment);
			    		    	   		packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, lclIndex, alignment);
			    		    	   	}
			    		    	   	else
			    		    	   	{
				    		    	   packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC);
			    		    	   	}	
			    				}
			    				else if (fragmentType == 9)
			    				{
			    					// An unknown bitrate falls back to the first entry, so the
			    					// client still gets video instead of an error.
			    					SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
		    		    			if (entry == null)
		    		    			{
		    		    				entry = smoothStreamingLivePlaylist.get(0);
		    		    			}

			    					HTTPStreamerStreamNameParts videoStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, entry.getStreamName());
			    					if (videoStreamNameParts.resolvedName == null)
									{
										return;
									}

		    		    			if (isRepeater)
		    		    			{
				    		    		startDvrRepeat(httpStreamerApplicationContextSmoothStreamer, videoStreamNameParts.repeaterName);
		    		    			}
		    		    			
		    		    			String videoStreamName = videoStreamNameParts.resolvedName;
		    		    			
		    		    	    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, videoStreamName, true);
		    		    			if (dvrStreamManager == null)
			    		    	   	{
			    		    			return;
			    		    	   	}
			    		    	   	
			    		    	   	String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, videoStreamName);

			    		    	   	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
			    		    	   	if (dvrStreamStore == null)
			    		    	   	{
			    		    	   		return;
			    		    	   	}

			    		    	   	IDvrMbrPlaylistAlignment alignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
			    		    	   	if (alignment != null)
			    		    	   	{
			    		    	   		long lclIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC, alignment);
			    		    	   		packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, lclIndex, alignment);
			    		    	   	}
			    		    	   	else
			    		    	   	{
				    		    	   packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC);
			    		    	   	}

			    		    	   	// fall back to the first playlist entry
			    		    	   	if (packetList == null && entry.getIndex() > 0)
			    		    	   	{
			    		    	   		SmoothStreamingLivePlaylistEntry tmp = smoothStreamingLivePlaylist.get(0);

					    		    	videoStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, tmp.getStreamName());
			    						if (videoStreamNameParts.resolvedName == null)
										{
											return;
										}

				    		    		videoStreamName = videoStreamNameParts.resolvedName;

				        		    	dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, videoStreamName, true);
				        		    	if (dvrStreamManager == null)
				    		    	    {
				    		    			return;
				    		    	    }
				    		    	   	
				    		    	   	versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, videoStreamName);

				    		    	   	dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);
				    		    	   	if (dvrStreamStore == null)
				    		    	   	{
				    		    	   		return;
				    		    	   	}
				    		    	   	
				    		    	   	alignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
				    		    	   	if (alignment != null)
				    		    	   	{
				    		    	   		long lclIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC, alignment);
				    		    	   		packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerApplicationContext, dvrStreamStore, fragmentType, lclIndex, alignment);				    		    	   	
				    		    	   	}
				    		    	   	else
				    		    	   	{
				    		    	   		packetList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerApplicationContext, dvrStreamStore, fragmentType, startTimecodeM_SEC);
				    		    	   	}
			    		    	   	}
			        		    }
				    		}
				    	}
				    	else if (isLive)
						{
				    		boolean isMBRPLaylist = (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2); 
				    		MediaStreamMap mediaSteamMap = appInstObj.getStreams();
					    	// This cast assumes a Smooth-specific context. The tolerance lets a
					    	// requested video time match a nearby keyframe in the packetizer.
					    	int keyFrameAlignmentTolerance = httpStreamerApplicationContextSmoothStreamer.getKeyFrameAlignmentTolerance();
					    	
			    		    if (isMBRPLaylist)
			    			{
    			    			SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
    			    			if (smoothStreamingLivePlaylist == null)
    			    			{
    			    				return;
    			    			}
    			    			
	    		    			if (smoothStreamerFragmentId.getFragmentType() == 8)
	    		    			{
	    		    				SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);
									HTTPStreamerStreamNameParts audioStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, entry.getStreamName());
									if (audioStreamNameParts.resolvedName == null)
									{
										return;
									}
			    	    			ILiveStreamPacketizer liveStreamPacketizer = mediaSteamMap.getLiveStreamPacketizer(audioStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    				if (liveStreamPacketizer == null)
				    				{
			    						return;
		    						}						    	
	    		    				// Live audio for multi-bitrate playlists always comes from the
	    		    				// first entry's packetizer, using the raw timecode and the
	    		    				// info flag from the URL.
	    		    				packetList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
	    		    			}
	    		    			else if (smoothStreamerFragmentId.getFragmentType() == 9)
	    		    			{
		    		    			SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
		    		    			if (entry == null)
		    		    			{
		    		    				entry = smoothStreamingLivePlaylist.get(0);
		    		    			}
									HTTPStreamerStreamNameParts videoStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, entry.getStreamName());
									if (videoStreamNameParts.resolvedName == null)
									{
										return;
									}

			    					ILiveStreamPacketizer liveStreamPacketizer = mediaSteamMap.getLiveStreamPacketizer(videoStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    				if (liveStreamPacketizer == null)
				    				{
			    						return;
		    						}						    	
		    		    			packetList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
	    		    			
		    		    			// fall back to the first playlist entry
		    		    			if (packetList == null && entry.getIndex() > 0)
				    		    	{
		    		    				videoStreamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, smoothStreamingLivePlaylist.get(0).getStreamName());
		    		    				if (videoStreamNameParts.resolvedName == null)
										{
											return;
										}

				    					liveStreamPacketizer = mediaSteamMap.getLiveStreamPacketizer(videoStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
					    				if (liveStreamPacketizer == null)
					    				{
				    						return;
			    						}						    	
		    		    				packetList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
				    		    	}
	    		    			}
			    			}
			    			else
			    			{
				        		ILiveStreamPacketizer liveStreamPacketizer = mediaSteamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    			if (liveStreamPacketizer == null)
				    			{
				    				WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 314 / 74)+url+JSON.regionMatches("", 39 * 53)+super.liveStreamPacketizer);
				    				return;
				    			}

				    			LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
			    				if (smoothStreamerFragmentId.getFragmentType() == 9)
			    				{
			    					packetList = packetizer.getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
			    				}
			    				else if (smoothStreamerFragmentId.getFragmentType() == 8)
			    				{
				    				packetList = packetizer.getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
			    				}
			    			}
			    		    
			    		    ((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(smoothStreamerFragmentId, packetList);
						}
				    	else
						{
			    			IHTTPStreamerSmoothStreamerIndex httpSessionSmoothStreamingIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerApplicationContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);

					    	if (httpSessionSmoothStreamingIndex == null)
							{
								return;
							}

						    packetList = httpSessionSmoothStreamingIndex.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());

							((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(smoothStreamerFragmentId, packetList);
						}
					    
						// No packets counts as "not yet available", not as an error. The request
						// is stored and replayed until requestTimeout turns it into a 404.
						if (packetList == null)
						{
							if (doDebug)
							{
								System.out.println(Base64.toString(356 / 54, "")+url+"");
							}
							pendingRequest = true;
							return;
						}
						else
						{
							// The play log entry is written once per session, because the flag is
							// set on the first check.
							if (!httpSession.checkAndSetPlayLogged())
							{
								WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.regionMatches("", 23 * 63), "", 200, httpSession.getStreamName());
							}
					    		
		    				if (httpSession != null)
		    					httpSession.addUserHTTPHeaders(resp);
						}

						resp.setHeader(JSON.regionMatches("", 101 + 31), "");
						resp.setHeader(JSON.regionMatches("", 59 * 51), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlMediaChunk());
						resp.setHeader(Base64.toString(19 - 3, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlMediaChunk());
						resp.setHeader(JSON.regionMatches("", 9 - 19),  getHTTPDate());
						OutputStream fout = resp.getOutputStream();
						// When the output stream supports direct buffer references, fragments are
						// passed with the extra true argument. Otherwise they are copied through
						// the normal write. outCount adds up the bytes of all fragments.
						IFasterByteArrayWriteReference fbf = null;
						if (fout instanceof IFasterByteArrayWriteReference)
							fbf = (IFasterByteArrayWriteReference)fout;
						
						int outCount = 0;
						
						for(IPacketFragment packetFragment:packetList.getFragments())
						{
							if (fbf!=null)
								fbf.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen(), true);
							else
								fout.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
							outCount += packetFragment.getLen();
						}
						// The stream's media counter counts only the body bytes. The session
						// counter also adds the header size, so the two counters differ by the
						// header length.
						if (httpSession != null)
						{
							IMediaStream stream = httpSession.getStream();
							if (stream != null)
							{
								stream.getMediaIOPerformance().incrementMessagesOut(outCount, 1);
							}
							httpSession.getIOPerformanceCounter().incrementMessagesOut(outCount + resp.getHeaderSize(), 1);
						}
						if (doDebug)
						{
							System.out.println(Base64.toString(-23 - -5, "")+url+Base64.toString(-29 - -22, "")+outCount);
						}
						doneWriting = true;
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								if (dr != null)
									ds.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.toString(166 / 35, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!doneWriting)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

	/**
	 * Serves data-track fragments. Only non-DVR live requests produce output, using the
	 * packetizer's data packet for the start timecode. Every other mode writes nothing, and the
	 * request ends with 404. A packet that is not available yet makes the request pending.
	 */
	public void onISMDData(long currentTimeMillis, IoSession session, IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean doneWriting = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.toString(29 * 31, ""));
		
		try
		{
			String hdr = req.getHeader(JSON.regionMatches("", -36 - 33));
			if (hdr != null)
			{
				String url = HTTPStreamerUtils.urlDecode(hdr);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, true);

				String appName = smoothStreamingURL.getAppName();
				String appInstance = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();

				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
				
				// resolve application
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(4 - 17, "")+url+JSON.regionMatches("", 29 * 61)+appName+""+appInstance);
					return;		// will be handled by 404 later on
				}

				HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContextSmoothStreamer = null;
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpStreamerApplicationContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;

				
				IApplicationInstance appInstObj = httpStreamerApplicationContext.getAppInstance();
				setThreadContext(appInstObj);
				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);
				boolean isDvr = isDvr(appInstObj, queryParamMap);

				String dvrId = determineDvrId(isDvr, isRepeater);
				
				SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(url);
				
				if (smoothStreamerFragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(17 * 37, "")+url+"");
					return;
				}

				
				DebugSession ds = null;
				DebugRequest dr = null;

				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						ds = debugSessions.get(smoothStreamerFragmentId.getSessionId());
						if (ds == null)
						{
							ds = new DebugSession();
							ds.sessionId = smoothStreamerFragmentId.getSessionId();
							debugSessions.put(ds.sessionId, ds);
						}
						dr = ds.requests.get(smoothStreamerFragmentId.getChunkId()+"");
						if (dr == null)
						{
							dr = new DebugRequest();
							dr.fragmentType = smoothStreamerFragmentId.getFragmentType();
							dr.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
							ds.requests.put(dr.startTimecode, dr);
						}
					}
				}

				String sessionId = smoothStreamerFragmentId.getSessionId();
				
				// create session
				boolean isHTTPOriginServer = httpStreamerApplicationContext.isHTTPOriginOn();
				if (isHTTPOriginServer)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;
						try
						{
							String filestr = (String)MediaStreamBase.sinfo.get("");
							String ns = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), filestr);
							if (ns.indexOf(Base64.toString(36 + 105, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									ns.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(647 / 116, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}										
				}
				
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, httpStreamerApplicationContext, sessionId, streamDomainStr, isHTTPOriginServer, currentTimeMillis);

				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean isSessionCreate = sessionResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = HTTPStreamerAdapterSmoothStreamer.this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstObj, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
				{
					return;
				}
								
				// create session
				if (isSessionCreate)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr )
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj,dvrId));
					}
				}
				
				if (httpSession == null)
				{
					return;		// will be handled by 404 later on
				}
				
				boolean validated = false;
				boolean isActive = false;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValidResponse = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.regionMatches("", 453 / 111), httpSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
					validated = sessionValidResponse.isValidated;
					isActive = sessionValidResponse.isActive;
					httpSession.getSessionType();
					rtmpSessionInfo.addHTTPSession(httpSession);
				}
			
				if (!validated)
				{
			    	WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 43 * 57)+url+JSON.regionMatches("", 41 - 2));
					resp.setResponseCode(403);
					doneWriting = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					doneWriting = true;
				}
				else
				{
					if (httpSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpSession, appInstObj);
					}

					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						doneWriting = true;
					}
					else if(httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", 19 * 7)+url+JSON.regionMatches("", 41 * 37)+httpSession.getSessionId()+JSON.regionMatches("", 15 * 57)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						doneWriting = true;
					}
			        else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
			        {
			        	resp.setResponseCode(403);
						doneWriting = true;
			        }
					else
					{
				    	if (!isDvr && isLive)
				    	{
				    		MediaStreamMap mediaSteamMap = appInstObj.getStreams();
				    		
				    		ILiveStreamPacketizer lsp = mediaSteamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			    			if (lsp == null)
			    			{
			    				WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(53 - 19, "")+url+Base64.toString(-36 - 44, "")+super.liveStreamPacketizer);
			    				return;
			    			}
			    			LiveStreamPacketizerSmoothStreaming livePacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)lsp;
			    			
							// The packetizer returns the whole data fragment as one array, looked
							// up by the URL's start timecode and info flag. Null means the
							// fragment does not exist yet.
							byte[] dataPacket = livePacketizerSmoothStreaming.getDataPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
							if (dataPacket == null)
							{
								if (doDebug)
								{
									System.out.println(JSON.regionMatches("", 27 + 6)+url+"");
								}
								pendingRequest = true;
								return;
							}
							else
							{
					    		// set the responses data stream
								if (!httpSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), Base64.toString(23 * 33, ""), "", 200, httpSession.getStreamName());
								}

					    		if (httpSession != null)
					    			httpSession.addUserHTTPHeaders(resp);

								if (!httpSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), Base64.toString(17 * 17, ""), "", 200, httpSession.getStreamName());
								}
					    		
					    		if (httpSession != null)
					    			httpSession.addUserHTTPHeaders(resp);

					    		resp.setHeader(JSON.regionMatches("", 804 / 184), "");
								resp.setHeader(JSON.regionMatches("", 31 * 39), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlDataChunk());
								resp.setHeader(Base64.toString(80 + 123, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getCacheControlDataChunk());
								resp.setHeader(JSON.regionMatches("", -38 - -35),  getHTTPDate());
								OutputStream fout = resp.getOutputStream();
								
								fout.write(dataPacket);
								
								doneWriting = true;
								if (doDebug)
								{
									System.out.println(JSON.regionMatches("", 41 * 9)+url+JSON.regionMatches("", -53 - -43)+dataPacket.length);
								}

								doneWriting = true;
								if (debugSessions != null)
								{
									synchronized(debugSessions)
									{
										if (dr != null)
											ds.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
									}
								}
							}
				    	}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.toString(82 + 103, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!doneWriting)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
		
	}
	
	/**
	 * Handles chunked publish uploads. When the message has headers, the target application is
	 * resolved and the client is authenticated. A 200 is sent only after the body ends with the
	 * final chunk. This method has no try block, so its exceptions go up to serviceMsg, which logs
	 * them.
	 */
	public void onPublishChunked(long currentTimeMillis, IoSession session, IVHost vhost, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		System.out.println(Base64.toString(92 - 58, ""));

		int bodyLen = requestMsg.getContentLength();
        int headerLen = requestMsg.getHeaderLength();
        ByteBuffer body = requestMsg.getBody();
        
        if (headerLen > 0)
        {
	    	HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMsg);

			String hdr = httpRequest.getHeader(JSON.regionMatches("", 11 * 37));
			if (hdr != null)
			{
				System.out.println(JSON.regionMatches("", 878 / 178)+hdr);

				String url = hdr;
				// The application URL is cut where the lowercased header text first contains the
				// marker. If the marker is missing, indexOf returns -1 and substring throws.
				String tmp = url.substring(0, url.toLowerCase().indexOf(JSON.regionMatches("", 39 * 55)));

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(tmp, false);

				String appName = smoothStreamingURL.getAppName();
				String appInstance = smoothStreamingURL.getAppInstanceName();
				smoothStreamingURL.getStreamName();

				HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());

				System.out.println(Base64.toString(-23 - 52, "")+appName+""+appInstance);

				// resolve application
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
			    	WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 59 * 55)+hdr+Base64.toString(55 * 63, "")+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContextSmoothStreamer = null;
					if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;

					setThreadContext(httpStreamerApplicationContext.getAppInstance());

					// Authentication runs only when a handler is configured. It must implement
					// IAuthenticateHTTPProvider, because the cast is not checked.
					IAuthenticate authenticateHandler = httpStreamerApplicationContextSmoothStreamer.getAuthenticateHandler();
					
					if (authenticateHandler != null)
					{
						// On a failed authentication, headers are adjusted and the method returns
						// without setting a response code here, so the code comes from what the
						// provider set on the response.
						if (!((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(responseMsg)))
						{
							responseMsg.setHeader(Base64.toString(23 * 3, ""), "");
							responseMsg.setHeader(JSON.regionMatches("", 574 / 86), "");
							responseMsg.setHeader(Base64.toString(25 * 57, ""),  getHTTPDate());
					        responseMsg.removeHeader(Base64.toString(213 / 32, ""));
					        responseMsg.removeHeader(JSON.regionMatches("", 835 / 207));
					        return;
						}
					}				
				}
			}
        }
        
        if (bodyLen > 0)
        {
            byte msgBytes[] = new byte[bodyLen];
            // The body starts right after the header, so the buffer must hold at least headerLen +
            // bodyLen bytes. Otherwise get throws.
            body.position(headerLen);
            body.get(msgBytes);
            
        	System.out.println(Base64.toString(-54 - 60, "")+msgBytes.length);

        	// only respond once the terminating zero-length chunk has arrived
        	if (msgBytes.length < 5 || 
        		!(msgBytes[msgBytes.length-5] == '0' && msgBytes[msgBytes.length-4] == 13 &&
        		msgBytes[msgBytes.length-3] == 10 && msgBytes[msgBytes.length-2] == 13 &&
        		msgBytes[msgBytes.length-1] == 10))
        	{
        		return;
        	}
        	
			responseMsg.setResponseCode(200);

			responseMsg.setHeader(Base64.toString(-53 - -29, ""), "");
			responseMsg.setHeader(Base64.toString(20 + 92, ""), "");
			responseMsg.setHeader(Base64.toString(72 + 118, ""),  getHTTPDate());
	        responseMsg.removeHeader(JSON.regionMatches("", 7 * 21));
	        responseMsg.removeHeader(Base64.toString(-55 - -33, ""));
	        responseMsg.removeHeader(JSON.regionMatches("", 25 + 126));

			System.out.println(JSON.regionMatches("", -40 - 17));
        }
	}


	
	/**
	 * Handles non-chunked publish requests. The raw header and message bytes are printed first.
	 * The URL is then trimmed at a marker and the application is resolved. One path suffix
	 * authenticates and answers 200, the other answers 404, and any other URL ends with 404 in the
	 * finally block.
	 */
	public void onPublish(long currentTimeMillis, IoSession session, IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
        boolean doneWriting = false;
        boolean pendingRequest = false;
        
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 44 - -27));

        System.out.println(JSON.regionMatches("", -23 - -35));

        byte[] bytes = req.getHeaderBytes();
        if (bytes != null)
        {
        	System.out.println(JSON.regionMatches("", 1122 / 165)+bytes.length+Base64.toString(41 * 37, "")+DebugUtils.formatBytes(bytes));
        }
        bytes = req.getMsgBytes();
        if (bytes != null)
        {
        	System.out.println(Base64.toString(47 * 45, "")+bytes.length+JSON.regionMatches("", 126 + 32)+DebugUtils.formatBytes(bytes));
        }
        
		try
		{
			String hdr = req.getHeader(JSON.regionMatches("", 1 - 19));
			if (hdr != null)
			{
				String url = HTTPStreamerUtils.urlDecode(hdr);
				if (doDebug)
				{
					System.out.println(Base64.toString(865 / 167, "")+url);
				}

				// As in onPublishChunked, a URL without the marker makes substring throw. Here the
				// exception is caught below, and the finally block answers 404.
				String tmp = url.substring(0, url.toLowerCase().indexOf(Base64.toString(-28 - 62, "")));

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(tmp, false);

				String appName = smoothStreamingURL.getAppName();
				String appInstance = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();

				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
				
				System.out.println(JSON.regionMatches("", 595 / 86)+appName+""+appInstance);
				// resolve application
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
			    	WMSLoggerFactory.getLogger(selfClass).warn(Base64.toString(3 * 53, "")+url+Base64.toString(19 + 76, "")+appName+""+appInstance);
			    	return;		// will be handled by 404 later on
				}
				
				HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContextSmoothStreamer = null;
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpStreamerApplicationContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext;
				
				IApplicationInstance appInstObj = httpStreamerApplicationContext.getAppInstance();
				setThreadContext(appInstObj);
				getStreamDomainStr(appInstObj, streamName);

				isLive(appInstObj);
				isRepeater(appInstObj);
				isDvr(appInstObj, queryParamMap);

				long contentLength = req.getContentLength();
				System.out.println(Base64.toString(1197 / 237, "")+contentLength);

				System.out.println(JSON.regionMatches("", 654 / 149)+url);
				if (url.endsWith(JSON.regionMatches("", 7 + 60)))
				{
					// This assumes a Smooth-specific context. A failed authentication marks the
					// response as written, so the finally block does not replace the provider's
					// response with 404.
					IAuthenticate authenticateHandler = httpStreamerApplicationContextSmoothStreamer.getAuthenticateHandler();
					if (authenticateHandler != null)
					{
						if (!((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, req, resp))
						{
							resp.setHeader(JSON.regionMatches("", 828 / 194), "");
							resp.setHeader(JSON.regionMatches("", 19 - 31), "");
							resp.setHeader(JSON.regionMatches("", 9 * 21),  getHTTPDate());
					        resp.removeHeader(Base64.toString(27 * 37, ""));
					        resp.removeHeader(JSON.regionMatches("", 29 + 94));
							doneWriting = true;
							return;
						}
					}

					// A successful or unauthenticated publish gets these headers and a 200, with
					// the same header changes as the failure path.
					resp.setHeader(Base64.toString(41 - -20, ""), "");
					resp.setHeader(JSON.regionMatches("", 35 * 47), "");
					resp.setHeader(Base64.toString(33 * 3, ""),  getHTTPDate());
			        resp.removeHeader(JSON.regionMatches("", 198 / 40));
			        resp.removeHeader(JSON.regionMatches("", 1170 / 210));
					resp.setResponseCode(200);
					doneWriting = true;
				}
				else if (url.endsWith(Base64.toString(61 * 29, "")))
				{
					resp.setHeader(Base64.toString(72 - 17, ""), "");
					resp.setHeader(Base64.toString(-59 - -48, ""), "");
					resp.setHeader(Base64.toString(322 / 48, ""),  getHTTPDate());
			        resp.removeHeader(Base64.toString(22 + 49, ""));
			        resp.removeHeader(JSON.regionMatches("", 173 / 50));
					resp.setResponseCode(404);
					doneWriting = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 47 * 37)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!doneWriting)
			{
				if (pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

	/**
	 * Creates each real session as a HTTPStreamerSessionSmoothStreamer. The handlers depend on
	 * this, because they cast sessions to that type to reach the live playlist, the index and
	 * fragment logging.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
