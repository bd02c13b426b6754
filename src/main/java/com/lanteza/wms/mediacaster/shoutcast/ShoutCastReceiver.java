/*
 * Pulls audio from a remote network source and republishes it as a live stream on the server. init
 * creates and starts a clientless publishing stream, then resolves the stream name to a URL. A
 * valid URL queues a Reconnector on the vhost thread pool, which keeps trying openSession, with a
 * delay between attempts, until it connects or the URL is cleared. Received bytes go through
 * onData to a decoder, which calls back into FrameReceiver; FrameReceiver turns sample counts into
 * timecodes and writes AAC, MP3 and metadata packets into the stream. The inherited lock guards
 * session, URL, decoder and stream state, while stateLock keeps the reconnect loop and the
 * watchdog from running at the same time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the media caster, the raw data receiver and the metadata listener at once, so the
 * session handler built in the constructor is given this instance for both roles.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class<ShoutCastReceiver> logClass = ShoutCastReceiver.class;
	/**
	 * Keeps only the low 40 bits of System.currentTimeMillis() when timecodes follow the wall
	 * clock, so the seed value wraps after 0xffffffffff ms, about 34.8 years, and stays well
	 * inside the long range.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0x000000ffffffffffL;
	/**
	 * Rebuilt lazily by onData after openSession sets it to null, so every connection starts
	 * decoding from a fresh state.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Outlives decoders; resetStream sets it to null so the next decoder gets a receiver whose
	 * first frame and counters start again.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * When set, openSession connects here instead of to url; it is cleared only by stopStream or
	 * replaced by the next doRedirect.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Must be true for sessionClosed, resetConnection and the Reconnector to keep reconnecting;
	 * stopStream clears it to end the cycle.
	 */
	private boolean urlValid = false;
	/**
	 * Set under stateLock by scheduleReconnect and cleared by the Reconnector when it leaves, so
	 * at most one Reconnector is queued or running at a time.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdog runs its check; the Reconnector skips an attempt and sleeps again
	 * while it is set.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	/**
	 * Cached header metadata packet, handed first to every player that joins; cleared on each new
	 * connection.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Timestamped metadata packets in arrival order, guarded by lock; MetaDataProvider picks the
	 * newest one at or before a player's start time and prunes old ones.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = JSON.regionMatches("", 31 * 11);
	/**
	 * Number of MP3 frames joined into one audio packet; any value above 1 sends frames through
	 * PacketBuffer instead of one packet per frame.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	/**
	 * When true, the first frame's timecode is seeded from the masked wall clock instead of zero.
	 */
	private boolean setTimecodesBasedOnSystemClock = false;
	private boolean icyMetadataEnabled = true;

	public ShoutCastReceiver()
	{
		super();
		this.mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 783 / 142));	
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extension)
	{
		// Runs first so getProperties() and the stream definition are available to the steps
		// below.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, extension);

		// Settings from the properties are applied here; a JSON context in the stream name can
		// override them later in resolveUrl.
		ShoutCastStreamContext ctx = new ShoutCastStreamContext();
		ctx.loadSettings(getProperties());
		applyContext(ctx);
		
		icyMetadataEnabled = getProperties().getPropertyBoolean(JSON.regionMatches("", 603 / 128), icyMetadataEnabled);

		MediaStreamMap streams = appInstance.getStreams();
		// Takes a new clientless stream at the next free index; this receiver owns it until
		// stopStream removes it.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 938 / 172), "", 200, null);

		String name = mediaCasterDef.idStringToName(streamName);
		boolean record = false;
		boolean append = stream.isAppend();
		// Marks the stream as an open live publish that is neither playing nor recording, while
		// keeping its existing append flag.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(extension);
		stream.setQueryStr("");
		// Lets joining players receive the cached header packet and the current metadata packet
		// before the live audio.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 58 + 121), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 3 * 43), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 98 + 111), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(-46 + 97, ""), "", 200, streamName);

		stream.notifyActionPublish(streamName, record, append);

		// Must come before resolveUrl, because scheduleReconnect reaches the thread pool through
		// getStream().getStreams().
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.toString(15 * 29, "") + mp3GroupCount);
		
		// Starts the first connection through scheduleReconnect when the name resolves to a usable
		// URL.
		resolveUrl(name);
	}

	/*
	 * private methods
	 */

	private final void applyContext(ShoutCastStreamContext ctx)
	{
		// Each setting is read with its current value passed in, so the same method serves both
		// the property load in init and the per-stream context in resolveUrl, applied in that
		// order.
		setCharacterEncoding(ctx.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = ctx.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = ctx.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = ctx.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);

		// Timeout and wait time go through the inherited setters, not direct field writes, so any
		// handling done in those setters also applies.
		setStreamTimeout(ctx.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(ctx.reconectWaitTime.get(reconnectWaitTime));

	}
	
	private final IoSession openSession()
	{
		// Holding lock keeps url, redirectUrl and the decoder from changing while a connection is
		// set up.
		synchronized (lock)
		{
			if (url == null)
			{
				return null;
			}

			// A redirect target, if any, wins over the resolved URL for every later attempt.
			ShoutCastURL rurl = url;
			if (redirectUrl != null)
			{
				rurl = redirectUrl;
			}

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.toString(-41 - -47, "") + rurl.toString());

			// Cached header and metadata packets belong to the previous connection, so they are
			// dropped before new data can arrive.
			headerPacket.set(null);
			metaDataPackets.clear();

			VHost vhost = (VHost) getStream().getStreams().getVHost();

			MediaCasterConnection connection = vhost.getMediaCasterConnection();

			// The handler gets its flag, path and authority before connect, because the request is
			// built from them.
			sessionHandler.setICYMetadata(icyMetadataEnabled);
			sessionHandler.setPath(rurl.getPathWithQuery());
			sessionHandler.setAuthority(rurl.getAuthority());

			// re-initialize decoder to prepare for new data
			decoder = null;

			IoSession session = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			try
			{
				// A failed connect is logged and gives null; the Reconnector treats null as a
				// failed attempt and tries again after its next delay.
				session = connection.connect(sessionHandler, rurl.getIp(), rurl.getPort(), connectTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
						String.format(JSON.regionMatches("", -50 - 23), JSON.regionMatches("", 9 * 55), this.contextStr, e.toString()));
			}
			return session;
		}
	}

	private final ShoutCastURL parseUrl(String urlStr)
	{
		String ip = null;
		int port = -1;
		String query = null;
		String path = null;
		String params = null;
		String authority = null;

		try
		{
			// A string that is not a valid URI throws, ip stays null and the method returns null,
			// which callers treat as an unusable URL.
			URI uri = new URI(urlStr);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			authority = uri.getAuthority();
			if (authority != null)
			{
				int idx = authority.indexOf("");
				if (idx >= 0)
					params = authority.substring(0, idx);
			}
		}
		catch (Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.toString(771 / 185, ""), JSON.regionMatches("", 3 * 11), this.contextStr, urlStr, e.toString()));
		}

		// URI.getPort() returns -1 when the string has no port, so port 80 is used instead.
		if (port == -1)
			port = 80;

		// A null path becomes an empty string, so ShoutCastURL always receives a non-null path.
		if (path == null)
			path = "";
		else if(path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.toString(37 * 25, "") + urlStr + Base64.toString(117 - 56, "") + ip + JSON.regionMatches("", 77 + 44) + port + Base64.toString(45 + 48, "") + path);
		
		if (ip != null)
		{
			ShoutCastURL uliveUrl = new ShoutCastURL(ip, port, path, params);
			if (query != null)
			{
				uliveUrl.setQuery(query);
			}
			return uliveUrl;
		}
		return null;
	}

	private final void scheduleReconnect()
	{
		boolean reconnect = false;

		// Check and set happen under stateLock, so concurrent callers such as sessionClosed and
		// resetConnection queue only one Reconnector.
		synchronized (stateLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				reconnect = true;
			}
		}

		if (reconnect)
		{
			// The Reconnector runs on a pool thread, so this call returns at once even though
			// callers often hold lock.
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	private final boolean resolveUrl(String streamName)
	{
		boolean enqueued = false;
		String urlStr = null;
		synchronized (lock)
		{
			urlStr = streamName;

			// Lets an alias map the stream name to a different string before it is parsed.
			urlStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(urlStr, this);
			if (urlStr.trim().startsWith(""))
			{
				// parse as context object
				try
				{

					String contextStr = urlStr;
					// A context string is parsed as JSON; its URI becomes the URL and its settings
					// override those loaded in init.
					JSON json = new JSON(contextStr);

					String resourcePath = ShoutCastStreamContext.getURI(json);
					urlStr = resourcePath;
					// With no URI in the context, urlStr becomes null and the warning branch below
					// runs.
					if (resourcePath == null)
					{
						WMSLoggerFactory.getLogger(logClass).error(
								String.format(JSON.regionMatches("", 9 - -28), JSON.regionMatches("", 78 - 61), this.contextStr, contextStr));
					}
					else
					{
						ShoutCastStreamContext ctx = new ShoutCastStreamContext();
						ctx.loadSettings(json);

						applyContext(ctx);
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(
							String.format(JSON.regionMatches("", 706 / 174), JSON.regionMatches("", -14 - 35), this.contextStr, e.toString()));
				}
			}

			// Returns true only when a URL was parsed and a reconnect was scheduled.
			if (urlStr != null)
			{
				url = parseUrl(urlStr);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 834 / 149) + urlStr + "" + url.toString());

					urlValid = true;
					enqueued = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 1575 / 231));
					urlValid = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.toString(523 / 158, "") + streamName);
				urlValid = true;
			}
		}
		return enqueued;
	}

	private final void stopStream()
	{
		synchronized (lock)
		{
			// url and urlValid are cleared before the session is closed, so the sessionClosed
			// callback that follows sees urlValid false and does not reconnect.
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.toString(-33 - -63, "") + url);
			url = null;
			redirectUrl = null;
			urlValid = false;
			IoSession session = getLastSession();
			if (session != null)
			{
				// Removing the session before closing it also makes sessionClosed treat it as a
				// session that is no longer current.
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 74 + 32));
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				// The index is captured first so the stream can be removed from the map even if
				// closing it throws.
				int src = getStream().getSrc();

				try
				{

					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.toString(24 - 9, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 404 / 90), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 57 - 3), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 47 + 125), "", 200, stream.getName());

					// Close, publish, stopPublishing and unpublish notification run in this order;
					// any exception is logged and removal still goes ahead.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(
							String.format(JSON.regionMatches("", 68 + 66), Base64.toString(59 * 29, ""), this.contextStr, e.toString()));
				}

				streams.removeStream(src);
				// After this, getStream() returns null and the frame callbacks stop writing
				// packets.
				setStream(null);
			}

		}
	}

	/*
	 * Data Receiver
	 */
	
	@Override
	public void onData(ByteBuffer buffer)
	{
		synchronized (lock)
		{

			// The first data after openSession builds a decoder, reusing the existing
			// FrameReceiver unless resetStream has cleared it.
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] data = null;
			int len = buffer.limit();
			try
			{
				// array() can throw for buffers without an accessible backing array; the catch
				// leaves data null so the bytes are copied out below.
				data = buffer.array();
			}
			catch (Exception e)
			{
			}
			if (data == null)
			{
				data = new byte[buffer.limit()];
				buffer.get(data);
			}
			// Decoding happens under lock, so FrameReceiver callbacks made from here run while the
			// lock is already held.
			decoder.addData(data, 0, len);

			IMediaStream stream = getStream();
			if (stream != null)
			{
				// Counts each buffer as one incoming message of len bytes at both the stream and
				// application level.
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);
			}

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
			}

		}

	}

	@Override
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			// Only streams that support timecode control can be reset; other stream types are
			// logged and left as they are.
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.regionMatches("", -4 - -27));
				IMediaStreamTimecodeControl streamTCControl = (IMediaStreamTimecodeControl) stream;
				streamTCControl.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.toString(23 - -61, ""));
			}
		}

	}

	@Override
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		// Dropping the receiver clears firstFrame, sample counters and the MP3 group buffer for
		// the next connection.
		frameReceiver = null;

		// -1 makes the watchdog treat the next check as a fresh start for stall timing.
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	@Override
	public void sessionOpened(IoSession session)
	{

	}

	/*
	 * Session Handler
	 */

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.regionMatches("", 208 / 49));
		synchronized (lock)
		{
			// Only the session currently in use triggers a reconnect; a session already removed,
			// for example by stopStream or resetConnection, is ignored.
			boolean isCurrent = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.toString(-11 - 42, "") + isCurrent + Base64.toString(502 / 128, "") + urlValid);
			if (isCurrent && urlValid)
			{
				scheduleReconnect();
			}
		}
	}

	@Override
	public void shutdown(boolean isTimeout)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.toString(13 * 7, "") + url);
		// Shutdown for any reason, timeout or not, takes the same path and stops the stream fully.
		this.stopStream();
	}

	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/*
	 * Reset
	 */

	@Override
	public void resetConnection()
	{
		synchronized (lock)
		{
			// Closes the newest session and reconnects if a URL is still valid; the Reconnector's
			// own delay spaces out attempts.
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 720 / 198) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			// The close above calls sessionClosed, which does not reconnect because the session
			// was already removed, so reconnecting is done here.
			if (urlValid)
				scheduleReconnect();

		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/*
	 * Redirect
	 */

	@Override
	public void doRedirect(String redirectUrlStr)
	{
		synchronized (lock)
		{
			// An unparsable redirect leaves null, so later attempts fall back to url. The redirect
			// takes effect only on the next openSession and does not reconnect by itself.
			this.redirectUrl = parseUrl(redirectUrlStr);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.toString(10 + 88, "") + this.redirectUrl);
	}

	/*
	 * Watchdog
	 */

	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			// While a reconnect is pending the check is skipped, so a connection still being set
			// up is not reset as a stall.
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean doReset = false;
		try
		{
			doReset = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(JSON.regionMatches("", -49 - 48), Base64.toString(772 / 161, ""), this.contextStr, e.toString()));
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		// doWatchdogInternal returns false on every path, so this is false too unless it changes.
		return doReset;
	}
	
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{

			boolean streamReset = false;
			// The reason records which branch ran: 1 timeout disabled, 2 no session, 4 no stream,
			// 100 packets advancing, 101 no new packet.
			int timeOutReason = 0;
			long currentTime = System.currentTimeMillis();

			// disable timeout if timeout value <= 0
			if (streamTimeout <= 0)
			{
				timeOutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();

					if (session == null)
					{
						timeOutReason = 2;
					}
					else
					{
						IMediaStream stream = this.getStream();
						if (stream == null)
						{
							timeOutReason = 4;
						}
						else
						{
							timeOutReason = 100;
							boolean streamMissing = false;
							// A stall is detected by the sequence number of the newest play packet
							// failing to change between two checks.
							List<AMFPacket> mediaPackets = stream.getPlayPackets();

							if (mediaPackets.size() == 0)
							{
								streamMissing = true;
							}
							else
							{
								AMFPacket mediaPacket = mediaPackets.get(mediaPackets.size() - 1);
								long seq = mediaPacket.getSeq();
								if (seq == streamLastSeq)
								{
									streamMissing = true;
								}
								else
								{
									streamLastSeq = seq;
								}
							}

							if (streamMissing)
							{
								timeOutReason = 101;

								// The first stalled check only records the time; a later check
								// resets once the stall is longer than streamTimeout. Example:
								// timeout 12000, stall seen at t=0 and again at t=12001, so a
								// reset follows.
								if (streamMissingTime == -1)
								{
									streamMissingTime = currentTime;
								}
								else if (currentTime - streamMissingTime > streamTimeout)
								{
									streamReset = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}

							if (streamReset)
							{
								// The inherited gate can refuse the reset; in that case the stall
								// time is kept and the check repeats next time.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(currentTime);

									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.regionMatches("", 86 + 30) + this.url + Base64.toString(24 - 18, ""));

									// Runs while holding lock, which resetConnection takes again;
									// Java monitors are reentrant, so this does not block.
									forceReset();
								}
							}
							else
							{

								if (!streamMissing)
								{
									setStreamRunning(true);
								}
							}
						}
					}
				}
			}

			setStreamTimeoutReason(timeOutReason);
			setStreamTimeoutLastTime(currentTime);
		}
		return false;
	}

	/*
	 * Settings
	 */

	/*
	 * Character encoding
	 */

	public String getCharacterEncoding()
	{
		return this.characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/*
	 * MetaDataListener
	 */

	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		// Listeners are copied under the set's lock and called outside it, so a callback can add
		// or remove listeners without a ConcurrentModificationException or a deadlock.
		List<IShoutCastMetaDataNotify> cbListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			cbListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : cbListeners)
		{
			notify.onHeaderData(this, metaData);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> cbListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			cbListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : cbListeners)
		{
			notify.onMetaData(this, metaData);
		}
		
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> cbListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			cbListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : cbListeners)
		{
			notify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> cbListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			cbListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify notify : cbListeners)
		{
			notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	/*
	 * Send Meta Data Events
	 */

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/*
	 * Helpers
	 */

	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		// Guarded by lock because MetaDataProvider walks and prunes the same list under lock.
		synchronized (lock)
		{
			this.metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			this.headerPacket.set(packet);
		}
	}

	/*
	 * SystemClock Timecodes
	 */

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}

	/*
	 * classes
	 */

	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List<AMFPacket> packets, long createTime)
		{
			// The header packet is read without lock through the atomic reference and always goes
			// ahead of the timed metadata packet.
			AMFPacket headerPacket = ShoutCastReceiver.this.headerPacket.get();
			if (headerPacket != null)
			{
				packets.add(headerPacket);
			}

			synchronized (lock)
			{

				AMFPacket curPacket = null;
				long curPacketTime = -1;
				// Relies on the list being in ascending timecode order: keeps the last packet at
				// or before createTime and stops at the first later one. Example: packets at 0,
				// 5000 and 9000 with createTime 7000 select 5000.
				for (AMFPacket amfPacket : metaDataPackets)
				{
					if (createTime >= amfPacket.getAbsTimecode())
					{
						curPacket = amfPacket;
						curPacketTime = amfPacket.getAbsTimecode();
					}
					else
					{
						break;
					}
				}

				if (curPacket != null)
				{
					packets.add(curPacket);

					// Removes packets from the front that are more than ten minutes older than
					// createTime, stopping at the selected packet or the first recent one, so the
					// selected packet is never removed. Example: createTime 900000 removes 100000
					// and stops at 400000.
					Iterator<AMFPacket> itr = metaDataPackets.iterator();
					while (itr.hasNext())
					{
						AMFPacket packet = itr.next();
						long totalTime = createTime - packet.getAbsTimecode();

						if (packet.getAbsTimecode() == curPacketTime || (totalTime <= 10 * 60 * 1000))
						{
							break;
						}
						itr.remove();
					}
				}
			}
		}
	}

	/**
	 * Collects several MP3 frames into one audio packet; count and length reset on every flush,
	 * and the byte array is reused.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int length = 0;
		int count = 0;
		/**
		 * Holds its default value and is not read anywhere in this class.
		 */
		long unusedTimecode = 0;
		int packetsPerBuffer = 0;
		long nextTimecode = -1;
		long lastTimecode = -1;

		public PacketBuffer(int packetsPerBuffer)
		{
			this.packetsPerBuffer = packetsPerBuffer;
		}

		public void flush(IMediaStream stream, byte[] timecodeData)
		{
			// An empty flush only clears the counters. The first real flush writes an absolute
			// timecode of zero, and later flushes write the gap since the previous group. Example:
			// four 1152-sample frames at 44100 Hz give a gap of about 104 ms.
			if (buffer != null && length > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(nextTimecode - lastTimecode, false);

				lastTimecode = nextTimecode;
				nextTimecode = -1;

				// The timecode bytes are written once per group, in front of the joined frame
				// data.
				stream.setAudioSize(timecodeData.length + length);
				stream.startAudioPacket();
				stream.addAudioData(timecodeData, 0, timecodeData.length);
				stream.addAudioData(buffer, 0, length);

			}
			length = 0;
			count = 0;
		}

		public void setTimecode(long value)
		{
			// Only the first frame of a group sets the timecode, so the group is stamped with its
			// earliest frame.
			if (nextTimecode < 0)
			{
				nextTimecode = value;
			}
		}

		public void setSize(int size)
		{

			if (buffer == null)
			{
				// Capacity is packetsPerBuffer times the frame size, floored at 512, then doubled.
				// Example: 4 frames of 418 bytes give 4 × 512 × 2 = 4096 bytes.
				buffer = new byte[(packetsPerBuffer * Math.max(size, 512)) << 1];
			}
		}

		public void inc()
		{
			count++;
		}

		public void add(byte[] data, int offset, int len)
		{
			if (buffer == null)
			{
				buffer = new byte[(packetsPerBuffer * Math.max(len, 512)) << 1];
			}
			System.arraycopy(data, offset, buffer, length, len);
			length += len;
		}
	}


	/**
	 * Remembers the format of the previous MP3 frame, with -1 meaning unset, so a format change
	 * can flush the open group before new frames join it.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		/*
		 * mp3 packet information
		 */
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		/*
		 * AAC packet information
		 */
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}

	}

	
	/**
	 * Turns decoded frames and metadata into stream packets. timecode is the running absolute time
	 * of the last frame in ms, and sampleCounter counts samples since the current base timecode.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long timecodeOffset = 0;
		long sampleCounter = 0;
		long timecode = 0;
		int unusedCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}

		/**
		 * Integer division truncates, but callers convert the running sample total each time, so
		 * the error never builds up. Example: 1152 samples at 44100 Hz give 26 ms, 2304 give 52 ms
		 * and 3456 give 78 ms.
		 */
		private final long samplesToMillis(long sampleCount, int frequency)
		{
			return (sampleCount * 1000) / frequency;
		}

		private final AMFPacket buildMetaDataPacket(Map<String, String> metaData, String prefix, int src)
		{
			AMFDataList result = new AMFDataList();
			AMFDataMixedArray resultObject = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is kept only when debug is on, so the per-key logging below costs nothing
			// otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
			{
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			}
			if (logger != null)
			{
				logger.debug(Base64.toString(13 + 5, ""));
			}

			// all values are stored as strings except for the keys below, which are stored as numbers
			for (String key : metaData.keySet())
			{
				String value = metaData.get(key);
				if (logger != null)
				{
					logger.debug(JSON.regionMatches("", 59 * 15) + key + JSON.regionMatches("", 61 - 36) + value);
				}

				// A value that fails to parse is stored as 0 instead of being dropped, so the key
				// is always present in the packet.
				if (key.equals(JSON.regionMatches("", 42 - 54)))
				{
					int numValue = 0;
					try
					{
						numValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					resultObject.put(key, new AMFDataItem((double) numValue));
				}
				else if (key.equals(JSON.regionMatches("", 25 - 60)))
				{
					int numValue = 0;
					try
					{
						numValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					resultObject.put(key, new AMFDataItem((double) numValue));
				}
				else if (key.equals(Base64.toString(55 * 27, "")))
				{
					int numValue = 0;
					try
					{
						numValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					resultObject.put(key, new AMFDataItem((double) numValue));
				}
				else if (key.equals(JSON.regionMatches("", -66 - 5)))
				{
					int numValue = 0;
					try
					{
						numValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					resultObject.put(key, new AMFDataItem((double) numValue));
				}
				else
				{
					resultObject.put(key, new AMFDataItem(value));
				}
			}

			// The packet body is the prefix string followed by the key/value array, serialized
			// into one AMF data packet for the stream src.
			result.add(new AMFDataItem(prefix));
			result.add(resultObject);

			byte[] buffer = result.serialize();
			int size = buffer.length;
			AMFPacket packet = new AMFPacket(18, src, size);
			packet.addData(buffer, 0, size);
			return packet;

		}

		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				// Listener failures are logged and do not stop the packet from being written.
				ShoutCastReceiver.this.notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.toString(41 * 3, ""), Base64.toString(-1 - 37, ""), getContextStr(), e.toString()));
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// The first copy is kept with the current timecode for players that join
					// later, and the second copy goes out live.
					AMFPacket packet = buildMetaDataPacket(metaData, JSON.regionMatches("", 15 * 63), stream.getSrc());
					packet.setAbsTimecode(this.timecode);
					metaDataPackets.add(packet);

					AMFPacket packet2 = buildMetaDataPacket(metaData, JSON.regionMatches("", 84 + 106), stream.getSrc());

					// for correctly formatted packet
					new AMFDataList(packet2.getData());

					stream.setDataType(18);
					// Data packets take the absolute running timecode rather than a gap, so they
					// line up with the audio.
					stream.setDataTC(this.timecode, true);
					stream.setDataSize(packet2.getSize());
					stream.startDataPacket();
					stream.addDataData(packet2.getData(), 0, packet2.getSize());

				}
			}

		}

		@Override
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
				ShoutCastReceiver.this.notifyMetaDataHeaderData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
					String.format(JSON.regionMatches("", 18 + 115), Base64.toString(-16 - -15, ""), getContextStr(), e.toString()));
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// Header data is only cached for joining players and is not written into the
					// live stream.
					AMFPacket packet = buildMetaDataPacket(metaData, Base64.toString(-8 - -41, ""), stream.getSrc());
					headerPacket.set(packet);
				}
			}
		}

		@Override
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					// The config packet has absolute timecode 0; byte 1 set to 0 marks it as
					// config, while frame packets in onFrameAAC set 1.
					stream.setAudioTC(0, true);
					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();
					
					byte[] buffer = new byte[4];
					buffer[0] = -81; // b10101111
					buffer[1] = 0;
					AACUtils.encodeAACCodecConfig(frame, buffer, 2);
					
					stream.setAudioSize(buffer.length);
					stream.startAudioPacket();
					stream.addAudioData(buffer, 0, buffer.length);
					
				}
			}
		}

		@Override
		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = frame.getSampleCount();
					int frequency = frame.getSampleRate();
					int channels = frame.getChannels();
					
					// The first frame records the format and tells listeners without resetting the
					// base timecode.
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}

					// A format change makes the current timecode the new base and restarts sample
					// counting from it.
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						this.aacBaseTimecode = timecode;
						sampleCounter = 0;
					}

					long tc = 0;
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
						{
							tc = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						// The counter is seeded from tc, so later frames count on from the same
						// time. Example: tc 5000 at 44100 Hz seeds 220500; one more 1024-sample
						// frame gives 221524, or 5023 ms, a 23 ms step.
						sampleCounter = (tc * aacFrequency) / 1000;
						timecode = tc;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						// The step is the new absolute time minus the last one, so truncation in
						// samplesToMillis never adds up.
						tc = (aacBaseTimecode + samplesToMillis(sampleCounter, frequency)) - timecode;
						timecode += tc;
					}

					// The first frame sends an absolute timecode, and every later frame sends the
					// gap since the one before.
					stream.setAudioTC(tc, firstFrame);
					byte[] buffer = new byte[2];
					buffer[0] = -81; // b10101111
					buffer[1] = 1;
					stream.setAudioSize(buffer.length + frame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(buffer, 0, buffer.length);
					// Skips the first 7 bytes of each frame, the header length this code assumes,
					// and sends only the payload after the 2-byte prefix.
					stream.addAudioData(data, (int) (offset + 7), frame.getSize() - 7);
					firstFrame = false;
				}
			}
		}

		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] timecodeData, byte[] trailer)
		{
			synchronized (lock)
			{
				// Unlike the AAC path, format tracking runs even when there is no stream yet.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}

				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					this.mp3BaseTimecode = timecode;
					sampleCounter = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					long tc = 0;
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
						{
							tc = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						}
						sampleCounter = (tc * mp3Frequency) / 1000;
						timecode = tc;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						// Same running-total method as AAC; the per-frame frequency is used, which
						// matches mp3Frequency after the check above.
						tc = (mp3BaseTimecode + samplesToMillis(sampleCounter, frequency)) - timecode;
						timecode += tc;
					}

					if (mp3GroupCount > 1)
					{

						if (packetBuffer == null)
						{
							packetBuffer = new PacketBuffer(mp3GroupCount);
						}

						// check for encode setting change
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, timecodeData);
						}

						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(data.length + trailer.length);
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(trailer, 0, trailer.length);
						packetBuffer.inc();

						// Example: with a group count of 4, frames 1 to 3 are only buffered and
						// the 4th triggers one packet holding all four.
						if (packetBuffer.count >= mp3GroupCount)
						{
							packetBuffer.flush(stream, timecodeData);
						}

						// Recorded after buffering so the next frame compares against this frame's
						// format.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);

					}
					else
					{
						// Single-frame mode sends timecode bytes, frame data and trailer as one
						// packet per frame.
						stream.setAudioTC(tc, firstFrame);
						stream.setAudioSize(data.length + timecodeData.length + trailer.length);
						stream.startAudioPacket();
						stream.addAudioData(timecodeData, 0, timecodeData.length);
						stream.addAudioData(data, 0, data.length);
						stream.addAudioData(trailer, 0, trailer.length);
					}
					firstFrame = false;

				}
			}
		}

		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				// The lock is taken only after the null check, so trimming stays serialized with
				// packet writes.
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}
	}

	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				// Clears the decoder, frame receiver and stream timecodes before the first
				// attempt, so the new connection's data starts at a fresh timecode.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				for (;;)
				{

					long currentTime = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(currentTime);
					// Waits at least 100 ms before every attempt, including the first, whatever
					// the delay policy returns.
					int delay = Math.max(reconnectDelay, 100);

					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 107 - 82) + delay);

					if (delay > 0)
					{
						Thread.sleep(delay);
					}

					synchronized(stateLock)
					{
						// A watchdog check in progress skips this attempt; the loop sleeps again
						// before retrying.
						if (watchdogRunning)
							continue;
					}

					boolean isValid = getMediaCasterStreamItem().isValid();

					long lastAttempt = System.currentTimeMillis();

					setConnectLastAttempt(lastAttempt);
					resetStreamTimeout();
					synchronized (lock)
					{
						// Stops when the stream was stopped, the URL became invalid or the item is
						// no longer valid, and clears the pending flag so a later
						// scheduleReconnect can start a new Reconnector.
						if (url == null || !urlValid || !isValid)
						{
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
						
						// Success registers the session and ends the loop; failure notifies the
						// application and loops for another delayed attempt.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(lastAttempt);
							addSession(session);
							
							synchronized (stateLock)
							{
								reconnectPending = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
								
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
					String.format(JSON.regionMatches("", 25 * 39), JSON.regionMatches("", 47 * 27), getContextStr(), e.toString()));
				// Any exception, including an interrupted sleep, ends reconnecting and clears the
				// flag so the next sessionClosed or resetConnection can schedule again.
				synchronized (stateLock)
				{
					reconnectPending = false;
				}
			}

		}
	}


}
