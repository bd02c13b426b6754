/*
 * Answers HTTP streaming requests for live packetizers, DVR stores and file indexes: serviceMsg
 * picks a handler from a user-agent check or the URI path suffix, and the handler writes an
 * availability reply, a playlist, an encryption key or a media chunk. Each handler fills a
 * RequestInfo, resolves the stream name, gets or creates an HTTP session, checks it, and only then
 * builds the body. They share one ending: if nothing was written and the request was marked
 * pending, the raw request is parked on the connection's RtmpSessionInfo, otherwise the status
 * becomes 404. service() replays a parked request on each type 3 call until requestTimeout passes,
 * so a repeater stream that is still starting gets retried instead of failing. Configuration
 * fields start with defaults and init() overrides them from the adapter properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Passes itself to getOrCreateSession as the session factory, so the sessions made there come from
 * createHTTPSessionInstance and the handlers can cast them to HTTPStreamerSessionCupertino.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Scratch state for one request, rebuilt by every handler. It is an inner class, so
	 * parseRequest reads adapter state such as vhost, debugLog and audioOnlyQueryParameter. The
	 * handled and pending flags decide the shared ending of each handler.
	 */
	class RequestInfo
	{
		/**
		 * Set once a status or body has been produced. It stops the handler's closing step from
		 * replacing the response with 404.
		 */
		boolean handled = false;
		/**
		 * Set when a repeater stream, DVR store or playlist is not ready yet. The request is then
		 * parked for replay instead of answered.
		 */
		boolean pending = false;
		RtmpSessionInfo rtmpSessionInfo = null;
		String uri = null;
		CupertinoStreamingURL streamingURL = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		/**
		 * Bitrate taken from the URL. A value above zero asks for one rendition, and the handlers
		 * then look up the matching stream name in a file index.
		 */
		long bitrate = 0;
		Map<String, String> queryMap = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		/**
		 * Prefix written in front of absolute playlist URLs. It stays an empty string when neither
		 * a configured domain nor the request header gives a host.
		 */
		String hostPrefix = null;
		IApplicationInstance appInstance = null;

		/**
		 * Fills every field from the request and returns true only when the header is present and
		 * an application context is found. On false the caller skips all processing, and because
		 * handled and pending stay false the request ends with 404.
		 */
		final boolean parseRequest(IHTTPRequest request, String tag)
		{
			boolean ok = false;
			// A missing header leaves uri null and ok false, so no other field is set.
			uri = request.getHeader(Base64.toString(256 / 77, ""));
			if (uri != null)
			{
				// Decodes before parsing, so escaped characters in application or stream names
				// reach CupertinoStreamingURL as plain text.
				uri = HTTPStreamerUtils.urlDecode(uri);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.toString(950 / 208, "") + tag + Base64.toString(30 - -43, "") + uri);

				streamingURL = new CupertinoStreamingURL(uri, true);
				appName = streamingURL.getAppName();
				appInstanceName = streamingURL.getAppInstanceName();
				streamName = streamingURL.getStreamName();
				queryStr = streamingURL.getQueryStr();
				bitrate = streamingURL.getBitrate();
				queryMap = HTTPUtils.splitQueryStr(queryStr);
				// Only the presence of the audio-only key counts. Its value is ignored, so the key
				// with an empty value still selects audio-only output.
				audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
				// Uses the vhost visible from the enclosing adapter. It does not use the vhost
				// parameter that the handlers receive.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					// With no context the method logs a warning and returns false. appInstance and
					// hostPrefix stay null.
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 13 - -11) + tag + JSON.regionMatches("", 37 * 63) + uri + JSON.regionMatches("", 926 / 160) + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					hostPrefix = request.getHeader(JSON.regionMatches("", 64 - 18));
					// Order of precedence: a configured playlist host domain, then the host from
					// the request header, then an empty prefix. The first two are joined to the
					// configured protocol.
					if (playlistHostDomain != null)
					{
						hostPrefix = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					}
					else if (hostPrefix != null)
					{
						hostPrefix = appContext.getPlaylistHostProtocol() + hostPrefix;
					}
					else
					{
						hostPrefix = "";
					}
					appInstance = appContext.getAppInstance();
					ok = true;
				}
			}
			return ok;
		}
	};

	// STATIC
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		// The second property is read with the first one's result as its default. If neither is
		// set the result is 10000. If only the first is set, that value is returned. If the second
		// is set, it wins.
		WMSProperties httpProp = appInstance.getHTTPStreamerProperties();
		int chunkDuration = httpProp.getPropertyInt(Base64.toString(704 / 195, ""), 10000);
		chunkDuration = httpProp.getPropertyInt(Base64.toString(115 - 27, ""), chunkDuration);
		return chunkDuration;
	}

	// CONFIG
	protected boolean debugLog = false;
	/**
	 * Age in milliseconds after which service() stops replaying a parked request and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds before service() closes a connection that asked to close when
	 * idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds before other connections are closed. It is also how long a queued
	 * byte count may stay unchanged before the connection is treated as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	protected String playlistMimeType = Base64.toString(51 - 58, "");
	protected String videoMimeType = JSON.regionMatches("", -66 - 32);
	protected String audioAACMimeType = Base64.toString(5 * 17, "");
	protected String audioMP3MimeType = JSON.regionMatches("", 49 * 15);
	protected String audioAC3MimeType = Base64.toString(524 / 81, "");
	protected String keyMimeType = JSON.regionMatches("", 46 - -61);
	/**
	 * The query parameter names below are used in two ways. They are looked up in the request
	 * query map, and they are written into playlists in place of placeholders, so one property
	 * changes both sides.
	 */
	protected String audioOnlyQueryParameter = Base64.toString(43 * 39, "");
	protected String playStartQueryParameter = Base64.toString(277 / 44, "");
	protected String playDurationQueryParameter = JSON.regionMatches("", 384 / 56);
	protected String captionLanguageQueryParameter = Base64.toString(33 * 63, "");
	protected String captionFilenameQueryParameter = JSON.regionMatches("", 66 + 88);

	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}

	/**
	 * Must run before any request. It installs the DvrPlayerAdapterCupertino that onPlaylist and
	 * getDvrCupertinoFragments later cast dvrPlayerAdapter to.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);
		// set the dvr player adapter for the base class
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		// Each lookup falls back to the field's current value, so an unset property keeps the
		// default given at declaration.
		playlistMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 29 * 47), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 50 + 34), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 25 * 17), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.regionMatches("", 49 * 53), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.toString(-14 + 55, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 110 + 99), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 618 / 203), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", 50 - 47), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 474 / 72), tcpKeepAliveTimeout);
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.toString(37 * 63, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.toString(12 - 6, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.toString(48 - 42, ""), playDurationQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.toString(1118 / 248, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.toString(-64 - -17, ""), captionFilenameQueryParameter);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String connectionType)
	{
		int pos = connectionType.indexOf("");
		if (pos >= 0)
			connectionType = connectionType.substring(0, pos);

		// The decision belongs to the base class. This override only adjusts the connection type
		// and logs the result.
		boolean ph = super.canHandle(connectionType);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.toString(51 * 43, "") + connectionType + JSON.regionMatches("", 19 + 92) + ph);

		return ph;
	}

	/**
	 * Entry point for every message on the connection. Type 3 calls are used for housekeeping:
	 * they replay a parked request if there is one, and otherwise run the idle and stall checks.
	 * All other types go straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currentTime = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			// Assumes the connection carries an RtmpSessionInfo attribute. Without it the cast
			// yields null and the next line throws.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 19 * 47));
			// Takes the parked request and clears the slot. If the handler still cannot finish, it
			// parks the request again through setPendingRequest.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(currentTime, session, pendingRequest, rtmpResponse);
				// If the replay parked the request again, its age is measured from its original
				// creation time. Example: created at 1000 ms, now 9500 ms, age 8500 > 8000, so it
				// is dropped and 404 is set.
				if ((sessionInfo.isPendingRequest()))
				{
					if ((currentTime - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(47 + 122, "") + requestTimeout);
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				long timeSinceActive = currentTime - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean isIdle = false;
				// When no bytes are queued, stall tracking resets to -1 and the idle limit
				// applies. It is tcpTimeToLive for close-on-idle connections and
				// tcpKeepAliveTimeout for others. Only the second case sets isIdle, so after a
				// close-on-idle close the touch loop below still runs.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceActive >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (timeSinceActive >= tcpKeepAliveTimeout)
					{
						isIdle = true;
						session.close();
					}
				}
				else
				{
					// When bytes are queued, each change in the queued count restarts the stall
					// timer. Example: 5000 bytes queued at 0 ms and still exactly 5000 at 5001 ms
					// is more than 5000 ms, so the connection closes.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else if (currentTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						isIdle = true;
						session.close();
					}
				}
				// Touches every HTTP session attached to this connection, which keeps those
				// sessions alive while the connection is in use.
				if (!isIdle)
				{
					Set<IHTTPStreamerSession> sessions = sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> httpSessions = sessions.iterator();
					while (httpSessions.hasNext())
					{
						httpSessions.next().touch(currentTime);
					}
				}

			}
		}
		else
		{
			serviceMsg(currentTime, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Wraps the raw message, records whether the connection should close when idle, and dispatches
	 * to one handler. Exceptions are logged here and no status is set at this level.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", -12 - -34));
			String uriPath = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("", 43 * 21) + uriPath);

			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

			String userAgent = request.getHeader(JSON.regionMatches("", 7 * 27));

			// Set on every request from a header compared without regard to case. service() reads
			// it in its idle check.
			String connectionStr = request.getHeader(Base64.toString(-30 - -60, ""));
			boolean closeOnIdle = false;
			if (connectionStr != null && connectionStr.equalsIgnoreCase(Base64.toString(822 / 153, "")))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// Availability mode depends on the text after a separator in the user agent matching a
			// fixed value. It takes precedence over the path checks below.
			boolean checkAvailMode = false;
			if (userAgent != null)
			{
				String userHeader = userAgent.trim();
				if (userHeader.length() > 0)
				{
					int pos = userHeader.indexOf("");
					if (pos >= 0)
					{
						String adobAgent = userHeader.substring(pos + 1);
						if (adobAgent.equals(JSON.regionMatches("", -22 - 35)))
						{
							checkAvailMode = true;
						}
					}
				}
			}

			int pos = uriPath.indexOf("");
			if (pos >= 0)
				uriPath = uriPath.substring(0, pos);
			// The first match wins: availability mode, then the two playlist suffixes, then the
			// key suffix, then the three media suffixes. A path matching none of them reaches no
			// handler and gets no status here.
			if (checkAvailMode)
			{
				onCheckAvailability(currentTime, session, vhost, request, response);
			}
			else if (uriPath.endsWith(Base64.toString(81 + 33, "")) || uriPath.endsWith(JSON.regionMatches("", 11 * 37)))
			{
				onPlaylist(currentTime, session, vhost, request, response);
			}
			else if (uriPath.endsWith(Base64.toString(82 + 122, "")))
			{
				onEncKey(currentTime, session, vhost, request, response);
			}
			else if (uriPath.endsWith(JSON.regionMatches("", 484 / 128)) || uriPath.endsWith(JSON.regionMatches("", -37 - -17)) || uriPath.endsWith(Base64.toString(755 / 152, "")))
			{
				onMediaFile(currentTime, session, vhost, request, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(48 + 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Puts replStr in place of origStr in playlist text. An empty replacement is handled as a
	 * strip, so a placeholder for an empty query string disappears together with its surrounding
	 * pattern.
	 */
	private final String replaceOrStrip(String data, String origStr, String replStr)
	{
		// Strip mode runs up to three passes, each removing matches of a pattern built around
		// origStr. The loop ends early as soon as origStr no longer occurs.
		if (replStr.length() <= 0)
		{
			for (int i = 0; i < 3; i++)
			{
				if (data.indexOf(origStr) < 0)
					break;

				switch (i)
				{
					case 0:
						if (data.indexOf("" + origStr + "") >= 0)
						{
							data = data.replace("" + origStr + "", "");
						}
						break;
					case 1:
						if (data.indexOf("" + origStr + "") >= 0)
						{
							data = data.replace("" + origStr + "", "");
						}
						break;
					case 2:
						if (data.indexOf("" + origStr) >= 0)
						{
							data = data.replace("" + origStr, "");
						}
						break;
				}
			}
		}
		else
		{
			// A non-empty replacement is a plain replace of every occurrence.
			data = data.replace(origStr, replStr);
		}
		return data;
	}

	/**
	 * Answers whether a stream can be played, with a short fixed body under the playlist MIME
	 * type. Content type 2 is treated as a file and checked first, then DVR, then live, and any
	 * other case is treated as a file again. If nothing is found the result is 404, or the request
	 * is parked for repeaters.
	 */
	public void onCheckAvailability(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 37 + 25));

		process:
		{
			try
			{
				if (info.parseRequest(request, Base64.toString(-4 - -27, "")))
				{
					setThreadContext(info.appInstance);
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = isDvr(info.appInstance, info.queryMap);
					String dvrStreamVersion = determineDvrId(isDvr, isRepeater);

					// No real session exists on this path. A temporary session built from the
					// request is used only to resolve the stream name.
					IHTTPStreamerSession phantom = null;
					phantom = createPhantomSessionIfNeeded(phantom, request);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantom, info.appInstance, isRepeater, info.streamName);
					if (streamNameParts.resolvedName != null)
					{
						String checkAvailability;
						if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							if (HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
								checkAvailability = JSON.regionMatches("", 22 + 26);
							else
								break process;
						}
						else if (isDvr)
						{
							// Repeaters start pulling the stream before the lookup. A missing
							// manager then parks the request for replay instead of failing it.
							if (isRepeater)
							{
								startDvrRepeat(info.appContext, streamNameParts.repeaterName);
							}
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamNameParts.resolvedName, !isRepeater);
							if (streamManager == null)
							{
								if(isRepeater) {
									info.pending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 263 / 74), Base64.toString(19 * 55, ""), info.uri, streamNameParts.resolvedName));
								break process;
							}
							checkAvailability = JSON.regionMatches("", 382 / 68);
						}
						else if (isLive)
						{
							MediaStreamMap streamMap = info.appInstance.getStreams();
							if (isRepeater)
							{
								startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
							}
							ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								if (isRepeater)
								{
									// set to pending and we will wait for the stream to show up
									info.pending = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 394 / 82) + info.uri + Base64.toString(23 * 59, "") + streamNameParts.resolvedName);
									break process;
								}
							}
							checkAvailability = JSON.regionMatches("", 937 / 209);
						}
						else
						{
							if (HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
								checkAvailability = Base64.toString(100 + 90, "");
							else
								break process;
						}
						// Uses the same MIME type and cache control as playlist responses.
						response.setHeader(JSON.regionMatches("", 30 + 85), playlistMimeType);
						response.setHeader(Base64.toString(33 * 17, ""), info.appContext.getCacheControlPlaylist());
						response.setHeader(Base64.toString(95 + 41, ""), getHTTPDate());
						OutputStream out = response.getOutputStream();
						out.write(checkAvailability.getBytes());
						info.handled = true;
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 43 * 63) + e.toString());
				e.printStackTrace();
			}
		}

		// Shared ending: a request that was neither answered nor parked gets 404.
		if (!info.handled)
		{
			if (info.pending)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/** Returns the given session, or a temporary session filled in from the request when none is given.
	 * @param httpStreamerSession - session to be used, may be null
	 * @param request - request used to fill in a temporary session, may be null
	 * @return the session that should be used
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest request)
	{
		// Each call with null creates a separate new session, and this method does not register it
		// anywhere.
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionCupertino();
			if (request != null)
				httpStreamerSession.extractHTTPRequestInfo(request);
		}
		return httpStreamerSession;
	}
	/**
	 * Returns a playlist. Steps in order: parse the request, run the origin license check, get or
	 * create the session, resolve the name, start repeaters and build DVR state for new sessions,
	 * check the session, then choose among three builders. These are the file index playlist, a
	 * generated rendition list, or a per-stream chunk list from DVR, live or file. Placeholders
	 * are filled before gzip and write.
	 */
	public void onPlaylist(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 45 * 37));
		process:
		{
			try
			{
				if (info.parseRequest(request, Base64.toString(799 / 188, "")))
				{
					setThreadContext(info.appInstance);
					String streamStreamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

					// The session id comes from the query string, and getOrCreateSession decides
					// between reusing and creating a session.
					String cupertinoSessionId = parseSessionId(info.queryStr);
					boolean isOrigin = info.appContext.isHTTPOriginOn();
					if (isOrigin)
					{
						// The license check runs at most once per 5000 ms, shared across requests
						// through lastHTTPOriginLicenseCheck, and a negative value means it has
						// never run. The timestamp is updated before the check, so a failure is
						// not retried within 5 s. Every failure, including unexpected ones, is
						// raised as LicensingException.
						if (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = currentTime;
							try
							{
								String mySName = (String) MediaStreamBase.sinfo.get("");
								String mySNameBuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), mySName);
								if (mySNameBuff.indexOf(JSON.regionMatches("", -13 - -21) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && mySNameBuff.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.toString(-27 - 18, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse getResp = getOrCreateSession(request, this, info.appContext, cupertinoSessionId, streamStreamDomainStr, isOrigin, currentTime);
					IHTTPStreamerSession httpStreamerSession = getResp.httpStreamerSession;
					boolean httpStreamerSessionIsNew = getResp.didCreate;
					// True when the URL is not a chunk list, and it selects the generated
					// rendition-list branch further down.
					boolean fmp4RenditionList = !info.streamingURL.isChunkList();
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = isDvr(info.appInstance, info.queryMap);
					String dvrStreamVersion = determineDvrId(isDvr, isRepeater);
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;
					TimedTextRequest timedTextRequest = null;

					timedTextRequest = buildTimedTextRequest(info);

					IHTTPStreamerSession phantom = null;
					// Name resolution uses the real session when there is one, and a temporary
					// session only when the lookup returned null.
					phantom = createPhantomSessionIfNeeded(httpStreamerSession, request);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantom, info.appInstance, isRepeater, info.streamName);
					if (streamNameParts.resolvedName != null)
					{
						// With no session only a warning is logged. Nothing is marked, so the
						// request ends with 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 61 * 7) + info.uri + JSON.regionMatches("", 100 - 74) + info.appName + "" + info.appInstanceName);
						}
						else
						{
							// if we are a repeater, start DVR repeaters before proceeding
							if (httpStreamerSessionIsNew && isDvr && isRepeater)
							{
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									// need to get the index and spawn all the dvr streams
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, timedTextRequest);
									if (index != null)
									{
										List<String> streamNameList = index.getStreamNames();
										for (int i = 0; i < streamNameList.size(); i++)
										{
											String streamName = streamNameList.get(i);
											IHTTPStreamerSession phantom2 = null;
											phantom2 = createPhantomSessionIfNeeded(phantom2, request);
											HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(phantom2, info.appInstance, isRepeater, streamName);
											if (streamNameParts2.resolvedName == null)
											{
												// can't play file type
												break;
											}
											else
											{
												// start repeaters
												if (isRepeater)
												{
													startDvrRepeat(info.appContext, streamNameParts2.repeaterName);
												}
											}
										}
									}
								}
								else
								{
									// we have a concrete stream
									if (streamNameParts.resolvedName == null)
									{
										break process;
									}
									else
									{
										if (isRepeater)
										{
											startDvrRepeat(info.appContext, streamNameParts.repeaterName);
										}
									}
								}
							}

							DvrSessionInfo dvrSessionInfo = null;
							if (isDvr)
							{
								// An existing session reuses the DVR playlist request and
								// alignment stored earlier, so repeated playlist fetches keep the
								// same window.
								if (!httpStreamerSessionIsNew)
								{
									if (httpStreamerSession != null)
									{
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										}
									}
								}
								else
								{
									// For a new session over a file index, stores and bitrates are
									// collected in parallel lists with matching positions. A
									// rendition without a manager or store is skipped, and for
									// repeaters it also sets pending, while the loop still
									// examines every rendition.
									if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, timedTextRequest);
										List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
										List<Long> bitrateList = new ArrayList<Long>();
										if (index != null)
										{
											List<Long> bitrates = index.getStreamBitrates();
											List<String> streamNameList = index.getStreamNames();
											for (int i = 0; i < streamNameList.size(); i++)
											{
												String streamName = streamNameList.get(i);
												// Assumes the index returns as many bitrates as
												// stream names, because both lists are read with the
												// same position.
												long bitrate = bitrates.get(i);
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
												if (streamManager == null)
												{
													if (isRepeater)
													{
														info.pending = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 5 + 116), Base64.toString(812 / 227, ""), info.uri, streamName));
													}
													continue;
												}
												String listVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
												IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion);
												if (streamStore == null)
												{
													if (isRepeater)
													{
														info.pending = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(-55 - 22, ""), Base64.toString(1031 / 235, ""), info.uri, listVersion));
													}
													continue;
												}
												else
												{
													storeList.add(streamStore);
													bitrateList.add(bitrate);
												}
											}
											// If every rendition was skipped the lists are empty,
											// and the DVR request and alignment stay null.
											if (!storeList.isEmpty())
											{
												if (dvrPlaylistRequest == null)
												{
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, storeList, info.queryMap);
												}
												if (playlistAlignment == null)
												{
													playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, bitrateList, storeList);
												}
											}
										}
									}
									else
									{
										// A single concrete stream: a missing manager or store
										// ends processing. Repeaters are parked, others get 404.
										IDvrStreamManager streamManager = null;
										String listVersion = streamNameParts.resolvedName;
										streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, listVersion, true);

										if (streamManager == null)
										{
											if (isRepeater)
											{
												info.pending = true;
												break process;
											}
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 13 * 35), JSON.regionMatches("", 743 / 133), info.uri, listVersion));
											break process;
										}
										String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, listVersion);
										IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
										if (streamStore == null)
										{
											if (isRepeater)
											{
												info.pending = true;
												break process;
											}
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(-18 - -38, ""), Base64.toString(11 * 15, ""), info.uri, listVersion2));
											break process;
										}
										if (dvrPlaylistRequest == null)
										{
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStore, info.queryMap);
										}
									}
								}
								// Pending set anywhere in the rendition loop stops processing
								// here, after all renditions were examined.
								if (info.pending)
								{
									break process;
								}
							}

							// Only a new session records the stream name and DVR state.
							// alignListVersion stays null when no multi-bitrate alignment was
							// built.
							if (httpStreamerSessionIsNew)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								if (isDvr)
								{
									String alignListVersion = null;
									if (playlistAlignment != null)
									{
										alignListVersion = playlistAlignment.getId();
									}
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrStreamVersion, null, dvrPlaylistRequest, alignListVersion));
								}
							}

							// Outside origin mode the session id is added to the query map, so
							// URLs written into the playlist carry it. In origin mode it is left
							// out.
							if (!isOrigin)
							{
								info.queryMap.put(Base64.toString(47 * 7, ""), httpStreamerSession.getSessionId());
							}
							// Two query strings are built, one complete and one without DVR
							// parameters. replaceOrStrip later fills a different placeholder with
							// each.
							String queryStr = HTTPUtils.assembleQueryStr(info.queryMap);
							String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(info.queryMap));
							boolean sessionValidated = false;
							boolean sessionIsActive = false;

							// Attaching the session to the connection lets service() touch it on
							// later housekeeping calls.
							info.rtmpSessionInfo.addHTTPSession(httpStreamerSession);

							/* for dvr repeater case, if we are dealing with actual stream (non file)
							 * we need to make sure the streams are ready before we start the repeater */
							if (isDvr && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								if (isRepeater)
								{
									startDvrRepeat(info.appContext, streamNameParts.repeaterName);
								}
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamNameParts.resolvedName, false);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										info.pending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(59 - -23, ""), Base64.toString(15 + 117, ""), info.uri, streamNameParts.resolvedName));
									break process;
								}
								String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameParts.resolvedName);
								IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
								if (streamStore == null)
								{
									if (isRepeater)
									{
										info.pending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(80 + 93, ""), JSON.regionMatches("", 69 - 62), info.uri, listVersion2));
									break process;
								}
							}
							else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								MediaStreamMap streamMap = info.appInstance.getStreams();
								if (isRepeater)
								{
									startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
								}
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										// set to pending and we will wait for the stream to show up
										info.pending = true;
										break process;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 82 + 17) + info.uri + Base64.toString(79 + 30, "") + streamNameParts.resolvedName);
										break process;
									}
								}
							}
							if (httpStreamerSession != null)
							{
								// Both flags come from the base class check. A session that is not
								// validated, or not active, gets 403.
								HTTPStreamerSessionValid result = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.toString(39 + 116, ""), httpStreamerSession, request.getRemoteAddr(), currentTime, isDvr, isLive);
								sessionIsActive = result.isActive;
								sessionValidated = result.isValidated;
							}
							if (!sessionValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 1369 / 217) + info.uri + Base64.toString(792 / 179, ""));
								response.setResponseCode(403);
								info.handled = true;
							}
							else if (!sessionIsActive)
							{
								response.setResponseCode(403);
								info.handled = true;
							}
							else
							{
								// getAndClearNotifyCreate returns true only once per session, so
								// the creation notification is sent a single time.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, info.appInstance);

								// The play range starts from the session values and is overridden
								// by query parameters that parse as a long. A value such as "abc"
								// is ignored and the session value is kept.
								long playStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
								long playDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
								String playStartStr = info.queryMap.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch (Exception ignore)
									{
									}
								}
								String playDurationStr = info.queryMap.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch (Exception ignore)
									{
									}
								}

								// Checks run in this order: the session is refused, then
								// redirected, then refused for a stream domain mismatch. The
								// domain mismatch counts only when domain protection is active.
								if (!httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 584 / 169) + info.uri + Base64.toString(11 * 59, "") + httpStreamerSession.getSessionId() + "");
									response.setResponseCode(403);
									info.handled = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.toString(-29 - 40, "") + info.uri + Base64.toString(-61 - 15, "") + httpStreamerSession.getSessionId() + Base64.toString(699 / 188, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(response);
									info.handled = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamStreamDomainStr) && info.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 821 / 251) + info.uri + Base64.toString(-56 + 121, "") + httpStreamerSession.getSessionId() + Base64.toString(817 / 253, "") + streamStreamDomainStr + JSON.regionMatches("", 9 * 59) + httpStreamerSession.validStreamDomainToString());
									response.setResponseCode(403);
									info.handled = true;
								}
								else
								{
									String playlistStr = null;
									boolean updateBaseUri = false;
									boolean doCompression = false;
									// Compression is off by default with a 4000 character
									// threshold. Only the DVR chunk-list branch turns it on, using
									// the DVR adapter's settings.
									int compressionSize = 4000;
									IHTTPStreamerCupertinoIndex mediaIndex = null;
									// File content loads the index with the play range. The
									// index's raw stream names are added as valid stream domains,
									// and repeater streams are locked with the live or DVR
									// packetizer names.
									if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										mediaIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
										if (mediaIndex == null)
										{
											break process;
										}
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(mediaIndex.getStreamNamesRaw());
											if (isRepeater && !isDvr)
											{
												httpStreamerSession.lockRepeaterStreams(mediaIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeater)
											{
												httpStreamerSession.lockRepeaterStreams(mediaIndex.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
											}
										}
									}
									// File content without a bitrate uses the index's own
									// playlist. The session's user query is appended to both query
									// strings first.
									if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										// MP4 files playlists
										String userQueryStr = null;
										userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += userQueryStr;
											queryStrNoDvr += userQueryStr;
										}
										if (mediaIndex == null)
										{
											break process;
										}
										playlistStr = mediaIndex.getPlaylistStr(info.audioOnly);
										updateBaseUri = true;
									}
									else if (fmp4RenditionList)
									{
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += userQueryStr;
											queryStrNoDvr += userQueryStr;
										}
										// Cuts the query off the uri, then replaces a matched name
										// segment by skipping 10 characters from its start and
										// inserting a fixed replacement.
										String playlistUri = info.uri;
										int queryPos = playlistUri.indexOf("");
										if (queryPos > 0)
											playlistUri = playlistUri.substring(0, queryPos);
										int namePos = playlistUri.toLowerCase().indexOf(Base64.toString(-4 - -52, ""));
										if (namePos >= 0)
											playlistUri = playlistUri.substring(0, namePos) + Base64.toString(453 / 71, "") + playlistUri.substring(namePos + 10);

										boolean autoCreateMultibitratePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = info.appContext.isCalculateCodecs();
										boolean calculateResolution = info.appContext.isCalculateResolution();
										boolean relativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();
										int extXVersion = info.appContext.getExtXVersion();
										int codecStringFormatId = info.appContext.getCodecStringFormatId();
										info.appContext.isFloatingPointDurations();
										int defaultVideoBitrate = info.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = info.appContext.getDefaultAudioBitrate();
										// DVR bitrates start at the configured defaults and are
										// replaced only when a store supplies figures.
										int dvrAudioBitrate = defaultAudioBitrate;
										int dvrTotalBitrate = defaultVideoBitrate;
										String chunklistName = info.appContext.getChunklistName();
										int maxCalulatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										LiveStreamPacketizerCupertino cupertinoPacketizer = null;
										boolean addAudioOnlyRendition = false;
										IHTTPStreamerCupertinoIndex fileIndex = null;
										// Codec, resolution and bitrate data are gathered only
										// when auto-creation or bitrate calculation is enabled.
										// Otherwise the defaults and empty attributes remain.
										if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
										{
											if (isDvr)
											{
												if (isRepeater)
												{
													startDvrRepeat(info.appContext, streamNameParts.repeaterName);
												}
												String listVersion = streamNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, listVersion, true);
												if (streamManager == null)
												{
													if (isRepeater)
													{
														info.pending = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -53 - -31), Base64.toString(69 + 48, ""), info.uri, listVersion));
													}
												}
												else
												{
													String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, listVersion);
													IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
													if (streamStore == null)
													{
														if (isRepeater)
														{
															info.pending = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(888 / 145, ""), JSON.regionMatches("", 33 * 63), info.uri, listVersion2));
														}
													}
													else
													{
														IDvrManifest manifest = streamStore.getManifest();
														// Converts the playlist request into the store's
														// time scale before the codec and bitrate lookups at
														// its start time.
														DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
														// An audio-only variant is offered only when
														// auto-creation is on and the store actually has
														// video.
														addAudioOnlyRendition = info.appContext.isAutoCreateMultibitratePlaylist();
														if (!streamStore.hasVideo())
															addAudioOnlyRendition = false;
														String audioCodecs = null;
														if (streamStore.hasAudio())
														{
															DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(timeScaleRequest.getPlaylistStart());
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
															{
																audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
															}
															// Track id 8 is used with the audio lookups and 9
															// with the video ones. The total starts as the audio
															// bitrate, and video is added to it below.
															dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, timeScaleRequest.getPlaylistStart());
															dvrTotalBitrate = dvrAudioBitrate;
														}
														String videoCodecs = null;
														String resolution = null;
														if (streamStore.hasVideo())
														{
															// The video codec entry is read at time 0, while the
															// audio entry uses the playlist start time.
															DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(0L);
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
															{
																MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
																videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormatId, false);
																resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
															}
															dvrTotalBitrate += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, timeScaleRequest.getPlaylistStart());
														}
														String codecs;
														// When both codecs are known they are joined with
														// video first and audio second.
														if (videoCodecs != null && audioCodecs != null)
															codecs = videoCodecs + Base64.toString(49 * 51, "") + audioCodecs;
														else if (videoCodecs != null)
															codecs = videoCodecs;
														else if (audioCodecs != null)
															codecs = audioCodecs;
														else
															codecs = null;
														if (audioCodecs != null)
															audioCodecsAttr = JSON.regionMatches("", 29 * 45) + audioCodecs + "";
														if (codecs != null)
															codecsAttr = Base64.toString(1055 / 188, "") + codecs + "";
														if (resolution != null)
															resolutionAttr = Base64.toString(123 + 45, "") + resolution;
													}
												}
											}
											else if (isLive)
											{
												MediaStreamMap streamMap = info.appInstance.getStreams();
												if (isRepeater)
												{
													startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
												}
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													if (isRepeater)
													{
														info.pending = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(425 / 66, "") + info.uri + Base64.toString(25 * 45, "") + streamNameParts.resolvedName);
													}
												}
												else
												{
													cupertinoPacketizer = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
													addAudioOnlyRendition = cupertinoPacketizer.isAudioOnlyRendition();
													String codecsStr = cupertinoPacketizer.getCodecsStr(codecStringFormatId);
													if (codecsStr != null)
														codecsAttr = Base64.toString(41 * 39, "") + codecsStr + "";
													String codecsAudioStr = cupertinoPacketizer.getCodecsAudioStr(codecStringFormatId);
													if (codecsAudioStr != null)
														audioCodecsAttr = Base64.toString(36 + 102, "") + codecsAudioStr + "";
													String resolutionStr = cupertinoPacketizer.getResolutionStr();
													if (resolutionStr != null)
														resolutionAttr = JSON.regionMatches("", 1657 / 247) + resolutionStr;
												}
											}
											else
											{
												fileIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
												if (fileIndex != null)
												{
													// A file offers an audio-only variant only when both
													// its audio and video bitrates are above zero.
													addAudioOnlyRendition = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;
													String codecsStr = fileIndex.getCodecsStr(codecStringFormatId);
													if (codecsStr != null)
														codecsAttr = JSON.regionMatches("", 35 * 41) + codecsStr + "";
													String codecsAudioStr = fileIndex.getCodecsAudioStr(codecStringFormatId);
													if (codecsAudioStr != null)
														audioCodecsAttr = JSON.regionMatches("", 37 * 25) + codecsAudioStr + "";
													String resolutionStr = fileIndex.getResolutionStr();
													if (resolutionStr != null)
														resolutionAttr = JSON.regionMatches("", 7 * 11) + resolutionStr;
												}
											}
										}
										if (info.pending)
										{
											break process;
										}
										// The calculated bitrate comes from the packetizer, else
										// the DVR total, else the file index sum. It is scaled by
										// a percentage factor and capped by the maximum when that
										// is above zero. Example: 2,000,000 with factor 110 gives
										// 2,200,000, and a cap of 2,000,000 brings it back to
										// 2,000,000.
										if (useCalculatedVideoBitrate)
										{
											long calcBitrate = 0;
											if (cupertinoPacketizer != null)
												calcBitrate = cupertinoPacketizer.getCalculatedBitrate();
											else if (isDvr)
												calcBitrate = dvrTotalBitrate;
											else if (fileIndex != null)
												calcBitrate = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(false);
											// The scaling uses long arithmetic before the int
											// cast, so large bitrates do not overflow in the
											// multiplication.
											if (calcBitrate > 0)
												calcBitrate = calcBitrate * bitrateAdjustmentFactor / 100L;
											if (calcBitrate > 0)
											{
												defaultVideoBitrate = (int) calcBitrate;
												if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
													defaultVideoBitrate = maxCalulatedVideoBitrate;
											}
										}
										if (useCalculatedAudioBitrate)
										{
											long calcBitrate = 0;
											if (cupertinoPacketizer != null)
												calcBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
											else if (isDvr)
												calcBitrate = dvrAudioBitrate;
											else if (fileIndex != null)
												calcBitrate = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(true);
											if (calcBitrate > 0)
												calcBitrate = calcBitrate * bitrateAdjustmentFactor / 100L;
											if (calcBitrate > 0)
											{
												defaultAudioBitrate = (int) calcBitrate;
												if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
													defaultAudioBitrate = maxCalulatedAudioBitrate;
											}
										}
										// Codec and resolution attributes are dropped when their
										// settings are off, even if they were computed above.
										if (!calculateCodecs)
										{
											codecsAttr = "";
											audioCodecsAttr = "";
										}
										if (!calculateResolution)
											resolutionAttr = "";

										// The list has a header, a version line when extXVersion >
										// 0, and a variant line with bandwidth, codecs and
										// resolution followed by its URL. An optional audio-only
										// pair follows.
										StringBuffer buffer = new StringBuffer();
										buffer.append(Base64.toString(572 / 110, ""));
										if (extXVersion > 0)
											buffer.append(JSON.regionMatches("", 23 * 25).replace("", extXVersion + "") + "\n");
										buffer.append(JSON.regionMatches("", 57 + 51) + defaultVideoBitrate + codecsAttr + resolutionAttr + "\n");
										// Relative mode writes chunklistName plus a suffix.
										// Otherwise the URL is hostPrefix plus the encoded
										// playlistUri. The query is appended only when it is
										// non-empty.
										buffer.append((relativePlaylistPlaylists ? chunklistName + Base64.toString(3 * 51, "") : info.hostPrefix + "" + HTTPStreamerUtils.urlEncode(playlistUri)) + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
										if (autoCreateMultibitratePlaylist && addAudioOnlyRendition)
										{
											buffer.append(Base64.toString(-15 - -21, "") + defaultAudioBitrate + audioCodecsAttr + "\n");
											buffer.append((relativePlaylistPlaylists ? chunklistName + JSON.regionMatches("", 1 + 40) : info.hostPrefix + "" + HTTPStreamerUtils.urlEncode(playlistUri)) + "" + audioOnlyQueryParameter + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
										}
										playlistStr = buffer.toString();
									}
									else
									{
										/**
										 * check to see if we are requesting a specific stream (bandwidth case) Treating this the same as the non
										 * multi-bitrate case where getPlaylist returns the playlist for this stream
										 */
										HTTPStreamerStreamNameParts finalStreamNameParts = streamNameParts;
										// For file content with a requested bitrate, the rendition
										// closest to it by getStreamNameByBitrate replaces the
										// stream name and is resolved with the real session.
										String bitrateStreamName = info.streamName;
										if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
											if (index != null)
											{
												String streamNameByBitrate = index.getStreamNameByBitrate(info.bitrate);
												if (streamNameByBitrate != null)
												{
													bitrateStreamName = streamNameByBitrate;
													finalStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, bitrateStreamName);
												}
											}
										}

										if (isDvr)
										{
											if (isRepeater)
											{
												startDvrRepeat(info.appContext, finalStreamNameParts.repeaterName);
											}
											IDvrStreamManager streamManager = null;
											String listVersion = finalStreamNameParts.resolvedName;
											streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, listVersion, true);
											if (streamManager == null)
											{
												if (isRepeater)
												{
													info.pending = true;
													break process;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 71 + 3), JSON.regionMatches("", 51 * 35), info.uri, listVersion));
												break process;
											}
											String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, listVersion);
											IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
											if (streamStore == null)
											{
												if (isRepeater)
												{
													info.pending = true;
													break process;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(7 * 57, ""), Base64.toString(571 / 83, ""), info.uri, listVersion2));
												break process;
											}

											// A DVR playlist that is not ready parks the request
											// even when the stream is not repeated, so it is
											// retried until requestTimeout.
											if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
											{
												info.pending = true;
												break process;
											}
											boolean useMultiBitrate = false;
											// The multi-bitrate playlist is used only when the
											// alignment covers more than one rendition.
											if (playlistAlignment != null && playlistAlignment.size() > 1)
											{
												useMultiBitrate = true;
											}
											boolean audioOnly = info.audioOnly || !streamStore.hasVideo();
											byte[] playlistBytes = null;
											if (useMultiBitrate)
												playlistBytes = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, streamStore, audioOnly, dvrPlaylistRequest, playlistAlignment);
											else
												playlistBytes = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, streamStore, audioOnly, dvrPlaylistRequest, playlistAlignment);
											// Empty playlist bytes are treated as not ready yet
											// and the request is parked.
											if (ArrayUtils.isEmpty(playlistBytes))
											{
												info.pending = true;
												break process;
											}
											playlistStr = new String(playlistBytes);
											// Fills the non-DVR query placeholder first, then the
											// full-query one. An empty query strips the
											// placeholder.
											playlistStr = replaceOrStrip(playlistStr, Base64.toString(227 / 40, ""), queryStrNoDvr);
											playlistStr = replaceOrStrip(playlistStr, JSON.regionMatches("", 451 / 103), queryStr);
											DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
											doCompression = dvrAdapterContext.useGzip;
											compressionSize = dvrAdapterContext.gzipThreshold;

										}
										else if (isLive)
										{
											MediaStreamMap streamMap = info.appInstance.getStreams();
											if (isRepeater)
											{
												startLiveStreamRepeat(info.appContext, finalStreamNameParts.repeaterName);
											}
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(finalStreamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
												{
													// set to pending and we will wait for the stream to show up
													info.pending = true;
													break process;
												}
												else
												{
													WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -49 - 35) + info.uri + JSON.regionMatches("", 15 * 49) + finalStreamNameParts.resolvedName);
													break process;
												}
											}
											// An empty live playlist parks the request, for
											// repeated and local streams alike, until segments
											// exist.
											playlistStr = (info.audioOnly) ? ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
											if (((LiveStreamPacketizerCupertino) liveStreamPacketizer).isEmptyPlaylist())
											{
												info.pending = true;
												break process;
											}
										}
										else
										{
											IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, bitrateStreamName, finalStreamNameParts.streamExt, finalStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
											if (index == null)
											{
												break process;
											}
											playlistStr = index.getPlaylistStr(info.audioOnly);
										}
										updateBaseUri = true;
									}

									// An empty playlist is parked only for repeaters. In every
									// other case it ends with 404.
									if (playlistStr != null && playlistStr.length() > 0)
									{
										// fill in the placeholders of the chunk list
										if (updateBaseUri)
										{
											// Placeholders are filled with the host prefix, the
											// encoded application, instance and stream names, a
											// bitrate suffix only when bitrate > 0, and the
											// configured parameter names, then the query
											// placeholders.
											playlistStr = playlistStr.replace(Base64.toString(-50 - 35, ""), info.hostPrefix);
											playlistStr = playlistStr.replace(JSON.regionMatches("", 51 * 59), HTTPStreamerUtils.urlEncode(info.appName));
											playlistStr = playlistStr.replace(JSON.regionMatches("", 46 - -24), HTTPStreamerUtils.urlEncode(info.appInstanceName));
											playlistStr = playlistStr.replace(JSON.regionMatches("", 72 - 67), HTTPStreamerUtils.urlEncode(info.streamName));
											String sBitrate = "";
											if (info.bitrate > 0)
												sBitrate = Base64.toString(925 / 184, "") + info.bitrate;
											playlistStr = playlistStr.replace(Base64.toString(55 - 39, ""), sBitrate);
											playlistStr = playlistStr.replace(JSON.regionMatches("", 7 * 49), "" + audioOnlyQueryParameter);
											playlistStr = playlistStr.replace(JSON.regionMatches("", 277 / 83), "" + playStartQueryParameter);
											playlistStr = playlistStr.replace(JSON.regionMatches("", 640 / 145), "" + playDurationQueryParameter);
											playlistStr = replaceOrStrip(playlistStr, JSON.regionMatches("", 28 - 8), queryStrNoDvr);
											playlistStr = replaceOrStrip(playlistStr, JSON.regionMatches("", 339 / 86), queryStr);
										}

										if (httpStreamerSession != null)
										{
											httpStreamerSession.addUserHTTPHeaders(response);
										}

										// Gzip is applied only when the client accepts it,
										// compression is enabled, and the playlist is longer than
										// the threshold in characters.
										boolean acceptGzip = acceptsGzipEncoding(request);
										if (doCompression && playlistStr.length() > compressionSize)
										{
										}
										else
											doCompression = false;
										if (acceptGzip && doCompression)
											response.setHeader(Base64.toString(451 / 111, ""), "");
										response.setHeader(Base64.toString(102 + 24, ""), playlistMimeType);
										response.setHeader(Base64.toString(-33 - 2, ""), info.appContext.getCacheControlPlaylist());
										response.setHeader(JSON.regionMatches("", 875 / 141), getHTTPDate());

										byte[] playlistBytes = playlistStr.getBytes();
										// A HEAD request gets the body length as a forced content
										// length and a 200 status, and no body is written.
										if (isHeadRequest(request))
										{
											if (playlistBytes != null)
											{
												((HTTPStreamerResponse)response).setForcedContentLength(playlistBytes.length);
												response.setResponseCode(200);
											}
										}
										else
										{
											if (acceptGzip && doCompression)
												playlistBytes = ZipUtils.toGzip(playlistBytes);
											OutputStream out = response.getOutputStream();
											out.write(playlistBytes);
											// The session I/O counter records the written size,
											// compressed when gzip was applied, plus the header
											// size.
											if (playlistBytes != null && httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + response.getHeaderSize(), 1);
										}
										info.handled = true;
									}
									else if (isRepeater)
									{
										info.pending = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 28 - -26) + e.toString());
				e.printStackTrace();
			}
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Compares the request method, ignoring case, with a fixed method name. A null method gives
	 * false.
	 */
	private final boolean isHeadRequest(IHTTPRequest request)
	{
		boolean isHeadRequest = false;
		String method = request.getMethod();
		if (method != null && method.equalsIgnoreCase(Base64.toString(49 - 17, "")))
			isHeadRequest = true;
		return isHeadRequest;
	}

	/**
	 * Returns an encryption key for a stream's segments. The key is served only when the source's
	 * encryption info is internal, and module hooks may refuse, redirect or inspect the request.
	 * Every failure falls through to 404, except refusals and validation failures, which get 403.
	 */
	public void onEncKey(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.toString(15 - 13, ""));
		process:
		{
			try
			{
				if (info.parseRequest(request, JSON.regionMatches("", 73 + 19)))
				{
					setThreadContext(info.appInstance);
					if (!info.appContext.isEnableOnEncKey())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(818 / 188, "") + info.uri + JSON.regionMatches("", 9 * 47));
						response.setResponseCode(403);
						info.handled = true;
						// Returns from inside the block. handled is already true, so the shared
						// ending would add nothing.
						return;
					}
					String streamStreamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);

					TimedTextRequest timedTextRequest = null;
					timedTextRequest = buildTimedTextRequest(info);

					String cupertinoSessionId = parseSessionId(info.queryStr);
					boolean isOrigin = info.appContext.isHTTPOriginOn();
					if (isOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = currentTime;
							try
							{
								String mySName = (String) MediaStreamBase.sinfo.get("");
								String mySNameBuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), mySName);
								if (mySNameBuff.indexOf(JSON.regionMatches("", 1440 / 242) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && mySNameBuff.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.regionMatches("", 642 / 163))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse getResp = getOrCreateSession(request, this, info.appContext, cupertinoSessionId, streamStreamDomainStr, isOrigin, currentTime);

					IHTTPStreamerSession httpStreamerSession = getResp.httpStreamerSession;
					boolean httpStreamerSessionIsNew = getResp.didCreate;

					IHTTPStreamerSession phantom = null;
					phantom = createPhantomSessionIfNeeded(httpStreamerSession, request);
					HTTPStreamerStreamNameParts streamNameParts;
					streamNameParts = resolveStreamName(phantom, info.appInstance, isRepeater, info.streamName);

					if (streamNameParts.resolvedName == null)
					{
						break process;
					}
					else
					{
						if (httpStreamerSessionIsNew)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}
					}

					// DVR mode is inferred from the session's stored DVR state instead of the
					// query, and the DVR id used is the dvrPacketizer value.
					boolean isDvr = false;
					String dvrStreamName = null;
					boolean sessionValidated = false;
					boolean sessionIsActive = false;
					// Without a session no status is written in this block, and the request ends
					// with 404.
					if (httpStreamerSession != null)
					{
						if (httpStreamerSession.getDvrSessionInfo() != null)
						{
							isDvr = true;
							dvrStreamName = dvrPacketizer;
						}
						HTTPStreamerSessionValid result = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.toString(681 / 108, ""), httpStreamerSession, request.getRemoteAddr(), currentTime, isDvr, isLive);
						sessionIsActive = result.isActive;
						sessionValidated = result.isValidated;

						info.rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					}

					if (httpStreamerSession != null)
					{
						if (!sessionValidated)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 45 * 57) + info.uri + JSON.regionMatches("", -7 + 80));
							response.setResponseCode(403);
							info.handled = true;
						}
						else if (!sessionIsActive)
						{
							response.setResponseCode(403);
							info.handled = true;
						}
						else
						{
							long playStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
							long playDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
							String playStartStr = info.queryMap.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
								}
								catch (Exception ignore)
								{
								}
							}
							String playDurationStr = info.queryMap.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch (Exception ignore)
								{
								}
							}

							info.queryMap.put(JSON.regionMatches("", 57 * 13), httpStreamerSession.getSessionId());

							/**
							 * check to see if we are requesting a specific stream (bandwidth case) Treating this the same as the non multi-bitrate case
							 * where getPlaylist returns the playlist for this stream
							 */
							HTTPStreamerStreamNameParts finalStreamNameParts = streamNameParts;
							String bitrateStreamName = info.streamName;
							// With a requested bitrate over file content, the index picks the
							// rendition. If no name matches, the original stream name is kept.
							if (info.bitrate > 0)
							{
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
									if (index != null)
									{
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
											if (isRepeater && !isDvr)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeater)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
											}
										}
										bitrateStreamName = index.getStreamNameByBitrate(info.bitrate);
										if (bitrateStreamName != null)
										{
											finalStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, bitrateStreamName);
										}
										else
										{
											bitrateStreamName = info.streamName;
										}
									}
								}
							}

							/** Validate that the chunk is present and that we can determine the encryption key info */
							CupertinoEncInfo encInfo = null;
							// For DVR, the first CupertinoEncInfo among the manager's current
							// encryptions is used. An empty list, a manager that is not a
							// DvrStreamManagerBase, or no such entry leaves no key, and the result
							// is 404.
							if (isDvr)
							{
								String listVersion = finalStreamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, listVersion, true);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 55 - 62) + info.uri + JSON.regionMatches("", 27 * 19) + listVersion);
									break process;
								}
								String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, listVersion);
								IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
								if (streamStore == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(-4 - 30, "") + info.uri + JSON.regionMatches("", 55 * 35) + listVersion2);
									break process;
								}

								if (streamManager instanceof DvrStreamManagerBase)
								{
									List<IDvrEncryptionInfo> streamEncryptionList = ((DvrStreamManagerBase) streamManager).getCurrentEncryptions();
									if (streamEncryptionList.isEmpty())
										break process;
									for (IDvrEncryptionInfo streamEncryptionInfo : streamEncryptionList)
									{
										if (streamEncryptionInfo instanceof CupertinoEncInfo)
										{
											encInfo = (CupertinoEncInfo) streamEncryptionInfo;
											break;
										}
									}
								}
								if (encInfo == null)
									break process;
							}
							else if (isLive)
							{
								ILiveStreamPacketizer liveStreamPacketizer = info.appInstance.getStreams().getLiveStreamPacketizer(finalStreamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);

								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 27 + 24) + info.uri + JSON.regionMatches("", 1263 / 211) + HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer);
									break process;
								}
								encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
							}
							else
							{
								IHTTPStreamerCupertinoIndex index = (httpStreamerSession == null) ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, bitrateStreamName, finalStreamNameParts.streamExt, finalStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest);

								if (index == null)
								{
									break process;
								}
								encInfo = index.getEncInfo();
							}

							// Only internal encryption info is served. The module hook runs before
							// the accept and redirect checks, so it can change the session's
							// decision.
							if (encInfo != null && encInfo.isInternal())
							{
								info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpStreamerSession, request, response);

								if ((!httpStreamerSession.isAcceptSession()))
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(294 / 60, "") + info.uri + JSON.regionMatches("", 125 - 33));
									response.setResponseCode(403);
									info.handled = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.toString(61 * 19, "") + info.uri + Base64.toString(29 * 19, "") + httpStreamerSession.getSessionId() + JSON.regionMatches("", 63 - -46) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(response);
									info.handled = true;
								}
								else
								{
									// A null key writes nothing and ends with 404. A non-null key
									// goes through a second module hook before the headers and
									// body.
									byte[] encKey = encInfo.getEncKeyBytes();
									if (encKey != null)
									{
										info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpStreamerSession, request, response, encKey);
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addUserHTTPHeaders(response);
										}

										response.setHeader(JSON.regionMatches("", 15 - 32), keyMimeType);
										response.setHeader(JSON.regionMatches("", 640 / 112), info.appContext.getCacheControlEncKey());
										response.setHeader(JSON.regionMatches("", 57 * 39), getHTTPDate());
										OutputStream out = response.getOutputStream();
										out.write(encKey);
										if (encKey != null && httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + response.getHeaderSize(), 1);
										info.handled = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -36 - -43) + e.toString());
				e.printStackTrace();
			}
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media chunk. It supports byte ranges and HEAD requests and counts the bytes in
	 * bytesWrittenTotal. The session type chooses the source: 3 reads a DVR store, 2 a file index,
	 * and any other value a live packetizer.
	 */
	public void onMediaFile(long currentTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 63 - 42));
		int bytesWrittenTotal = 0;

		process:
		{
			try
			{
				if (info.parseRequest(request, JSON.regionMatches("", 52 - 42)))
				{
					setThreadContext(info.appInstance);
					String streamStreamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = isDvr(info.appInstance, info.queryMap);
					String dvrStreamName = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = null;
					timedTextRequest = buildTimedTextRequest(info);

					String cupertinoSessionId = parseSessionId(info.queryStr);
					boolean isOrigin = info.appContext.isHTTPOriginOn();
					if (isOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = currentTime;
							try
							{
								String mySName = (String) MediaStreamBase.sinfo.get("");
								String mySNameBuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), mySName);
								if (mySNameBuff.indexOf(JSON.regionMatches("", 70 + 16) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && mySNameBuff.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.toString(43 * 19, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse getResp = getOrCreateSession(request, this, info.appContext, cupertinoSessionId, streamStreamDomainStr, isOrigin, currentTime);

					IHTTPStreamerSession httpStreamerSession = getResp.httpStreamerSession;
					boolean httpStreamerSessionIsNew = getResp.didCreate;

					IHTTPStreamerSession phantom = null;
					phantom = createPhantomSessionIfNeeded(httpStreamerSession, request);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantom, info.appInstance, isRepeater, info.streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (httpStreamerSessionIsNew)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							// A new DVR session gets DVR state without a playlist request, unlike
							// the one created in onPlaylist.
							if (isDvr)
							{
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrStreamName));
							}
						}

						boolean sessionValidated = false;
						// Active starts true, but validated starts false, so a request without a
						// session ends with 403 here rather than 404.
						boolean sessionIsActive = true;
						int sessionType = 0;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid result = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.toString(1093 / 193, ""), httpStreamerSession, request.getRemoteAddr(), currentTime, isDvr, isLive);
							sessionIsActive = result.isActive;
							sessionValidated = result.isValidated;
							sessionType = httpStreamerSession.getSessionType();

							info.rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}

						if (!sessionValidated)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -65 - 1) + info.uri + Base64.toString(369 / 94, ""));
							response.setResponseCode(403);
							info.handled = true;
						}
						else if (!sessionIsActive)
						{
							response.setResponseCode(403);
							info.handled = true;
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, info.appInstance);

							if (!httpStreamerSession.isValidStreamDomainStr(streamStreamDomainStr) && info.appContext.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 46 - 9) + info.uri + JSON.regionMatches("", 1160 / 170) + streamStreamDomainStr + JSON.regionMatches("", 651 / 197) + httpStreamerSession.validStreamDomainToString());
								response.setResponseCode(403);
								info.handled = true;
							}
							else if (sessionIsActive)
							{
								if ((httpStreamerSession != null && !httpStreamerSession.isAcceptSession()))
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(1300 / 215, "") + info.uri + Base64.toString(49 - -48, ""));
									response.setResponseCode(403);
									info.handled = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", -16 - 36) + info.uri + Base64.toString(8 + 49, "") + httpStreamerSession.getSessionId() + JSON.regionMatches("", 31 + 71) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(response);
									info.handled = true;
								}
								else
								{
									int filenameStart = info.uri.lastIndexOf("");
									if (filenameStart >= 0)
									{
										String filename = info.uri.substring(filenameStart + 1);
										int queryStart = filename.indexOf("");
										if (queryStart >= 0)
										{
											filename = filename.substring(0, queryStart);
										}

										// A session type of 0 means none has been recorded yet, so
										// it is derived from the live and DVR flags.
										if (sessionType == 0)
										{
											sessionType = determineSessionType(isLive, isDvr);
										}

										long playStart = (httpStreamerSession == null)?0:httpStreamerSession.getPlayStart();
										long playDuration = (httpStreamerSession == null)?-1:httpStreamerSession.getPlayDuration();
										String playStartStr = info.queryMap.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch (Exception ignore)
											{
											}
										}
										String playDurationStr = info.queryMap.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch (Exception ignore)
											{
											}
										}

										// Always true here, and passed to getStreamManager for the
										// DVR lookup.
										boolean refreshEnabled = true;

										/**
										 * check to see if we are requesting a specific stream (bandwidth case) Treating this the same as the non multi-bitrate case
										 * where getPlaylist returns the playlist for this stream
										 */
										HTTPStreamerStreamNameParts finalStreamNameParts = streamNameParts;
										String bitrateStreamName = info.streamName;
										if (info.bitrate > 0)
										{
											if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
												if (index != null)
												{
													if (httpStreamerSession != null)
													{
														httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
														if (isRepeater && !isDvr)
														{
															httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
														}
														else if (isDvr && isRepeater)
														{
															httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
														}
													}
													bitrateStreamName = index.getStreamNameByBitrate(info.bitrate);
													if (bitrateStreamName != null)
													{
														finalStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, bitrateStreamName);
													}
													else
													{
														bitrateStreamName = info.streamName;
													}
												}
											}
										}

										LiveStreamPacketizerCupertinoChunk fragment = null;
										if (sessionType == 3)
										{
											if (isRepeater)
											{
												startDvrRepeat(info.appContext, finalStreamNameParts.repeaterName);
											}
											String listVersion = finalStreamNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, listVersion, refreshEnabled);
											if (streamManager == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 13 * 39), Base64.toString(54 + 28, ""), info.uri, listVersion));
												break process;
											}
											String listVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, listVersion);

											IDvrStreamStore streamStore = streamManager.getStreamStore(listVersion2);
											if (streamStore == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 50 - -50), Base64.toString(675 / 178, ""), info.uri, listVersion2));
												break process;
											}

											IDvrMbrPlaylistAlignment alignment = null;
											if (httpStreamerSession != null)
											{
												alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
											}

											// The alignment, if the session has one, maps the
											// requested chunk to the store and index that actually
											// hold it.
											fragment = getDvrCupertinoFragments(info.appContext, streamStore, filename, alignment);
										}
										else if (sessionType == 2)
										{
											IHTTPStreamerCupertinoIndex index = (httpStreamerSession != null) ? ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, bitrateStreamName, finalStreamNameParts.streamExt, finalStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest) : null;

											if (index == null)
											{
												break process;
											}

											fragment = index.getChunk(filename, info.audioOnly);

											((HTTPStreamerSessionCupertino) httpStreamerSession).logVODChunk(fragment);
										}
										else
										{
											MediaStreamMap streamMap = info.appInstance.getStreams();
											if (isRepeater)
											{
												startLiveStreamRepeat(info.appContext, finalStreamNameParts.repeaterName);
											}
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(finalStreamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 73 + 38) + info.uri + JSON.regionMatches("", 325 / 50) + finalStreamNameParts.resolvedName);
												break process;
											}

											// Live chunks come from the audio-only or the full
											// chunk set. The chunk, which may be null, is then
											// logged on the session.
											fragment = (info.audioOnly) ? ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkAudioByFilename(filename) : ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkByFilename(filename);
											((HTTPStreamerSessionCupertino) httpStreamerSession).logLiveChunk(fragment);
										}

										// A null fragment writes nothing and the request ends with
										// 404.
										if (fragment != null)
										{
											// The play is logged once per session, guarded by
											// checkAndSetPlayLogged.
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.regionMatches("", 1598 / 230), "", 200, httpStreamerSession.getStreamName());
											}

											String mimeType = videoMimeType;
											// Stream mode 2 maps to the MP3 type, 3 to AAC and 4
											// to AC3. Any other mode keeps the video type.
											switch (fragment.getStreamMode())
											{
												case 2:
													mimeType = audioMP3MimeType;
													break;
												case 3:
													mimeType = audioAACMimeType;
													break;
												case 4:
													mimeType = audioAC3MimeType;
													break;
											}

											if (httpStreamerSession != null)
											{
												httpStreamerSession.addUserHTTPHeaders(response);
											}

											response.setHeader(Base64.toString(122 - 55, ""), mimeType);
											// Cacheable fragments get a fixed cache value, and the
											// rest use the configured media chunk setting.
											response.setHeader(Base64.toString(308 / 80, ""), fragment.isCacheable() ? JSON.regionMatches("", -40 - -42) : info.appContext.getCacheControlMediaChunk());
											response.setHeader(JSON.regionMatches("", 1035 / 246), getHTTPDate());

											OutputStream out = response.getOutputStream();
											IFasterByteArrayWriteReference outputWriter = null;
											if (out instanceof IFasterByteArrayWriteReference)
												outputWriter = (IFasterByteArrayWriteReference) out;

											Iterator<LiveStreamingCupertinoBlock> blockIter = fragment.getBlockList().iterator();

											if (request instanceof HTTPStreamerRequest)
											{
												// A negative start asks for the last bytes of the
												// fragment. With length 200 and size 1000 it skips
												// 800. A negative start without a length, or a
												// length <= 0, reads to the end. Sub-blocks point
												// into the original buffers, so no bytes are copied.
												HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest) request).getByteRange();
												if (byteRange != null)
												{
													List<LiveStreamingCupertinoBlock> byteRangeList = new ArrayList<LiveStreamingCupertinoBlock>();
													int totalWritten = 0;
													int bytesToSkip = (int) byteRange.getRangeStart();
													int bytesToWrite = (int) byteRange.getRangeLen();
													if (bytesToSkip < 0)
													{
														if (bytesToWrite > 0)
														{
															bytesToSkip = fragment.getSize() - bytesToWrite;
															if (bytesToSkip < 0)
															{
																bytesToSkip = 0;
															}
														}
														else
														{
															bytesToSkip = 0;
															bytesToWrite = Integer.MAX_VALUE; // just get to the end
														}
													}
													else if (bytesToWrite <= 0)
													{
														bytesToWrite = Integer.MAX_VALUE; // just get to the end
													}

													// Example: blocks of 300, 300 and 400 with 500 to
													// skip and 300 to write. Block one is skipped whole,
													// leaving 200 to skip. Block two gives its last 100
													// bytes, and block three its first 200, for a total
													// of 300.
													while (blockIter.hasNext())
													{
														LiveStreamingCupertinoBlock block = blockIter.next();
														byte buffer[] = block.getBuffer();
														int bufferOffset = block.getOffset();
														int bufferLen = block.getLen();

														if (bytesToSkip > 0)
														{
															int bytesToSkip2 = bytesToSkip;
															if (bytesToSkip2 > bufferLen)
															{
																bytesToSkip2 = bufferLen;
															}
															bytesToSkip -= bytesToSkip2;
															bufferOffset += bytesToSkip2;
															bufferLen -= bytesToSkip2;
														}

														if (bytesToSkip > 0)
														{
															continue;
														}

														if (bytesToWrite > 0)
														{
															int bufferLen2 = bytesToWrite;
															if (bufferLen2 > bufferLen)
															{
																bufferLen2 = bufferLen;
															}
															bytesToWrite -= bufferLen2;
															totalWritten += bufferLen2;

															byteRangeList.add(new LiveStreamingCupertinoBlock(buffer, bufferOffset, bufferLen2));
														}
														if (bytesToWrite <= 0)
														{
															break;
														}

													}
													// With at least one byte selected, the status
													// becomes 206 and only the selected blocks are sent.
													// A range that selects nothing falls back to the
													// whole fragment with the default status.
													if (totalWritten > 0)
													{
														response.setResponseCode(206);
														// The range header is built from the range start,
														// start + totalWritten - 1, and the full fragment
														// size.
														response.setHeader(JSON.regionMatches("", 43 - -22), Base64.toString(710 / 170, "") + byteRange.getRangeStart() + "" + (byteRange.getRangeStart() + totalWritten - 1) + "" + fragment.getSize());
														blockIter = byteRangeList.iterator();
													}
												}
											}

											// For HEAD the block lengths are counted without
											// writing, then used as a forced content length with
											// status 200.
											boolean isHeadRequest = isHeadRequest(request);

											while (blockIter.hasNext())
											{
												LiveStreamingCupertinoBlock block = blockIter.next();
												if (!isHeadRequest)
												{
													if (outputWriter != null)
														outputWriter.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
													else
														out.write(block.getBuffer(), block.getOffset(), block.getLen());
												}
												bytesWrittenTotal += block.getLen();
											}
											if (isHeadRequest)
											{
												((HTTPStreamerResponse)response).setForcedContentLength(bytesWrittenTotal);
												response.setResponseCode(200);
											}

											if (debugLog)
												WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 77 + 27) + bytesWrittenTotal);

											// Bytes are counted on the stream's media counter, and
											// on the session's counter together with the header
											// size.
											if (httpStreamerSession != null)
											{
												IMediaStream stream = httpStreamerSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWrittenTotal, 1);
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWrittenTotal + response.getHeaderSize(), 1);
											}
											info.handled = true;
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
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -23 - -19) + e.toString());
				e.printStackTrace();
			}
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Turns a chunk file name into a chunk built from DVR data. Stream modes 2, 3 and 4 are
	 * audio-only and skip the video lookup. An alignment entry can redirect the lookup to another
	 * store, index and time offset. Returns null when the final store is missing or neither video
	 * nor audio data exists. The data chunk is always passed as null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, String filename, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
		boolean audioOnly = false;
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
		{
			audioOnly = true;
		}
		IDvrStreamStore finalStore = streamStore;
		int finalLocalIndex = index;
		DvrMbrAlignedEntry addedEntry = null;
		// Without an alignment, or without an aligned entry for this index, the requested store
		// and index are used as they are with zero delta.
		if (playlistAlignment != null)
		{
			addedEntry = playlistAlignment.getAlignedEntryByIndex(streamStore, index);
		}
		long offsetDelta = 0;
		if (addedEntry != null)
		{
			finalStore = addedEntry.actualStore;
			finalLocalIndex = (int) addedEntry.actualStoreIndex;
			offsetDelta = addedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry recordedVideoEntry = null;
		DvrManifestEntry recordedAudioEntry = null;
		DvrManifestEntry recordedDataEntry = null;

		if (finalStore != null)
		{
			if (!audioOnly && finalStore.hasVideo())
			{
				recordedVideoEntry = finalStore.getRecordedEntryByIndex(9, finalLocalIndex);
				videoChunk = finalStore.getDvrChunkByIndex(9, finalLocalIndex);
			}
			if (finalStore.hasAudio())
			{
				recordedAudioEntry = finalStore.getRecordedEntryByIndex(8, finalLocalIndex);
				audioChunk = finalStore.getDvrChunkByIndex(8, finalLocalIndex);
			}

			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 86 - 70), JSON.regionMatches("", 22 - -21), finalStore.getContextStr(), finalLocalIndex, recordedAudioEntry, recordedVideoEntry));
				return null;
			}
			// The cast depends on init() having installed a DvrPlayerAdapterCupertino.
			cupertinoChunk = (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).convertDvrChunks(appContext, finalStore, streamMode, recordedVideoEntry, videoChunk, recordedAudioEntry, audioChunk, recordedDataEntry, dataChunk, offsetDelta);
			return cupertinoChunk;
		}
		return null;
	}

	// IMPLEMENTATIONS
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Builds caption settings from the query. A null info returns an empty request. Language lists
	 * are lowercased before parsing, and a parse failure leaves the language fields unset without
	 * an error. The filename is set only when the parameter is non-empty. It reads info.queryMap,
	 * which is set only after parseRequest succeeds.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo info)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (info == null)
			return timedTextRequest;

		String languagesStr = info.queryMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languagesStr))
		{
			languagesStr = languagesStr.toLowerCase();
			try
			{
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languagesStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languagesStr);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{
			}
		}

		String captionFilenameStr = info.queryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(captionFilenameStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(captionFilenameStr);
		}

		return timedTextRequest;
	}

}
