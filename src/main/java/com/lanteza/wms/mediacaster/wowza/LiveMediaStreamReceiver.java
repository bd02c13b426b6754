package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionSupport;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * Set true by connect once a URL list is decoded and false by disconnect or a failed decode;
	 * sessionClosed, resetConnection and the Reconnector loop only reconnect while it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run starts. connect sets it to 0,
	 * resetConnection sets it to a given index, and advanceConnectStart sets it to the index after
	 * the current one.
	 */
	protected int tryConnectStart = 0;
	/**
	 * True from the moment startReconnector claims it until the Reconnector returns or fails. It
	 * blocks a second Reconnector and makes doWatchdog skip its check.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs its internal check; a Reconnector that sees it goes back to sleep
	 * instead of attempting a connection.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Guards only the two flags above. startReconnector claims the flag under this lock alone, so
	 * the test-and-set needs no hold on lock.
	 */
	protected Object lockReconnector = new Object();
	
	
	/**
	 * Candidate origin URLs, tried in order with wraparound. It is null when no list could be
	 * decoded or after disconnect, which stops the Reconnector and leaves the watchdog in state 3.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Position of the URL in use; handshake, stream creation and every reset read it to build
	 * names or to pick the next candidate.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced with a fresh NetConnection at the start of each Reconnector run and reused for
	 * every attempt in that run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Installed as the handshake callback on each new NetConnection; idleHandler is installed only
	 * once a handshake completes.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Offset parsed from the publish status reply; resetStream sets it back to 0 before each new
	 * connection.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Set after notifyPlayPublish is sent, so that exactly one matching notifyPlayUnpublish
	 * follows, from resetConnection or from a status callback.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * This field and the next flags come from the context settings applied by
	 * applyContextSettings, first from caster properties and then from a JSON context.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Label used in log messages; the Reconnector rebuilds it from the application, instance and
	 * stream name of the URL being tried.
	 */
	protected String contextStr = JSON.regionMatches("", 41 * 5);
	protected boolean resetOnStreamNotFound = false;
	protected String originSharedSecret = null;
	
	public LiveMediaStreamReceiver()
	{
		super();
		// Marks this caster type with the value 1 for the base class.
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.toString(19 * 55, ""));
	}


	/**
	 * Builds the local stream before any connection exists. It takes a clientless stream at the
	 * next free index with the item's stream type, configures it, links the live packetizer and
	 * repeater, stores it with setStream and announces the publish. It then reduces the id string
	 * to a plain name and connects. setStream must come before connect, because startReconnector
	 * reaches the thread pool through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamExt);

		// Settings from the caster properties are applied first, so a JSON context handled later
		// in connect can override them.
		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadSettings(getProperties());
		applyContextSettings(context);
		
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", -25 - -54), "", 200, null);

		
		// The append flag is read before the open, play and record setters run and is written back
		// afterwards, so those calls cannot change it.
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(false);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		
		stream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(), streamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.toString(63 + 12, "") + streamName + JSON.regionMatches("", 37 * 61) + stream.getName());
		
		// The lowercased name is checked against several prefixes; a match only logs a warning and
		// the connection still goes ahead.
		String streamNameLC = streamName.toLowerCase();
		if(streamNameLC.startsWith(JSON.regionMatches("", -1 - 11)) || streamNameLC.startsWith(Base64.toString(31 * 47, "")) || streamNameLC.startsWith(JSON.regionMatches("", 23 * 53)) || streamNameLC.startsWith(JSON.regionMatches("", 697 / 120)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.toString(35 * 53, "")+streamName+Base64.toString(39 * 19, ""));			
		}
		
		
		// The publish notice goes out before connect, so listeners learn of the stream before any
		// upstream data arrives.
		stream.notifyActionPublish(streamName, false, isAppend);

		String tmpName = mediaCasterItem.idStringToName(streamName);
		tmpName = MediaCasterItem.parseIdString(tmpName).getName();
		
		connect(tmpName);
	}

	/**
	 * Each context value is read with get, passing the current field value as the argument, and
	 * the result is written back. A null context leaves every setting as it is.
	 */
	private final void applyContextSettings(LiveMediaStreamContext context)
	{
		if(context == null)
			return;
		
		this.setStreamTimeout(context.streamTimeout.get(getStreamTimeout()));
		this.setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = context.setStreamType.get(setStreamType);
		callFCSubscribe = context.callFCSubscribe.get(callFCSubscribe); 
		removeDefaultAppInstance = context.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = context.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = context.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Chooses the URL after the current one for the next reconnect, wrapping at the end: with 3
	 * URLs and index 2, the start becomes (2+1)%3 = 0. It needs a non-null URL list, because the
	 * length is used in the modulo.
	 */
	private final void advanceConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;				
		}
	}
	
	/**
	 * Resolves the stream alias. If that gives a JSON context, it extracts the URI and applies the
	 * context settings, and a parse failure turns the URL into null. It then decodes the URL list
	 * under lock. The return value only says whether a list was decoded and a Reconnector started,
	 * not whether a session is up.
	 */
	public boolean connect(String urlStr)
	{
		boolean didConnect = false;
		
		urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(urlStr, this);
		
		// needs to check to see if it is json
		if(urlStr.trim().startsWith("") )
		{
			try 
			{
				// The raw JSON text is kept so it can be logged when no URI is found in it.
				String originalURI = urlStr;
				JSON json = new JSON(originalURI);
				urlStr = LiveMediaStreamContext.getURI(json);
				if(urlStr == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.toString(20 - 63, ""), Base64.toString(12 - 28, ""), contextStr, originalURI));
				}
				else
				{
					LiveMediaStreamContext context = new LiveMediaStreamContext();
					context.loadSettings(json);
					applyContextSettings(context);
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 13 - 22), JSON.regionMatches("", 20 - 1), contextStr, e.toString()));
				urlStr = null;
			}
			
		}
		
		synchronized(lock)
		{
			// Any result other than null starts a fresh attempt from the first URL; a null result
			// clears tryConnect, so no reconnect follows.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
			
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(1236 / 252, "") + urlStr + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				didConnect=true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 17 * 61)+urlStr);
				tryConnect=false;
			}
			
		}
		
		return didConnect;
	}

	/**
	 * Decodes the URL list again from the caster id. Unlike connect, it applies no JSON context
	 * settings and leaves tryConnect and the Reconnector untouched.
	 */
	public void resolveURL()
	{
		String tmpName = mediaCasterDef.idStringToName(mediaCasterId);
		tmpName = MediaCasterItem.parseIdString(tmpName).getName();
		
		String urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(tmpName, this);
		
		// needs to check to see if it is json
		if(urlStr.trim().startsWith("") )
		{
			try 
			{
				JSON json = new JSON(urlStr);
				String originalURI = urlStr;
				urlStr = LiveMediaStreamContext.getURI(json);
				if(urlStr == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 522 / 98), Base64.toString(51 * 63, ""), contextStr, originalURI));
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.toString(717 / 176, ""), Base64.toString(55 * 59, ""), contextStr, e.toString()));
				urlStr = null;
			}
			
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
		}
	}
	
	/**
	 * The flag is tested and set under lockReconnector, but the task is submitted outside it.
	 * Concurrent callers such as connect, resetConnection and sessionClosed therefore start at
	 * most one Reconnector.
	 */
	private final void startReconnector()
	{
		boolean doStart = false;
		
		synchronized(lockReconnector)
		{
			if(!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				doStart = true;
			}
		}
		
		if(doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the current NetConnection to the domain and port of the current URL, using the
	 * caster definition's connection timeout, and returns its session. Any exception is logged and
	 * gives null, which the Reconnector treats as a failed attempt. It relies on the Reconnector
	 * having created netConnection first.
	 */
	private final IoSession openConnectSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 31 + 51)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		IoSession session = null;
		
		if(liveMediaStreamURL==null)
		{
			return session;
		}
		
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		
		String domainName = null;
		int port = -1;
		
		try
		{
			synchronized(lock)
			{	
				domainName = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				
				netConnection.connect(domainName, port, connectTimeout, new HandshakeResult(this));
				
				session = netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 111 + 103)+domainName+""+port+Base64.toString(876 / 201, "")+e.toString());
		}
		
		return session;
	}
	
	/**
	 * Closes and drops the last session, resets timecodes, sends any pending unpublish notice and,
	 * while tryConnect holds, starts a Reconnector at the given index. If sessionClosed fires for
	 * the closed session as well, the reconnector flag keeps it from starting a second
	 * Reconnector.
	 */
	public void resetConnection(int connectStart)
	{
		synchronized(lock)
		{
			tryConnectStart = connectStart;
			
			IoSession s = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -63 - -42)+s);
			
			if(s!=null)
			{
				removeSession(s);
				s.close();
			}
			
			resetStreamTimecodes();

			
			MediaStreamMap streams = getAppInstance().getStreams();

			
			if(notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish=false;	
			}

			if(tryConnect)
			{
				startReconnector();
			}

		}
	}

	@Override
	public void forceReset()
	{
		// Restarts from the first URL in the list.
		resetConnection(0);
	}
	
	/**
	 * Resets timecodes only when the stream supports timecode control; any other stream type is
	 * left alone and a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 25 * 59));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.toString(41 * 9, ""));				
			}
		}
	}
	
	/**
	 * Clears the per-connection state: timecode offset, pending unpublish, missing-stream time,
	 * last sequence and the running flag. It then closes and reopens the local stream under its
	 * own monitor, so the stream is open again for the next connection. Each Reconnector run calls
	 * this first.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);

		if(stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 22 - 16)+stream.getName());
			}
		}

	}
	
	/**
	 * The URL list and tryConnect are cleared first, so neither the Reconnector loop nor
	 * sessionClosed reconnects after the session is closed. The local stream is then unpublished
	 * and removed from the stream map by its source id.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession s = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(21 * 63, "")+s);
			
			this.liveMediaStreamURL = null;
			this.tryConnect = false;
			
			if(s!=null)
			{
				removeSession(s);
				s.close();
			}

			IMediaStream stream = getStream();
			if(stream!=null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source id is read before the stream is closed, so removeStream still gets
				// the right key.
				int clientId = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					// A failure in the teardown calls is logged only; the stream is still removed
					// and cleared below.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 111 + 57), Base64.toString(39 * 31, ""), contextStr, e.toString()));
				}
				
				streams.removeStream(clientId);
				setStream(null);
			}
		}

	}

	/**
	 * This receiver keeps no list of players, so registration does nothing.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}


	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(58 - -32, ""));

	}
	
	/**
	 * Reconnects only when the closed session is the current one and tryConnect holds. Sessions
	 * left over from earlier attempts are just removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -36 - 63));
		
		boolean isCurrentSession = false;
		
		synchronized(lock)
		{
			isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 779 / 114)+isCurrentSession+JSON.regionMatches("", -38 - 62)+tryConnect);
			if(isCurrentSession && tryConnect)
				startReconnector();
		}

	}

	public void shutdown(boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -61 - -44)+ this.liveMediaStreamURL);
		// Shutdown is the same as a full disconnect.
		disconnect();
	}
		
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock because each Reconnector run replaces the field.
	 */
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		synchronized(lock)
		{
			nc = netConnection;
		}

		return nc;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean b;
		synchronized(lockReconnector)
		{
			b = this.isReconnectorRunning;
		}
		return b;
	}
	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	
	@Override	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}


	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// The field is copied into a local once, so the null check and the call act on the same
		// object; -2 means there is no connection.
		NetConnection nc = this.netConnection;
		if(nc!=null)
			return nc.getLastValidateTime();
		
		return -2L;		
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = this.netConnection;
		if(nc!=null)
			return nc.getLastIdlePingTime();

		return -2L;
	}
	
	/**
	 * Skips the check and returns false while a Reconnector runs. Otherwise it sets
	 * isReconnectorWatchdog for the whole check, so a Reconnector waits, and clears it afterwards
	 * even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean ret = false;
		
		synchronized(lockReconnector)
		{
			if(this.isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}
		
		try 
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 27 - -54), JSON.regionMatches("", 35 * 5), contextStr, e.toString()),e);
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return ret;		
	}
	
	/**
	 * First adds the connection's I/O figures to the application counter. When the caster
	 * validates, it picks a state: 1 with the timeout off, 3 with no URL list, 2 with no session,
	 * 4 with no stream, 100 with data flowing, or 101 when the sequence has not moved. Example:
	 * with a timeout of 12000 ms, a check at t=1000 that finds no progress records 1000, and a
	 * check at t=13500 finds 12500 > 12000 and resets. The method always returns false.
	 */
	public boolean doWatchdogInternal()
	{		
		try
		{
			synchronized(lock)
			{	
				if(getStream()!=null && netConnection!=null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if(appInstance != null)
					{
						IOPerformanceCounter ioPerfCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerfCounter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 1155 / 170), JSON.regionMatches("", 93 + 18), contextStr, e.toString()), e);
		}
		
		if(this.validateMediaCaster())
		{
			int currentState = 0;
			
			long currentTime = System.currentTimeMillis();
			
			boolean doMediaCasterReset = false;
			
			if(this.streamTimeout <= 0)
			{
				// stream timeout disabled
				currentState = 1;
			}
			else
			{
				synchronized(lock)
				{
					
					if(liveMediaStreamURL==null)
					{
						currentState=3;
					}
					else if(getLastSession()==null)
					{
						currentState=2;
					}
					else
					{
						IMediaStream stream = getStream();
						if(stream==null)
						{
							currentState=4;
						}
						else
						{
							// it's connected
							currentState=100;
							
							boolean streamMissing = false;
							
							// check whether the sequence advanced since the last check
							if(stream.getLiveStreamRepeater()!=null)
							{
								// With a repeater, progress is taken from the packetizer's last
								// repeated sequence. The packetizer is looked up by stream name,
								// and a name that contains the marker string is first decoded with
								// decodeURLToStreamName.
								String packetizer = stream.getLiveStreamPacketizer();
								if(packetizer != null)
								{
									String encodePath = stream.getName();
									if(encodePath != null)
									{
										String idPath = MediaCasterItem.parseIdString(encodePath).getName();
										
										// decode the stream name from an encoded path
										String lookupName = idPath;
										if(idPath.indexOf(JSON.regionMatches("", 56 - 10))>=0)
										{
											String checkName = LiveMediaStreamURL.decodeURLToStreamName(idPath);
											if(checkName!=null)
												lookupName = checkName;
										}

											
										ILiveStreamPacketizer p = stream.getStreams().getLiveStreamPacketizer(lookupName, packetizer, false);
										if(p==null)
										{
											streamMissing = true;
										}
										else
										{
											
											long lastSeq = p.getRepeaterLastSeqence();
											if(lastSeq != this.streamLastSeq)
											{
												this.streamLastSeq = lastSeq;																						
											}
											else
											{
												streamMissing = true;
											}
										}
									}
								}
							}
							else
							{
								// Without a repeater, progress is taken from the sequence of the
								// newest queued play packet, and an empty queue counts as missing.
								List<AMFPacket> playPackets = stream.getPlayPackets();
								
								if(playPackets.size()==0)
								{
									streamMissing = true;
								}
								else
								{
									// last packet (most recent)
									AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
									long lastSeq = lastPacket.getSeq();
								
									if(lastSeq != this.streamLastSeq)
									{
										this.streamLastSeq = lastSeq;																						
									}
									else
									{
										// no change since the last check
										streamMissing = true;
									}
									
								}
							}

							
							if(streamMissing)
							{
								currentState = 101;
								
								// The first check that finds the stream missing only records the
								// time; a reset needs a later check past the timeout.
								if(this.streamMissingTime == -1)
								{
									this.streamMissingTime = currentTime;
								}
								else
								{
									if(currentTime - this.streamMissingTime > this.streamTimeout)
									{
										doMediaCasterReset = true;	
									}
								}
							}
							else
							{
								// in case we got upstream data							
								this.streamMissingTime = -1;
							}
							
							
							if(doMediaCasterReset)
							{
								setStreamRunning(false);
								
								// An empty URL list, or resetMediaCaster refusing, cancels the
								// reset. setStreamRunning(true) is still skipped because
								// streamMissing is set.
								if(liveMediaStreamURL.length <= 0 || !resetMediaCaster())
								{
									doMediaCasterReset = false;
								}
								else
								{
									this.setStreamTimeoutLastReset(currentTime);
									// Starts at the next URL, for example index 1 of 2 gives
									// (1+1)%2 = 0.
									int connectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;				
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 28 + 97)+this.liveMediaStreamURL);
									resetConnection(connectStart);
								}
							}
							
							if(!doMediaCasterReset && !streamMissing)
							{
								setStreamRunning(true);								
							}
						}
							
					}
				}
					
			}
			
			// The state and time are recorded on every check that validates, whether or not a
			// reset happened.
			this.setStreamTimeoutReason(currentState);							
			this.setStreamTimeoutLastTime(currentTime);
		}	

		return false;
	}


	/**
	 * Runs once the transport handshake completes. It installs the idle handler, builds the
	 * application path and connect URI from the current URL, and sends the connect call with
	 * ConnectResult as its callback.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void onResult(INetConnection conn, RequestFunction req, AMFDataList params)
		{
			AMFDataObj connectInvokeParams = new AMFDataObj();
			
			netConnection.setIdleHandler(idleHandler);

			String connectAppName = null;
			String fullAppName = null;
			String connectUri = null;
			
			String queryStr = "";
			String uriQuery = "";
			
			synchronized(lock)
			{
				String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				
				// An empty instance name is replaced with a fixed name. With
				// removeDefaultAppInstance set, an instance equal to a fixed name is left out of
				// the application path.
				if(applicationInstance.length()==0)
					applicationInstance = Base64.toString(17 * 61, "");
				
				if(removeDefaultAppInstance && Base64.toString(55 + 125, "").equals(applicationInstance))
					fullAppName = applicationName;
				else
					fullAppName = applicationName + "" + applicationInstance;
				
				connectAppName = fullAppName;

				// The repeater query string is trimmed, loses up to two leading characters that
				// match the checked prefixes, and is appended only when something is left.
				String repeaterQSStr = appInstance.getRepeaterQueryString();
				if (repeaterQSStr != null)
				{
					repeaterQSStr = repeaterQSStr.trim();
					if (repeaterQSStr.startsWith(""))
						repeaterQSStr = repeaterQSStr.substring(1);
					if (repeaterQSStr.startsWith(""))
						repeaterQSStr = repeaterQSStr.substring(1);
					if (repeaterQSStr.length() > 0)
					{
						queryStr += "" + repeaterQSStr;
					}
				}
				
				uriQuery = queryStr;
				
				connectUri = JSON.regionMatches("", -90 + 95) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" +
				liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + connectAppName + uriQuery;
			}
			
			// The application value sent in the parameters carries the query string as well, like
			// the URI built above.
			AMFDataItem amfObj = new AMFDataItem(connectAppName + queryStr);

			
			connectInvokeParams.put(Base64.toString(1397 / 247, ""), amfObj);
			connectInvokeParams.put(JSON.regionMatches("", 71 - 17), new AMFDataItem(JSON.regionMatches("", 941 / 222)));
			connectInvokeParams.put(JSON.regionMatches("", 42 + 26), new AMFDataItem(JSON.regionMatches("", 35 * 9)));
			connectInvokeParams.put(Base64.toString(9 * 59, ""), new AMFDataItem(connectUri));
			connectInvokeParams.put(JSON.regionMatches("", 18 - 48), new AMFDataItem(false));
			connectInvokeParams.put(JSON.regionMatches("", 922 / 152), new AMFDataItem(3191.0));
			connectInvokeParams.put(JSON.regionMatches("", 53 * 53), new AMFDataItem(252.0));
			connectInvokeParams.put(Base64.toString(25 * 47, ""), new AMFDataItem()); // NULL
			connectInvokeParams.put(JSON.regionMatches("", 9 * 45), new AMFDataItem(4096.0));
			connectInvokeParams.put(JSON.regionMatches("", 9 * 25), new AMFDataItem(1));
			
			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 486 / 116)+contextStr+Base64.toString(53 - 36, "")+connectAppName + queryStr);
			
			// The reply arrives in ConnectResult, which carries on the setup.
			conn.callConnect(new ConnectResult(receiver), connectInvokeParams);
			
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", -64 - 49));				
		}
	}

	
	/**
	 * Handles the reply to the connect call, taken as the object at parameter index 3. On the
	 * expected code it answers any security token, stores the client id, sends the optional
	 * stream-type call and asks for a stream. Any other code, or a missing reply, moves the start
	 * index to the next URL and closes the session, so sessionClosed reconnects there.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction req, AMFDataList params)
		{
			AMFDataObj reply = getParamObj(params, 3);
			
			if(reply != null)
			{ 
				
				int liveRepeaterCaps = 0;
				// The live repeater capabilities stay 0 when the reply has no such key.
				if(reply.containsKey(JSON.regionMatches("", 538 / 87)))
				{
					liveRepeaterCaps = ((Double)reply.get(Base64.toString(440 / 100, "")).getValue()).intValue();
				}
				
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCaps);
				
				reply.getString(Base64.toString(-70 + 79, ""));
				String codeStr = reply.getString(JSON.regionMatches("", 1612 / 240));
				
				if(MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(37 * 17, "") + contextStr +Base64.toString(1188 / 197, "") +codeStr);

				
				if(codeStr.equals(JSON.regionMatches("", -2 - -12)))
				{
					
					String token = reply.getString(JSON.regionMatches("", 54 - -40));
					
					// A token is answered only when an origin shared secret is configured;
					// otherwise a warning is logged and setup goes on without an answer.
					if(token != null)
					{
						if(originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(Base64.toString(1026 / 197, ""));
						}
						else
						{			
							String tokenResponseStr =  null;
							try
							{
								// Decryption errors are swallowed; a null result is logged below
								// and no answer is sent.
								tokenResponseStr = TEA.decrypt(token, originSharedSecret);
							}
							catch(Exception e)
							{
								// error is generated below
							}
							
							if(tokenResponseStr == null)
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(Base64.toString(41 - 62, ""));								
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(JSON.regionMatches("", 321 / 70));
								conn.call(Base64.toString(20 + 97, ""), null, new AMFDataItem(tokenResponseStr));																										
							}
						}
					}
							
					int clientId = reply.getInt(Base64.toString(63 * 35, ""));	
					conn.setClientId(clientId);

					if(MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(35 - -50, "") + contextStr+Base64.toString(661 / 187, "")+clientId);

					if(setStreamType != null)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.toString(37 * 51, "")+ setStreamType);
						conn.call(JSON.regionMatches("", 476 / 150), null, new AMFDataItem(setStreamType));						
					}
					
					if(MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(JSON.regionMatches("", 76 - 35) + contextStr + Base64.toString(7 * 19, "") + clientId);
					
					// StreamCreateResult handles the reply and requests the stream.
					conn.call(JSON.regionMatches("", 501 / 80), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(378 / 94, "")+codeStr);

					advanceConnectStart();
					IoSession s = getLastSession();
					
					if(s!=null)
						s.close();
				}					
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(25 * 35, ""));

				advanceConnectStart();
				IoSession s = getLastSession();
				
				if(s!=null)
					s.close();
			}					
		}
	}

	/**
	 * Drives link checks from idle events. The first idle event only stamps the validate time.
	 * Later events send a ping once more than 10000 ms have passed and no check is running: a
	 * check stamped at 50000 is pinged at 61000, since 11000 > 10000.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onIdle(INetConnection conn, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			long validateInterval = 10000;

			if(lastValidateTime == 0)
			{
				conn.setLastValidateTime(currentTime);
			}
			else if(!conn.isValidatingConnection() && (validateInterval > 0 && currentTime - lastValidateTime > validateInterval))
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(840 / 216, "") + contextStr + Base64.toString(123 - 37, ""));

				// The validating flag and the new stamp are set before the ping, so further idle
				// events do not send a second ping while one is pending.
				conn.setValidatingConnection(true);
				long pingStartTime = System.currentTimeMillis();
				conn.setLastValidateTime(pingStartTime);
				conn.ping(new PingResult(conn, pingStartTime));
			}
		}

		/**
		 * Session events from the connection go on to the receiver's own handlers.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}
	}

	/**
	 * Judges a ping result against what the session looked like when the ping was sent. The
	 * constructor saves the written byte count and the first write request id at that moment.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection conn, long validateTime)
		{
			this.validateTime = validateTime;
			IoSession session = ((NetConnection)conn).getSession();
			if(session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = IoSessionSupport.getFirstWriteRequestId(session);
			}
		}

		public void onResult(INetConnection conn, long time, int id, boolean isAlive)
		{
			IoSession session = ((NetConnection)conn).getSession();
			long currentWrittenBytes = 0;
			long currentFirstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();

			if(session != null)
			{
				currentWrittenBytes = session.getWrittenBytes();
				currentFirstWriteRequestId = IoSessionSupport.getFirstWriteRequestId(session);
			}

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.toString(11 + 101, "") + contextStr + Base64.toString(7 * 3, "") + isAlive);

			// no ping reply, but the connection may still show activity
			if(!isAlive && (lastPingWriteId == -1 || lastPingWriteId != currentFirstWriteRequestId))
			{
				if(writtenBytes > 0 && currentWrittenBytes > 0 && writtenBytes != currentWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 675 / 161) + conn.getClientId() + JSON.regionMatches("", 132 / 39) + writtenBytes + "" + currentWrittenBytes);
					isAlive = true;
				}

				if(validateTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 49 - -31) + conn.getClientId() + Base64.toString(53 - 46, "") + validateTime + "" + conn.getLastValidateTime());
					isAlive = true;
				}
			}

			((NetConnection)conn).setLastPingWriteId(currentFirstWriteRequestId);

			// A connection still judged dead is reset from the first URL; a live one ends the
			// check and gets a fresh stamp, so the next ping waits another full interval.
			if(!isAlive)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 53 * 29));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 26 - -30));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * One reconnect run. It resets the local stream, creates a new NetConnection bound to it, and
	 * then loops: it sleeps, checks whether to stop, tries the current URL, and on failure moves
	 * to the next one. Every exit clears isReconnectorRunning, so a later startReconnector can
	 * begin a new run.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// The modulo wraps a start index past the end, for example 3 with 3 URLs gives
					// 0.
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;

					String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = applicationName + "" + applicationInstance + "" + streamName;
				}

				while(true)
				{
					long currentTime = System.currentTimeMillis();
					// The delay from getReconnectDelay is raised to at least 100 ms, so the loop
					// never spins without a pause.
					int delay = Math.max(getReconnectDelay(currentTime), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 126 - 72) + delay);

					if(delay > 0)
						Thread.sleep(delay);

					// the watchdog is busy, try again later
					synchronized(lockReconnector)
					{
						// While the watchdog runs, the attempt is skipped and the loop sleeps
						// again before it checks anything else.
						if(isReconnectorWatchdog)
							continue;
					}

					boolean isValid = getMediaCasterStreamItem().isValid();
					long attemptTime = System.currentTimeMillis();
					setConnectLastAttempt(attemptTime);
					resetStreamTimeout();

					synchronized(lock)
					{
						// The run ends without connecting after a disconnect, when tryConnect is
						// cleared, or when the stream item is no longer valid.
						if(liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);

						// A session here only means the transport is open; the handshake and
						// connect call follow through HandshakeResult.
						IoSession session = openConnectSession();
						if(session != null)
						{
							setConnectLastSuccess(attemptTime);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);

						// move on to the next URL
						liveMediaStreamURLIndex++;
						// Moves to the next URL with wraparound and rebuilds the log label for it
						// before the next attempt.
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;

						String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = applicationName + "" + applicationInstance + "" + streamName;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.toString(55 * 47, ""), JSON.regionMatches("", 34 - -33), getContextStr(), e.toString()));
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Handles the stream creation reply, whose stream id is at parameter index 3. It binds the
	 * matching stream to the connection, registers status and play-status callbacks and, when
	 * callFCSubscribe is set, sends an extra call with the stream name. When a packetizer is
	 * configured it sends a call with the packetizer and repeater, and it then requests the remote
	 * stream by the current URL's stream name. A null stream ends setup with no further calls.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction req,AMFDataList params)
		{
			int streamId = params.getInt(3);
			IMediaStream mediaStream = conn.getStreams().getStream(conn, streamId, true);
			
			if(MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(JSON.regionMatches("", 83 - 4) + contextStr + JSON.regionMatches("", 57 + 32) + mediaStream);
			
			if(mediaStream != null)
			{
				mediaStream.setNetConnection(conn);
				
				StreamOnStatus onStatus = new StreamOnStatus(receiver);
				mediaStream.registerOnStatus(onStatus);
				
				StreamOnPlayStatus onPlayStatus = new StreamOnPlayStatus(receiver);
				mediaStream.registerOnPlayStatus(onPlayStatus);

				String streamName = null;
				
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if(callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(JSON.regionMatches("", 39 + 61));
					
					conn.call(JSON.regionMatches("", 31 - 12), null, streamName);
				}

				
				// ask the source for the packetized stream using the specified packetizer
				String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeater = mediaCasterStreamItem.getLiveStreamRepeater();
				
				if(packetizer != null)
				{
					conn.call(Base64.toString(-16 - -6, ""), mediaStream, null, packetizer, repeater);					
				}
				
				if(MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(7 * 15, "") + contextStr + Base64.toString(-19 - -30, "") + streamName);

				conn.call(Base64.toString(99 + 18, ""), mediaStream, null, streamName);
			}				
		}
	}

	/**
	 * Reacts to stream status messages, ignoring lists that have no element at index 3. Three
	 * codes are handled: one resets to the next URL when resetOnStreamNotFound is set, one marks
	 * the upstream as publishing, and one marks it as stopped, sending any pending unpublish
	 * notice.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction funcName, AMFDataList params)
		{
			if(3 < params.size())
			{
				AMFDataObj reply = params.getObject(3);
	
				String codeStr = reply.getString(JSON.regionMatches("", 1029 / 179));
			
				if(MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(JSON.regionMatches("", 355 / 65) +contextStr + JSON.regionMatches("", 4 - 37) + codeStr);

				if(codeStr.equals(JSON.regionMatches("", 18 + 67)))
				{
					if(resetOnStreamNotFound)
					{
						
						int idx = (liveMediaStreamURLIndex+1)%liveMediaStreamURL.length;
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(51 - 46, ""));
						resetConnection(idx);
					}
				}
				
				if(codeStr.equals(Base64.toString(48 + 32, "")))
				{
	
					// A publish seen while an earlier one is still announced first sends the
					// matching unpublish notice, so the notices stay paired.
					if(notifyUnpublish)
					{
						resetStreamTimecodes();
						MediaStreamMap streams = receiver.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;						
					}
					
					long timecodeOffset = 0;
					if(reply.containsKey(Base64.toString(-19 - 12, "")))
					{
						try 
						{
							
							// The offset text loses its last character when it ends with the
							// checked suffix and is then parsed as a long. A parse failure is
							// logged and leaves the offset at 0.
							String tc = reply.getString(JSON.regionMatches("", 761 / 136));
							if(tc!=null)
							{
								if(tc.endsWith(""))
								{
									tc = tc.substring(0, tc.length() - 1);								
								}
								timecodeOffset = Long.parseLong(tc);							
							}
							

							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.toString(-58 - -46, "") + timecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).error(String.format(Base64.toString(25 + 97, ""), JSON.regionMatches("", 529 / 159), getContextStr(), e.toString()));							
						}
					}
					streamTimecodeOffset = timecodeOffset;
					
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					streams.notifyPlayPublish(receiver.getStream());
					// Setting this means the next unpublish, reset or stop status sends exactly
					// one notifyPlayUnpublish.
					notifyUnpublish = true;
				}
				
				if(codeStr.equals(JSON.regionMatches("", -57 - -10)))
				{
					resetStreamTimecodes();
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
						
					if(notifyUnpublish)
					{							
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish=false;	
					}
					
					notifyUnpublish=false;
				}
	
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.toString(1219 / 214, "") + codeStr);
			}
		}
	}
	
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Reads the code from the reply object at index 1 and only logs it when debug logging is
		 * on.
		 */
		public void onCallback(IMediaStream stream, RequestFunction funcName, AMFDataList params)
		{
			AMFDataObj reply = params.getObject(1);
			
			
			String codeStr = reply.getString(JSON.regionMatches("", -52 - -14));
			
			if(MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.toString(63 - 35, "") + contextStr+Base64.toString(-31 - 36, "") + codeStr);
		}
	}


}
