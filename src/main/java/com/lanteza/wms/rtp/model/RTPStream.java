/*
 * Holds the server-side state of one RTP/RTSP stream. That state covers its RTP tracks, the media
 * stream it creates, settings layered from application properties, and VOD position and timing. A
 * caller sets the session and names first. createStream then makes a clientless media stream and,
 * for VOD, the file reader that describe needs. describe builds the SDP and its tracks from the
 * last audio and video packets, and play or record starts the stream through playOrRecord. idle
 * enforces the session timeout and pulls packets for pull playback, and shutdown releases
 * everything; most shared state is guarded by streamLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
	/**
	 * Placement tags for extra SDP lines added through putRTSPSessionExtraLine. describe writes
	 * STREAM lines at session level and AUDIO lines inside the audio media block. VIDEO lines go
	 * inside the video block and also inside the single MPEG-TS stream block.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	/**
	 * Stream direction. mode starts UNKNOWN and playOrRecord fixes it from the first play or
	 * record call. createStream reads it to choose the stream type, so a publisher must call
	 * setMode before createStream.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	/**
	 * AV sync choices. avSyncNameToId maps configured names to these ids, and isAVSyncNonSR is
	 * true for SYSTEMCLOCK and RTPTIMECODE. playOrRecord forces SYSTEMCLOCK when the stream first
	 * starts with at most one track.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Tracks are keyed by track id. tracks drives SDP, RTP-Info, pause and shutdown, while
	 * internalTracks is used only by getMetadataPacket, and in preference to tracks when it has
	 * entries. trackIds maps a source track id to a destination id, and a later put replaces the
	 * earlier one.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	/**
	 * The session is the only way to reach the virtual host. With no session, getVHost and so
	 * getAppInstance return null, and most setup methods quit early.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;

	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Main monitor for the track maps, the media stream and the play flags. createStream hands
	 * this same object to the RTP player as its lock, so player work and calls on this object
	 * exclude one another.
	 */
	private Object streamLock = new Object();
	
	/**
	 * Loaded by applyContext from the RTP properties and the stream context; this class only
	 * stores it.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	/**
	 * Both maps feed getMetadataPacket, where null values are skipped and the attributes are
	 * nested inside the info object. Their getters return copies.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids for which metadata has been sent. checkSendMetadata sends once per id, and
	 * resetSentMetadataFlag empties the set so the next packet of each track sends again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;

	private String host = null;
	private String outHost = null;
	/**
	 * App, instance and stream names start from fixed lookup values and are replaced by the
	 * setters. getAppInstance returns null while appName or appInstanceName is null.
	 */
	private String appName = Base64.toString(896 / 247, "");
	private String appInstanceName = Base64.toString(37 + 24, "");
	private String streamName = Base64.toString(1286 / 226, "");
	private String streamNameLogging = Base64.toString(43 + 20, "");
	private String streamExt = JSON.regionMatches("", 37 * 13);
	private String streamQueryStr = "";
	/**
	 * RTSP address settings used in the SDP origin and connection lines. initProperties and
	 * applyContext overwrite them from application settings, and setRTSPBindIpAddress turns an
	 * empty string into null.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.regionMatches("", -43 - -63);
	private String rtspConnectionAddressType = Base64.toString(94, "");
	private String rtspOriginIpAddress = JSON.regionMatches("", -48 - 59);
	private String rtspOriginAddressType = Base64.toString(88, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Created lazily by getUDPTransport and cached until shutdown unbinds it and sets it back to
	 * null.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * These defaults are replaced by createStream with the application instance's RTP sync method
	 * and RTCP wait time.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	/**
	 * MPEG-TS ids, bitrates and language are only stored here. They start at -1 or null until a
	 * setter runs.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Wall-clock base for getNormalizedNTPTimecode, taken when the object is constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();

	/**
	 * First RTP timecode seen by getNormalizedNTPTimecode; it stays -1 until that first call.
	 */
	private long normalizedBaseTimecode = -1;
	
	/**
	 * repeaterStreamNames serves only as the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams. repeaterStreamItems holds the media caster items acquired in
	 * lockRepeaterStreams, which unlockRepeaterStreams releases.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	
	/**
	 * repeaterLocked is set once and not cleared in this class, so lockRepeaterStreams acquires at
	 * most once per object. propertiesInitialized makes initProperties do its work only once.
	 */
	private boolean repeaterLocked = false;
	private boolean propertiesInitialized = false;

	/**
	 * Limit compared against the stream's elapsed time in isPublishStreamReady. Past it the stream
	 * counts as ready regardless of packets, and zero or less turns the limit off.
	 */
	private int streamReadyTimeout = 10000;
	/**
	 * Class name of an optional IRTPMetadataProvider. When it is null, sendMetadata uses
	 * getMetadataPacket.
	 */
	private String rtpMetadataProviderPath = null;
	/**
	 * forceMPEGTSOut is the configured default, while mpegtsOut is the value describe chooses per
	 * call. switchSetupToMPEGTS and transportFindBestMatch read mpegtsOut.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * Whether publish readiness needs an audio and a video packet. lockRepeaterStreams loads both
	 * from the media caster definition and then from the application's media caster properties,
	 * the latter winning.
	 */
	private boolean waitForAudio=true;
	private boolean waitForVideo=true;

	/**
	 * Optional templates for the SDP session name and description. describe expands variables in
	 * them, and a missing name falls back to the stream name.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;

	/**
	 * Extra SDP lines tagged with an SDPLOCATION value, which describe emits in insertion order.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleave channel number. Each getAutoAllocateInterleavePorts call takes two, so
	 * successive calls return 0, 2, 4.
	 */
	private int autoAllocateInterleavePort=0;
	/**
	 * live chooses the packet source in describe, getRTPInfo and switchSetupToMPEGTS: the
	 * published live stream or mediaReader. mediaReader exists only for VOD when enableRTSPVOD is
	 * on.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD=true;
	/**
	 * Idle limit in milliseconds used by idle; zero or less disables the check.
	 */
	private int rtspSessionTimeout = 90 * 1000;	// 90 seconds
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touch increments touchCount, and isTimeout compares it against lastTouchCount to see whether
	 * anything happened since the previous check. All four are guarded by timeoutLock, separate
	 * from streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * paused starts true; playOrRecord clears it and pause sets it. resetPlayStream is raised when
	 * an already started stream is played again, other than as a VOD resume. streamStarted marks
	 * that the first play or record completed.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD timecodes of the playback window. vodStartTimeTC is where the reader was positioned and
	 * vodLastTimeTC starts equal to it. vodPlayLen is a requested stop point or zero.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * Non-null when the stream is pushed to a fixed destination. describe then takes hosts, ports
	 * and TTL from it for multicast, playOrRecord skips VOD positioning and RTP-Info, and idle
	 * does not pull packets.
	 */
	private RTPDestination rtpDestination = null;
	/**
	 * Language value written into the SDP by describe.
	 */
	private String sdpLang = JSON.regionMatches("", 51 * 13);
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;

	/**
	 * Per-stream overrides that initProperties applies after the application-level context, so its
	 * values win.
	 */
	private RTPStreamContext rtpStreamContext = null;

	/**
	 * Stores only the context and id. Names, session and mode come from setters before the stream
	 * is described or created.
	 */
	public RTPStream(RTPContext context, String streamId) {
		super();
		this.rtpContext = context;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public Object getStreamLock() {
		return streamLock;
	}

	/**
	 * Points the track back at this stream and replaces any track already stored under the same
	 * id.
	 */
	public void addTrack(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Internal tracks are kept apart from tracks and are seen only by getMetadataPacket.
	 */
	public void addTrackInternal(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only tracks; internalTracks, trackIds and sentMetadataTrackIds keep their entries.
	 */
	public void clearTracks() {
		synchronized (streamLock) {
			tracks.clear();
		}
	}


	
	/**
	 * Byte counts arriving before createStream or after shutdown are dropped, because stream is
	 * null at those times.
	 */
	public void incrementMediaInBytes(long chunkSize) {
		synchronized (streamLock) {
			if (stream != null)
				stream.incrementMediaInBytes(chunkSize);
		}
	}
	

	/**
	 * A track matches when the requested id ends with the track id or equals it ignoring case, so
	 * a request for "a/b/track1" finds the track "track1". The first match in HashMap order wins.
	 * When one track id is a suffix of another, the choice therefore depends on map order.
	 */
	public RTPTrack sloppyGetTrack(String trackId) {
		RTPTrack track = null;
		
		RTPTrack currentTrack;
		synchronized (streamLock) {
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				if (trackId.endsWith(currentTrack.getTrackId()))
					track = currentTrack;
				else if (trackId.equalsIgnoreCase(currentTrack.getTrackId()))
					track = currentTrack;
					
				if (track != null)
					break;
			}
		}

		return track;
	}
	
	/**
	 * Exact, case-sensitive lookup that returns null when absent.
	 */
	public RTPTrack getTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.get(trackId);
		}
		return track;
	}

	/**
	 * A later mapping for the same source id replaces the earlier one.
	 */
	public void addTrackId(String source, String dest) {
		synchronized (streamLock) {
			trackIds.put(source, dest);
		}
	}

	public String getTrackId(String srcTrackId) {
		String destTrackId = null;
		synchronized (streamLock) {
			destTrackId = trackIds.get(srcTrackId);
		}
		return destTrackId;
	}
	
	/**
	 * Returns a copy, so the caller can iterate without holding streamLock.
	 */
	public List<String> getTrackNames() {
		List<String> trackNames = new ArrayList<String>();
		synchronized (streamLock) {
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}
	
	public IMediaStream getStream() {
		IMediaStream stream;
		synchronized (streamLock) {
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order, or null. With several audio tracks
	 * the pick is not fixed.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack audioTrack = null;
		
		RTPTrack currentTrack;
		synchronized (streamLock) {
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				if (currentTrack.isAudio()) {
					audioTrack = currentTrack;
					break;
				}
			}
		}
		
		return audioTrack;
	}
	
	/**
	 * Same search as getAudioTrack, for the first video track.
	 */
	public RTPTrack getVideoTrack() {
		RTPTrack videoTrack = null;
		
		RTPTrack currentTrack;
		synchronized (streamLock) {
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				if (currentTrack.isVideo()) {
					videoTrack = currentTrack;
					break;
				}
			}
		}
		
		return videoTrack;
	}

	/**
	 * Returns the track reporting isStreamTrack, or null. getRTPInfo returns an empty result when
	 * such a track exists.
	 */
	public RTPTrack getStreamTrack() {
		RTPTrack dataTrack = null;
		
		RTPTrack currentTrack;
		synchronized (streamLock) {
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				if (currentTrack.isStreamTrack()) {
					dataTrack = currentTrack;
					break;
				}
			}
		}
		
		return dataTrack;
	}

	public void addStreamInfo(String key, String value) {
		synchronized (streamLock) {
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key) {
		String value = null;
		synchronized (streamLock) {
			value = streamInfo.get(key);
		}
		return value;
	}

	public void addStreamAttribute(String key, String value) {
		synchronized (streamLock) {
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Copies session under streamLock and calls it outside the lock. Returns null when no session
	 * is set.
	 */
	public IVHost getVHost() {
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock) {
			session = this.session;
		}
		
		if (session != null) {
			vhost = session.getVHost();
		}
		
		return vhost;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean streamExists() {
		return stream!=null;
	}
	
	/**
	 * Decides whether a published live stream has enough data to serve. With no media caster type
	 * it is ready at once, and with no application instance it is not ready. A non-live stream is
	 * ready at once. A live stream must exist in the instance's stream map. It is then ready when
	 * its elapsed time passes streamReadyTimeout, or when it reports ready and its last packets
	 * include audio and video as waitForAudio and waitForVideo demand.
	 */
	public boolean isPublishStreamReady() {
		boolean isLive = false;
		IApplicationInstance appInstance = null;
		
		boolean ready = false;
		if (getMediaCasterType() == null)
		{
			ready = true;
		}
		else
		{
			appInstance = getAppInstance();
			if (appInstance != null) {
				isLive = isLive();
				if (!isLive)
					ready = true;
				else {
					IMediaStream stream = null;
					stream = null;
					if (isLive) {
						MediaStreamMap streams = appInstance.getStreams();
						stream = streams.getStream(getStreamName());
						if (stream == null)
							return ready;
					}
					else {
						if (mediaReader == null)
							return ready;
					}
					
					// Example: with streamReadyTimeout 10000 and an elapsed time of 12000, the
					// stream is ready even if no video has arrived.
					if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout) {
						ready = true;
					}
					else if (stream.isPublishStreamReady(waitForAudio, waitForVideo)) {
						AMFPacket lastPacketA = null;
						AMFPacket lastPacketV = null;
	
						// Index 0 is the latest usable audio packet and index 1 the latest usable
						// video packet; either may be null.
						AMFPacket[] packets = getLastPacketsByType(stream);
						lastPacketA = packets[0];
						lastPacketV = packets[1];
						
						ready = true;
						if (waitForAudio && lastPacketA == null) {
							ready = false;
						}
						if (waitForVideo && lastPacketV == null) {
							ready = false;
						}
					}
				}
			}
		}
		
		return ready;
	}
	
	/**
	 * Acquires media caster items for the given names at most once per object, guarded by the
	 * repeaterStreamNames monitor. repeaterLocked is set before any other check, so a call that
	 * finds no media caster type or definition still blocks later attempts. In cluster mode each
	 * name is mapped first and also becomes this stream's name, so with several names the last one
	 * wins.
	 */
	public void lockRepeaterStreams(List<String> srcStreamNames) {
		synchronized (repeaterStreamNames) {
			if (!repeaterLocked) {
				repeaterLocked = true;
	
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null) {
					boolean isClusterMode = false;
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					if (mediaCasterItem != null)
						isClusterMode = mediaCasterItem.getProperties().getPropertyBoolean(JSON.regionMatches("", 7 + 107), false);
					
					if (mediaCasterItem == null) {
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.toString(800 / 208, "")+mediaCasterType);
					}
					else {
						// Each wait flag is read from the media caster definition and then from
						// the application's media caster properties. Each read passes the previous
						// value as its fallback.
						waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(Base64.toString(116, ""), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.toString(2065, ""), waitForAudio);
						waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(Base64.toString(1163 / 249, ""), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.regionMatches("", 790 / 226), waitForVideo);
								
						// The caster map's write lock is held only while acquiring. Items for
						// which acquire returns null are not kept, and logging runs after the lock
						// is released.
						WMSReadWriteLock lock = mediaCasterStreams.getLock();
						lock.writeLock().lock();
						
						try {
							Iterator<String> streamNames = srcStreamNames.iterator();
							String streamName;
							MediaCasterStreamItem mediaCasterStream;
							
							while (streamNames.hasNext()) {
								streamName = streamNames.next();
								
								if (isClusterMode) {
									streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
									setStreamName(streamName);
								}
								
								mediaCasterStream = mediaCasterStreams.acquire(streamName,mediaCasterItem);
								if (mediaCasterStream != null)
									repeaterStreamItems.add(mediaCasterStream);
							}
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.toString(43 * 45, "")+e.toString());
						}
						finally {
							lock.writeLock().unlock();
						}
						// Logs every requested name, including any whose acquire returned null.
						Iterator<String> streamNames = srcStreamNames.iterator();
						String streamName;
						
						while (streamNames.hasNext()) {
							streamName = streamNames.next();
							
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.toString(33 * 49, "")+streamName);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Releases every acquired item under the caster map's write lock and logs the caster ids
	 * afterwards. It does nothing when nothing was acquired or the application instance cannot be
	 * found.
	 */
	public void unlockRepeaterStreams() {
		synchronized (repeaterStreamNames) {
			if (!repeaterLocked || repeaterStreamItems.size() <= 0)
				return;
	
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;

			// This local list shadows the field of the same name and only collects ids for the
			// log.
			List<String> repeaterStreamNames = new ArrayList<String>();
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			
			try
			{
				Iterator<MediaCasterStreamItem> repeaterStreamItemIter = repeaterStreamItems.iterator();
				
				MediaCasterStreamItem mediaCasterStream;
		   		while (repeaterStreamItemIter.hasNext())
		   		{
		   			mediaCasterStream = repeaterStreamItemIter.next();
		   			if (mediaCasterStream == null)
		   				continue;
		   			
		   			mediaCasterStream.release();
		   			repeaterStreamNames.add(mediaCasterStream.getMediaCasterId());
		   		}
		   	}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", -58 - -52)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			Iterator<String> streamNamesIter = repeaterStreamNames.iterator();
			String streamName;
			while (streamNamesIter.hasNext())
			{
				streamName = streamNamesIter.next();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.regionMatches("", 77 - 10)+streamName);
			}
		}
	}
	
	/**
	 * Looks up the stream type, falling back to the application's default, and finds its
	 * definition on the virtual host. It reads the media caster type from the definition's
	 * properties and then from the application's stream properties, which win. Returns null when
	 * no instance or definition exists or neither source sets the value.
	 */
	public String getMediaCasterType() {
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return mediaCasterType;
		
		String streamType = getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null) {
			mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.toString(53 - -10, ""), mediaCasterType);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.toString(53 + 76, ""), mediaCasterType);
		}
		
		return mediaCasterType;
	}

	/**
	 * The factory picks a reader by extension, and init binds it to the stream, storage path and
	 * name. The reader is opened only when initOnly is true. If init or open throws, the error is
	 * logged and the reader already obtained is still returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean initOnly) {
		IMediaReader mediaReader = null;
		
		try {
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (initOnly)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(72 - 69, "")+e.toString());
		}
		
		return mediaReader;
	}
	
	/**
	 * Creates the clientless media stream once, returning false while a stream already exists or
	 * when no application instance is found. The stream type comes from getStreamType or the
	 * application default, but a stream not in publish mode gets a fixed play type. setMode must
	 * therefore precede this call for publishing. For VOD with enableRTSPVOD on it also creates
	 * and opens mediaReader, which describe and getRTPInfo need.
	 */
	public boolean createStream(RTPRequestStatus status) {
		boolean ret = false;
		
		try {
			synchronized (streamLock) {
				if (stream != null)
					return ret;
				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return ret;
				
				setAVSyncMethod(appInstance.getRTPAVSyncMethod());
				setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
					
				MediaStreamMap streams = appInstance.getStreams();

				int streamIndex = streams.getNextStreamIndex();
				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				if (!this.isModePublish())
					streamType = JSON.regionMatches("", 27 * 53);
				
				stream = streams.getStreamClientless(streamIndex, streamType);
				if (stream != null) {
					stream.setRTPStream(this);
					
					// getRTPPlayer dereferences stream, so it runs only after the stream is
					// assigned; the player then shares streamLock.
					RTPPlayer player = getRTPPlayer();
					if (player != null)
						player.setLock(streamLock);
					
					appInstance.getModFunctions();
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(33 * 31, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 17 - -2), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 53 * 35), appInstance.getName());
					WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 94 - 65), "", 200, Base64.toString(39 * 47, "") + streamType + Base64.toString(25 * 43, "") + streamIndex);

					// For VOD the reader is opened here, before describe reads its packets and
					// duration.
					if (enableRTSPVOD && !isLive()) {
						mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
					}
					
					ret = true;
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(53, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Tears the stream down in a fixed order. Repeater items are released first, outside
	 * streamLock, then tracks, reader, media stream and UDP transport. Each step has its own try,
	 * so one failure does not stop the rest. The fields are nulled and tracks cleared at the end,
	 * so createStream can build a new stream afterwards.
	 */
	public void shutdown(RTPRequestStatus status) {
		unlockRepeaterStreams();
		
		try {
			synchronized (streamLock) {
				RTPTrack currentTrack = null;
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());

				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				// Tracks and resources are copied into locals first; the ctx string built from
				// them prefixes every error logged below.
				String ctx = Base64.toString(52 + 2, "") + mediaReader + JSON.regionMatches("", 111 + 9) + stream + JSON.regionMatches("", 743 / 183) + udpTransport + Base64.toString(455 / 151, "") + appInstance + "";
				
				Iterator<RTPTrack> iterator = trackList.iterator();
				while (iterator.hasNext()) {
					try {
						currentTrack = iterator.next();
						currentTrack.shutdown(status);
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 59 - -12) + ctx + JSON.regionMatches("", 40 + 14) + e.toString());
					}
				}
				
				if (mediaReader != null) {
					try {
						mediaReader.close();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 9 * 45) + ctx + JSON.regionMatches("", 827 / 242) + e.toString());
					}
				}
				
				if (stream != null) {
					try {
						if (appInstance != null) {
							WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 57 * 29), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.toString(148 / 35, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.toString(72 + 60, ""), appInstance.getName());
						}
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(48 - -7, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 6 + 45), "", 200, stream.getName());
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 104 - 69) + ctx + Base64.toString(561 / 144, "") + e.toString());
					}
					
					// After close, a publishing stream is passed through publish and
					// stopPublishing, while a playing stream is removed from the instance's play
					// list.
					try {
						stream.close();
						if (!stream.isPlay()) {
							stream.publish();
							stream.stopPublishing();
						}
						else {
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
						
						// The play-stop event is sent at most once, because the flag set by
						// playOrRecord is cleared before notifying.
						if (stream.isPlay()) {
							if (stream.isSendPlayStopLogEvent()) {
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else {
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e) {
						// Logs the first stack frame of the cause when there is one, otherwise of
						// the exception itself, to locate the failure.
						Throwable ex = e.getCause() != null ? e.getCause(): e;
						String exMethodName = JSON.regionMatches("", 281 / 47);
						StackTraceElement[] stackTrace = ex.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0) {
							exMethodName =stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 105 - 103) + ctx + ""+exMethodName+JSON.regionMatches("", 51 * 41) + e.toString());
					}
					
					// Removing the stream from the map by its source id is the last step for the
					// media stream.
					try {
						if (appInstance != null) {
							MediaStreamMap streams = appInstance.getStreams();
							streams.removeStream(stream.getSrc());
						}
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(-3 + 11, "") + ctx + JSON.regionMatches("", 72 + 54) + e.toString());
					}
				}
				
				try {
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 22 - -61) + ctx + Base64.toString(68, "") + e.toString());
				}
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				tracks.clear();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(813 / 136, "") + e.toString());
		}
	}
	
	/**
	 * Loads settings once per object. Application RTSP values go into a fresh context, RTP
	 * properties are loaded over them, and the result is applied. The per-stream context is
	 * applied next, so its values win. Last, the stream type definition may set live. The flag is
	 * checked again under streamLock so two callers cannot both run the body.
	 */
	public void initProperties(IApplicationInstance appInstance) {
		IVHost vhost = appInstance.getVHost();
		if (appInstance == null || propertiesInitialized)
			return;

		try {
			synchronized (streamLock) {
				if (propertiesInitialized)
					return;

				RTPStreamContext appContext = new RTPStreamContext();

				appContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				appContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				appContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				appContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				appContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				appContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				appContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				
				appContext.loadSettings(appInstance.getRTPProperties());
				applyContext(appContext);
				
				applyContext(getRTPStreamContext());
				
				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if (streamItem != null) {
					WMSProperties props = streamItem.getProperties();
					// live changes only when the key exists, so a value set through setLive is
					// otherwise kept.
					if (props.containsKey(Base64.toString(47 * 33, ""))) {
						live = props.getPropertyBoolean(JSON.regionMatches("", 17 * 33), live);
					}
				}
				
				propertiesInitialized = true;
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(-23 - -46, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies each setting from the context, passing the current value as the fallback. Applying
	 * contexts one after another therefore layers them, and a null context changes nothing.
	 */
	private final void applyContext(RTPStreamContext context) {
		if (context == null)
			return;

		setRTSPBindIpAddress(context.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(context.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(context.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(context.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(context.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(context.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()).intValue());
		setRTSPSessionTimeout(context.rtspSessionTimeout.get(getRTSPSessionTimeout()).intValue());
		streamReadyTimeout = context.streamReadyTimeout.get(streamReadyTimeout).intValue();
		rtpMetadataProviderPath = context.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
		forceMPEGTSOut = context.isForceMPEGTSOut.get(forceMPEGTSOut).booleanValue();
		forceRTSPInterleaved = context.isForceRTSPInterleaved.get(forceRTSPInterleaved).booleanValue();
		udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay).intValue();
		udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(udpManagedDeliveryCount).intValue();
		rtspSessionName = context.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = context.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = context.sendSDESEvents.get(sendSDESEvents).booleanValue();
		enableRTSPVOD = context.enableRTSPVOD.get(enableRTSPVOD).booleanValue();
		rtspAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts).booleanValue();
		rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId).booleanValue();
		rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets).booleanValue();
		resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR).booleanValue();
		blockUDPOut = context.blockUDPOut.get(blockUDPOut).booleanValue();
	}
	
	/**
	 * Finds the application instance by appName and appInstanceName on the session's virtual host,
	 * under the host's application write lock. Returns null when there is no host, either name is
	 * null, or the application is missing. Each success also calls initProperties, which does its
	 * work only the first time, so the first lookup loads this stream's settings.
	 */
	public IApplicationInstance getAppInstance()
	{
		IVHost vhost = null;
		IApplication app = null;
		IApplicationInstance appInst = null;
		
		vhost = getVHost();
		if (vhost == null || appName == null || appInstanceName == null)
			return appInst;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			app = vhost.getApplication(appName);
	    	if (app!= null)
	    		appInst = app.getAppInstance(appInstanceName);
	    	else
	    		WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 375 / 63) + appName + Base64.toString(-17 - 2, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.toString(599 / 119, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (appInst != null)
			initProperties(appInst);
		
		return appInst;
	}

	public boolean isPaused() {
		boolean paused = false;
		synchronized (streamLock) {
			paused = this.paused;
		}
		
		return paused;
	}

	/**
	 * Reader duration in seconds, or -1 when there is no reader or it reports zero or less; for
	 * example, 125500 ms gives 125.5.
	 */
	public double getDuration() {
		double duration = -1;
		
		synchronized (streamLock) {
			if (mediaReader != null) {
				long durationMS = mediaReader.getDuration();
				if (durationMS > 0)
					duration = durationMS/1000.0;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream() {
		boolean reset = false;
		synchronized (streamLock) {
			reset = this.resetPlayStream;
		}
		return reset;
	}

	public void setResetPlayStream(boolean reset) {
		synchronized (streamLock) {
			this.resetPlayStream = reset;
		}
	}
	
	/**
	 * Returns the inner RTP player when the stream's player is a MediaStreamRTPPlay, otherwise
	 * null. stream must be non-null.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer player = null;

		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
			player = ((MediaStreamRTPPlay) streamPlayer).getInternalPlayer();

		return player;
	}

	
	/**
	 * Shared body of play and record. It fixes mode on the first call and stores or echoes the
	 * RTSP range. For pull playback it positions the VOD reader and builds the RTP-Info header.
	 * The first call opens the media stream for publishing or playing; later calls only log and
	 * notify a seek or play. Returns the effective range and RTP-Info, or just the given range
	 * when no stream exists.
	 */
	private final RTPStreamPlayResult playOrRecord(RTPRequestStatus status, int mode, double rangeStart, double rangeStop) {
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);

		String newRTPInfo = null;
		if (stream == null)
			return result;

		try {
			RTPInfo rtpInfo = null;
			synchronized (streamLock) {
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// A negative start on VOD means play without a range and is treated as a resume.
				// The reader keeps its position, and RTP-Info comes from the next packets instead.
				boolean vodSeek = rangeStart < 0 && !this.isLive() ? true : false;
				paused = false;
				// Replaying a started stream flags a reset, except in the VOD resume case.
				if (streamStarted && !vodSeek)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession session = getSession();
				
				// Without a range the result reports the range stored by the previous request.
				// With one, the range is saved on the session for later requests.
				if (rangeStart < 0) {
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else {
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}

				boolean record = false;
				boolean append = stream.isAppend();
				String streamName = this.streamName;
				String streamExt = this.streamExt;
				String streamQueryStr = this.streamQueryStr;
				
				// VOD positioning and RTP-Info apply only to pull playback; a stream sent to an
				// RTPDestination skips both.
				if (this.mode == MODE_PLAY && rtpDestination == null) {
					if (!isLive() && !vodSeek) {
						vodPlayLen = 0;
						vodStartTimeTC  = 0;
						IMediaReader mediaReader = this.getMediaReader();
						
						if (mediaReader != null) {
							if (rangeStart >= 0) {
								// Range seconds become milliseconds, so 12.5 gives 12500.
								// vodPlayLen is set only when the stop point differs from the file
								// duration by more than 2 ms. Stop 30 on a 60000 ms file gives
								// 30000, while stop 60.001 gives 60001 and leaves it at zero.
								long mds = Math.round(rangeStart * 1000.0);
								long mde = Math.round(rangeStop * 1000.0);
								if (mde > 0) {
									long duration = mediaReader.getDuration();
									if (Math.abs(duration - mde) > 2) {
										vodPlayLen = mde;
									}
								}
									
								if (mds > 0) {
									// A failed seek falls back to the file start.
									PlaylistSeekResult seekResult = mediaReader.seek(mds, 3);
									if (seekResult == null) {
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else {
										long resultTC = 0;
										// The switch selects case 1. That case uses the video
										// position and timecode when the video position is valid,
										// otherwise the combined ones.
										switch(1) {
											case 1: {
												IMediaReaderStreamPosition videoStartPos = null;
												boolean isValid = false;
												videoStartPos = seekResult.getVideoStreamPos();
												if (videoStartPos != null)
													isValid = videoStartPos.isValid();
												if (isValid) {
													resultTC = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else {
													resultTC = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
											}
												break;
											case 3:
												resultTC = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												resultTC = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
										}
										vodStartTimeTC = resultTC;
									}
								}
								else {
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else {
								vodStartTimeTC  = 0;
								mediaReader.rewind();
							}
						}
						// vodLastTimeTC restarts at the new start position.
						vodLastTimeTC  = vodStartTimeTC;
					}
					
					// Starting sequence numbers default to 1 when there is no RTP player.
					int nextVideoSeq = 1;
					int nextAudioSeq = 1;
					
					RTPPlayer player = getRTPPlayer();
					if (player != null) {
						nextVideoSeq = player.getNextVideoSequence();
						nextAudioSeq = player.getNextAudioSequence();
					}
					
					if (vodSeek) {
						long ntptc = -1;
						AMFPacket packet = null;
						List<AMFPacket> rtpInfoPackets = null;
						
						// Peeks forward in growing windows of 1000, 2000 and so on up to 8000 for
						// the first audio or video packet. Its absolute timecode becomes the
						// reported range start and the RTP-Info base, and the player's throttling
						// restarts from it.
						for(int i=0; i<8; i++) {
							rtpInfoPackets = player.peekVODPackets(this, 1000+i*1000);
							for(int index=0; index<rtpInfoPackets.size(); index++) {
								packet = rtpInfoPackets.get(index);
								int packetType = packet.getType();

								// first audio (8) or video (9) packet
								if (packetType == 8 || packetType == 9) {
									ntptc = packet.getAbsTimecode();
									break;
								}
							}
							if (ntptc >= 0)
								break;
						}
						
						if (ntptc >= 0) {
							// Example: a first packet at 42000 ms reports a range start of 42.0.
							result.setRangeStart(ntptc / 1000.0);
							
							newRTPInfo = formatRTPInfo(ntptc, nextVideoSeq, nextAudioSeq);
							player.resetVODThrottling(ntptc);
						}
					}
					else {
						// Otherwise RTP-Info comes from the last usable packets at the range
						// start. Its packet sequence targets are applied to the player further
						// down.
						rtpInfo = getRTPInfo(rangeStart, nextVideoSeq, nextAudioSeq);
						if (rtpInfo != null)
							newRTPInfo = rtpInfo.rtpInfo;
					}
					
					result.setRTPInfo(newRTPInfo);
				}

				IMediaStream stream = this.stream;
				// Also locks the media stream itself while it is opened and notified.
				synchronized (stream) {
					// Only the first call opens the stream. Publishing sets name, extension and
					// query and starts publishing, while playing sets the name and resets,
					// interrupts and restarts the player.
					if (!streamStarted) {
						if (isModePublish()) {
							stream.setOpen(true);
							
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
	
							stream.startPublishing();
						}
						else {
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, null, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
	
							IMediaStreamPlay streamPlay = stream.getPlayer();
							if (streamPlay != null) {
								streamPlay.reset(true);
								streamPlay.interruptPlay();
								streamPlay.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 106 + 58), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(3 * 49, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(321 / 59, ""), appInstance.getName());
					
					if (this.isModePublish()) {
						session.updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 27 * 9), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(5 - -48, ""), "", 200, streamName);
						session.clearLoggingValues();
						
						stream.notifyActionPublish(streamName, record, append);
					}
					else {
						// A repeat play on a started VOD stream is reported as a seek to
						// vodStartTimeTC instead of a new play.
						boolean rangeSeek = streamStarted && !isLive() ? true: false;
		
						session.updateLoggingValues();
						if (vodSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 47 + 70), "", 200, streamName);
						else if (rangeSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(51 * 27, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -31 - 1), "", 200, streamName);
						session.clearLoggingValues();
						// Arms the one-time play-stop event that shutdown sends.
						stream.setSendPlayStopLogEvent(true);
						
						// The session is registered for play only on the first start.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
	
						if (rangeSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				stream = this.getStream();
				// The packet sequence numbers found by getRTPInfo tell the RTP player where to
				// begin; -1 means none was found.
				if (rtpInfo != null && stream != null) {
					IMediaStreamPlay streamPlay = stream.getPlayer();
					
					if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay) {
						if (rtpInfo.targetAudioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo.targetAudioPacketSeq);
						
						if (rtpInfo.targetVideoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo.targetVideoPacketSeq);
					}
				}
				
				// On first start, a stream with no more than one track is switched to system-clock
				// sync. This runs before streamStarted is set, so later calls keep the chosen
				// method.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				streamStarted = true;
			}

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 63 * 43) + e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * No range is passed as -1, which playOrRecord treats as no Range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status) {
		return record(status, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop) {
		return playOrRecord(status, MODE_PUBLISH, rangeStart, rangeStop);
	}
	
	/**
	 * Play without a range; on VOD this resumes from the reader's current position.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status) {
		return play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop) {
		return playOrRecord(status, MODE_PLAY, rangeStart, rangeStop);
	}

	/**
	 * Passes the session to each track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo) {
		synchronized (streamLock) {
			RTPTrack currentTrack = null;
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				currentTrack.attachToWMSSession(sessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo) {
		synchronized (streamLock) {
			RTPTrack currentTrack = null;
			Iterator<RTPTrack> iterator = tracks.values().iterator();
			while (iterator.hasNext()) {
				currentTrack = iterator.next();
				currentTrack.detachFromWMSSession(sessionInfo);
			}
		}
	}
	
	/**
	 * Marks the stream paused and pauses each track, stopping at the first track that leaves
	 * status not good.
	 */
	public void pause(RTPRequestStatus status) {
		try {
			synchronized (streamLock) {
				boolean pause = true;
				paused = pause;
				
				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(68, ""), "", 200, streamName);
				
				RTPTrack currentTrack = null;
				Iterator<RTPTrack> iterator = tracks.values().iterator();
				while (iterator.hasNext()) {
					currentTrack = iterator.next();
					currentTrack.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 27 * 45) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces each track and stops at the first failure; unlike pause, it iterates tracks
	 * without streamLock.
	 */
	public void announce(RTPRequestStatus status) {
		RTPTrack currentTrack = null;
		Iterator<RTPTrack> iterator = tracks.values().iterator();
		while (iterator.hasNext()) {
			currentTrack = iterator.next();
			currentTrack.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF metadata packet describing the stream. It holds one object per track,
	 * flattened audio and video fields taken from tracks, codec configs and published codec ids,
	 * and the stream info and attributes. Codec ids default to 10 and 7, AAC and H.264 in FLV
	 * numbering, when no stream exists. The flattened fields share keys, so the last audio or
	 * video track written wins. Errors are logged and give null.
	 */
	public byte[] getMetadataPacket() {
		byte[] packet = null;
		
		try {
			AMFDataMixedArray streamMetadata = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			int publishAudioCodecId = 10;
			int publishVideoCodecId = 7;
			if (stream != null) {
				publishAudioCodecId = stream.getPublishAudioCodecId();
				publishVideoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksAMF = new AMFDataArray();
			RTPTrack currentTrack;
			Iterator<RTPTrack> iterator;
			// Internal tracks, when present, describe the stream in place of the public tracks.
			if (internalTracks.size() > 0) 
				iterator = internalTracks.values().iterator();
			else 
				iterator = tracks.values().iterator();
			
			while (iterator.hasNext()) {
				currentTrack = iterator.next();

				AMFDataObj currentTrackDataObj = new AMFDataObj();
				currentTrackDataObj.put(JSON.regionMatches("", 9 * 41), new AMFDataItem(currentTrack.getTimescale()));
				currentTrackDataObj.put(JSON.regionMatches("", 17 * 53), new AMFDataItem(Base64.toString(1390 / 232, "")));
				
				AMFDataArray sampleTypeArray = new AMFDataArray();
				AMFDataObj sampleTypeData = new AMFDataObj();
				sampleTypeData.put(Base64.toString(37 * 9, ""), new AMFDataItem(currentTrack.getSampleType()));
				sampleTypeArray.add(sampleTypeData);
				currentTrackDataObj.put(JSON.regionMatches("", -51 - 50), sampleTypeArray);
				
				int bitrateKB = currentTrack.getBitrate();
				byte[] codecConfig = currentTrack.getCodecConfig();
				int channelCount;
				int timescale;
				String codecName;
				
				if (currentTrack.isAudio()) {
					currentTrackDataObj.put(Base64.toString(57 * 41, ""), "");
					
					channelCount = currentTrack.getChannelCount();
					timescale = currentTrack.getTimescale();
					
					if (codecConfig != null) {
						currentTrackDataObj.put(Base64.toString(1054 / 173, ""), BufferUtils.encodeHexString(codecConfig));
						
						// AAC codec config carries the real channel count and sample rate
						if (publishAudioCodecId == 10) {
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null) {
								currentTrackDataObj.put(JSON.regionMatches("", 1157 / 181), aacFrame.toString());
								channelCount = aacFrame.getChannels();
								timescale = aacFrame.getSampleRate();
							}
						}
					}
						
					codecName = FLVUtils.audioCodecToMetaDataString(publishAudioCodecId);
					streamMetadata.put(Base64.toString(114 + 6, ""), new AMFDataItem(channelCount));
					streamMetadata.put(JSON.regionMatches("", 51 * 57), new AMFDataItem(timescale));
					streamMetadata.put(Base64.toString(558 / 172, ""), new AMFDataItem(codecName));
					// Bitrate is divided by 1024 with integer division: 131072 gives 128, and
					// anything below 1024 gives 0.
					if (bitrateKB > 0)
						streamMetadata.put(JSON.regionMatches("", 84 - 61), new AMFDataItem(bitrateKB / 1024));
				}
				if (currentTrack.isVideo()) {
					currentTrackDataObj.put(Base64.toString(-73 + 78, ""), "");
					
					int displayWidth = currentTrack.getDisplayWidth();
					int displayHeight = currentTrack.getDisplayHeight();
					int frameWidth = currentTrack.getFrameWidth();
					int frameHeight = currentTrack.getFrameHeight();
					// Origin size is the track's display size.
					int originWidth = currentTrack.getDisplayWidth();
					int originHeight = currentTrack.getDisplayHeight();
					double frameRate = 0;
					
					if (codecConfig != null) {
						// Profile and parameter-set strings are added only when the config splits
						// as an AVC record.
						H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (h264Parts != null) {
							String profileLevelIdStr = h264Parts.getProfileLevelIdStr();
							String spropParameterSets = h264Parts.getSpropParameterSetsStr();
							
							currentTrackDataObj.put(JSON.regionMatches("", 46 - 21), profileLevelIdStr);
							currentTrackDataObj.put(JSON.regionMatches("", -39 +80), spropParameterSets);
						}
						
						ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(publishVideoCodecId, codecConfig);
						if (configInfo != null) {
							currentTrackDataObj.put(Base64.toString(820 / 135, ""), configInfo.toString());
							// Sizes from the codec config are used only when the track reports
							// neither display width nor height. Frame rate is taken from the
							// config whenever it parses.
							if (displayWidth <= 0 && displayHeight <= 0) {
								displayWidth = configInfo.getDisplayWidth();
								displayHeight = configInfo.getDisplayHeight();
								frameWidth = configInfo.getFrameWidth();
								frameHeight = configInfo.getFrameHeight();
								originWidth = configInfo.getDisplayWidth();
								originHeight = configInfo.getDisplayHeight();
							}
							frameRate = configInfo.getFrameRate();
						}
					}
						
					codecName = FLVUtils.videoCodecToMetaDataString(publishVideoCodecId);
					
					streamMetadata.put(JSON.regionMatches("", 19 - 47), new AMFDataItem(codecName));
					// Size fields are written only when both display sizes are positive.
					if (displayWidth > 0 && displayHeight > 0) {
						streamMetadata.put(Base64.toString(31 - 10, ""), new AMFDataItem(displayWidth));
						streamMetadata.put(JSON.regionMatches("", 166 / 32), new AMFDataItem(displayHeight));
						streamMetadata.put(JSON.regionMatches("", 1168 / 232), new AMFDataItem(frameWidth));
						streamMetadata.put(Base64.toString(1305, ""), new AMFDataItem(frameHeight));
						streamMetadata.put(Base64.toString(15, ""), new AMFDataItem(originWidth));
						streamMetadata.put(JSON.regionMatches("", -10 - 4), new AMFDataItem(originHeight));
					}

					if (frameRate > 0)
						streamMetadata.put(JSON.regionMatches("", 21 * 29), new AMFDataItem(frameRate));
					if (bitrateKB > 0)
						streamMetadata.put(JSON.regionMatches("", 57 * 63), new AMFDataItem(bitrateKB / 1024));
				}
				
				tracksAMF.add(currentTrackDataObj);
			}
			streamMetadata.put(Base64.toString(-15 - 31, ""), tracksAMF);
			
			AMFDataObj metaDataObj = new AMFDataObj();
			// Null values are skipped. The attributes go in as a nested object inside the info
			// object.
			for (String key : streamInfo.keySet()) {
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				metaDataObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj metaDataAttributesObj = new AMFDataObj();
			for (String key : streamAttributes.keySet()) {
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				metaDataAttributesObj.put(key, new AMFDataItem(value));
			}
			metaDataObj.put(Base64.toString(-64 - -62, ""), metaDataAttributesObj);
					
			streamMetadata.put(Base64.toString(34 + 84, ""), metaDataObj);
			
			// The packet is a serialized AMF list of a name item followed by the mixed array.
			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(JSON.regionMatches("", 49 * 13)));
			amfList.add(streamMetadata);
			packet = amfList.serialize();
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(-47 - -40, "") + e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}

	/**
	 * Instantiates the configured provider class by reflection on every call, which needs a public
	 * no-argument constructor. Any failure is logged and yields null, so sendMetadata falls back
	 * to getMetadataPacket.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance != null && rtpMetadataProviderPath != null)
		{
			try
			{
				Class<?> clazz = Class.forName(rtpMetadataProviderPath);
				if (clazz != null)
				{
					metadataProvider = (IRTPMetadataProvider)clazz.newInstance();
					if (metadataProvider == null) 
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.toString(71 + 89, "") + rtpMetadataProviderPath);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 322 / 81) + rtpMetadataProviderPath);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.toString(65 + 46, "") + e.toString());
			}
		}
		
		return metadataProvider;
	}
	
	/**
	 * Writes the metadata into the media stream as a data packet of type 18, the FLV script-data
	 * type, stamped with ntptc. A null packet writes nothing.
	 */
	private final void sendMetadata(long ntptc) {
		try {
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] metadataBytes = null;
				
			if (metadataProvider != null)
				metadataBytes = metadataProvider.getMetadataPacket(this);
			else
				metadataBytes = getMetadataPacket();
				
			if (metadataBytes != null)
			{
				stream.setDataType(18);
				stream.setDataTC(ntptc, true);
				stream.setDataSize(metadataBytes.length);
				stream.startDataPacket();
				stream.addDataData(metadataBytes, 0, metadataBytes.length);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 1171 / 235)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag() {
		synchronized (streamLock) {
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id is seen. A stream with audio and video tracks
	 * therefore sends it once per track, until resetSentMetadataFlag clears the set.
	 */
	public void checkSendMetadata(long ntptc, RTPTrack track) {
		synchronized (streamLock) {
			if (!sentMetadataTrackIds.contains(track.getTrackId())) {
				sendMetadata(ntptc);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Lets each track derive its codec config from its own track info; this runs without
	 * streamLock.
	 */
	public void extractCodecConfigFromTrackInfo() {
		RTPTrack currentTrack = null;
		Iterator<RTPTrack> iterator = tracks.values().iterator();
		while (iterator.hasNext()) {
			currentTrack = iterator.next();
			currentTrack.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	
	
	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the UDP transport on first use and returns the cached one afterwards, whatever
	 * isMulticast is on later calls. The class name comes from the stream's properties, with
	 * separate keys for multicast and unicast. If that is missing or fails, the server's port
	 * sharing manager is asked; failing that, a built-in multicast or Mina UDP transport is made.
	 * The application context string is passed on for logging.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast) {
		if (udpTransport == null) {
			String udpClassName = null;

			IMediaStream stream = getStream();
			if (stream != null) {			
				udpClassName = stream.getProperties().getPropertyStr(isMulticast ? Base64.toString(17 - -32, ""):JSON.regionMatches("", -58 - -46), udpClassName);
			}
			
			if (udpClassName != null) {
				try {
					Class<?> c = Class.forName(udpClassName);
					if (c != null)
						udpTransport = (IUDPTransport)c.newInstance();
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.regionMatches("", 31 * 47) + udpClassName + Base64.toString(56, "") + e.toString());
				}
				if (udpTransport == null) {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.toString(61 * 13, "") + udpClassName);
				}
			}

			if (udpTransport == null) {
				UDPPortSharingManager sharingManager = Server.getInstance().getUDPPortSharingManager();
				if (sharingManager != null)
					udpTransport = sharingManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null) {
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null) {
					udpTransport.setLoggingContextStr(appInstance.getContextStr());
				}
			}
		}
		return udpTransport;
	}

	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the two methods that do not rely on RTCP sender reports.
	 */
	public boolean isAVSyncNonSR() {
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo() {
		Map<String, String> streamInfoNew = new HashMap<String, String>();
		synchronized (streamLock) {
			streamInfoNew.putAll(streamInfo);
		}
		return streamInfoNew;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> streamAttributesNew = new HashMap<String, String>();
		synchronized (streamLock) {
			streamAttributesNew.putAll(streamAttributes);
		}
		return streamAttributesNew;
	}

	/**
	 * Compares the lower-cased name against three prefixes in turn. A name that matches none
	 * returns 0, which is AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String name) {
		int id = 0;
		if (name.toLowerCase().startsWith(JSON.regionMatches("", 737 / 191)))
			id = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(JSON.regionMatches("", 225 / 42)))
			id = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(JSON.regionMatches("", 42 - 16)))
			id = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}
	
	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID) {
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}
	
	
	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay() {
		return this.mode == MODE_PLAY;
	}

	public boolean isModeUknown() {
		return this.mode == MODE_UNKNOWN;
	}

	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	/**
	 * Each call first enforces the RTSP session timeout, when an IoSession is given and the
	 * timeout is positive. On timeout it closes the session and any tunneling POST sessions, then
	 * returns. Otherwise, for a stream not in publish mode that is playing and has no
	 * RTPDestination, it asks the player to write packets to the next response's output stream.
	 * step records how far the call got, for the warning logged on failure.
	 */
	public void idle(IoSession session, RtmpResponseMessage nextResponse) {
		int step = 0;
		String ctx = JSON.regionMatches("", 59 * 37);
		
		try {
			synchronized (streamLock) {
			
				if (session != null) {
					step = 1;
					// idle check
					int timeout = this.getRTSPSessionTimeout();
					if (timeout > 0) {
						long nowMillis = System.currentTimeMillis();
						step = 2;
						// isTimeout needs two calls with no touch between them before it can
						// report a timeout.
						if (isTimeout(nowMillis, timeout)) {
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								ctx = rtpSession.getSessionId()+"";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								ctx += appInstance.getContextStr()+"";
							
							IMediaStream stream = getStream();
							if (stream != null)
								ctx += stream.getName();

							step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 62 - -57) + ctx + Base64.toString(573 / 133, "") + timeout);
							try {
								session.close();
							}
							catch(Exception e) {
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.toString(383 / 76, "") + ctx + JSON.regionMatches("", 607 / 165) + e.toString());
							}
							
							step = 4;
							if (rtpSession != null) {
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelingSessionId != null && vhost != null) {
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null) {
										try {
											tunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e) {
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 868 / 220) + ctx + Base64.toString(-15 - -42, "") + e.toString());
										}
									}
								}
							}
							
							step = 5;
							// a timed out session is closed, so nothing more is played
							return;
						}
					} //end timeout check
				}
				
				step = 6;
				if (!this.isModePublish()) {
					step = 7;
					IMediaStream stream = this.getStream();
					if (stream != null) {
						step = 8;
						if (stream.isPlaying()) {
							step = 9;
							IMediaStreamPlay streamPlay = stream.getPlayer();
							
							if (streamPlay != null) {
								step = 10;
								// skip UDP play
								if (rtpDestination == null) {
									// The eight-slot output array is required by play, but its
									// values are not read here.
									long[] outProps = new long[8];
									// A null response gives the player a null output stream.
									streamPlay.play(nextResponse == null ? null : nextResponse.getOutputStream(), null, null, null, outProps);
									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 7 * 33) + ctx + "" + step + JSON.regionMatches("", -57 - 7) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest for the latest usable audio (type 8)
	 * and video (type 9) packet. For AAC (10) and H.264 (7), only packets whose second byte is 1,
	 * the media frames rather than config, count. Other codecs accept any packet of two bytes or
	 * more. For each pick it fetches the codec config packet in effect at its timecode. The result
	 * is [audio, video, audio config, video config], with null where nothing was found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream) {
		AMFPacket[] packets = new AMFPacket[4];
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		AMFPacket packetA = null;
		AMFPacket packetV = null;
		AMFPacket lastPacketA = null;
		AMFPacket lastPacketV = null;
		
		List packets2 = stream.getPlayPackets();
		if (packets2 != null && packets2.size() > 0) {
			Object packet2 = null;
			int len = packets2.size();
			for(int i=len-1; i>=0; i--) {
				packet2 = packets2.get(i);
				AMFPacket amfPacket = ((AMFPacket)packet2);
				int packetType = amfPacket.getType();
				if (packetType == 8) {
					if (packetA == null && amfPacket.getSize() >= 2) {
						int secondByte = amfPacket.getSecondByte();
						if (audioCodecId != 10 || secondByte == 1) {
							packetA = amfPacket;
							lastPacketA = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
				}
				else if (packetType == 9) {
					if (packetV == null && amfPacket.getSize() >= 2) {
						int secondByte = amfPacket.getSecondByte();
						if (videoCodecId != 7 || secondByte == 1) {
							packetV = amfPacket;
							lastPacketV = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
				}
				if (packetV != null && packetA != null)
					break;
			}
		}

		packets[0] = packetA;
		packets[1] = packetV;
		packets[2] = lastPacketA;
		packets[3] = lastPacketV;
		return packets;
	}

	/**
	 * Reads forward from the reader's current position in windows, starting 1000 ms past the seek
	 * point and growing by 1000 up to 12000 past it. It stops once both a usable audio and a
	 * usable video packet are found. AAC or H.264 config packets, second byte 0, are kept as the
	 * config entries instead. The reader position is restored afterwards, and the array layout
	 * matches the live overload.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double seekPosition) {
		AMFPacket[] packets = new AMFPacket[4];
		
		AMFPacket packetA = null;
		AMFPacket packetV = null;
		AMFPacket lastPacketA = null;
		AMFPacket lastPacketV = null;
		

		PlaylistCursor cursor = new PlaylistCursor();
		long[] results = new long[8];
		PlaylistWriteControl writeControls = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		List<AMFPacket> outPackets = new ArrayList<AMFPacket>();
		
		// Example: seekPosition 5.0 gives minTC 5000, so reads run with limits 6000 through 17000,
		// twelve at most. A negative position counts from 0.
		long minTC = seekPosition < 0 ? 0 : Math.round(seekPosition * 1000.0);

		long startTC = minTC + 1000;
		long lastTC = minTC + 12000;
		long timeoutInterval = 1000;
		
		IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
		
		long maxTC = startTC;
		while(true) {
			outPackets.clear();
			
			writeControls.setMaxTC(maxTC);
	
			mediaReader.writePackets(outPackets, cursor, writeControls, writeResults, results, null);
			
			AMFPacket packet = null;
			int len = outPackets.size();
			for(int i=0; i<len; i++) {
				packet = outPackets.get(i);
				int packetType = packet.getType();
				if (packetType == 8) {
					if (packetA == null && packet.getSize() >= 2) {
						int secondByte = packet.getSecondByte();
						if (FLVUtils.getAudioCodec(packet) == 10 && secondByte != 1) {
							if (secondByte == 0)
								lastPacketA = packet;
						}
						else
							packetA = packet;
					}
				}
				else if (packetType == 9) {
					if (packetV == null && packet.getSize() >= 2) {
						int secondByte = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) == 7 && secondByte != 1) {
							if (secondByte == 0)
								lastPacketV = packet;
						}
						else
							packetV = packet;
					}
				}
				if (packetV != null && packetA != null)
					break;
			}
			
			if (packetV != null && packetA != null)
				break;
			
			maxTC += timeoutInterval;
			if (maxTC > lastTC)
				break;
		}

		// Restoring the saved position keeps this look-ahead from moving playback.
		mediaReader.setStreamPosition(streamPos);
		
		packets[0] = packetA;
		packets[1] = packetV;
		packets[2] = lastPacketA;
		packets[3] = lastPacketV;
		return packets;
	}

	/**
	 * Uses mpegtsOutMode 0, so MPEG-TS output follows forceMPEGTSOut unless an RTPDestination
	 * decides.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}
	
	/**
	 * Expands variables in the configured session name using the host name, host home path,
	 * application, instance and stream name. Without a template the stream name is used.
	 */
	private final String getExpandedSessionName(IApplicationInstance appInstance) {
		String sessionName = rtspSessionName;
		
		if (sessionName != null) {
			Map<String, String> context = new HashMap<String, String>();
			context.put(JSON.regionMatches("", -60 - -48), appInstance.getVHost().getName());
			context.put(JSON.regionMatches("", 1139 / 220), appInstance.getVHost().getHomePath());
			context.put(JSON.regionMatches("", 61 + 73), appInstance.getApplication().getName());
			context.put(JSON.regionMatches("", 39 - 4), appInstance.getName());
			context.put(JSON.regionMatches("", 23 + 13), getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, context);
		}

		if (sessionName == null)
			sessionName = getStreamName();

		return sessionName;
	}

	/**
	 * Same expansion for the description, which stays null when none is configured.
	 */
	private final String getExpandedSessionDescription(IApplicationInstance appInstance) {
		String sessionDescription = rtspSessionDescription;
		
		if (sessionDescription != null) {
			Map<String, String> context = new HashMap<String, String>();
			context.put(JSON.regionMatches("", 1 - 7), appInstance.getVHost().getName());
			context.put(Base64.toString(76, ""), appInstance.getVHost().getHomePath());
			context.put(JSON.regionMatches("", 777 / 197), appInstance.getApplication().getName());
			context.put(Base64.toString(-21 - 55, ""), appInstance.getName());
			context.put(Base64.toString(84 - 58, ""), getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, context);
		}

		return sessionDescription;
	}
	
	
	// replaces the tracks with a single stream track when MPEG-TS out is on
	public void switchSetupToMPEGTS() {
		// Does nothing unless mpegtsOut is on. tracks are cleared before the source is checked, so
		// a missing live stream or reader leaves the stream with no tracks. Otherwise one
		// stream-type track gets packetizer 0 and is filled from the last audio and video packets
		// and their configs. Its timescale comes from the packetizer's describe info.
		int trackIndex = -1;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		if (mpegtsOut) {
			clearTracks();
			
			// get last codec config packet
			AMFPacket[] packets = null;
			
			boolean isLive = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (isLive) {
				MediaStreamMap streams = appInstance.getStreams();
				stream = streams.getStream(getStreamName());
				if (stream == null)
					return;
			}
			else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}
			packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);

			AMFPacket amfPacketA = packets[0];
			AMFPacket amfPacketV = packets[1];
			AMFPacket lastpacketA = packets[2];
			AMFPacket lastpacketV = packets[3];
			
			int packetizerId = 0;

			RTPPacketizerItem packetizerItem =  rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.toString(34 - -47, "") + packetizerId);
			}
			else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
				
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.toString(-11 - -63, "") + packetizerId);
				}
				else {
					String trackName = JSON.regionMatches("", 3 * 49);
					RTPTrack track = new RTPTrack(JSON.regionMatches("", 737 / 229));
					addTrack(track);
					
					track.setTrackType(0);
					
					packetizer.extractStreamInfo(track, amfPacketA, lastpacketA);
					packetizer.extractStreamInfo(track, amfPacketV, lastpacketV);
					
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, trackIndex);
					int streamTimescale = describeInfo.getTimescale();
					
					track.setRTPPacketizer(packetizer);
					track.setTimescale(streamTimescale);
				}
			}
		}
	}

	/**
	 * Builds the SDP for a DESCRIBE and, as a side effect, creates one RTP track per media block.
	 * Without an application instance it sets status 403 and returns null; without the live stream
	 * or VOD reader it sets 404. Codec ids come from the last usable packets, and each media block
	 * uses the packetizer registered for that codec. In MPEG-TS mode one stream track carries both
	 * audio and video, and the audio and video blocks are skipped.
	 */
	public String describe(RTPSession session, int mpegtsOutMode, RTPRequestStatus status)
	{
		StringBuffer sb = new StringBuffer();
		AMFPacket[] packets = null;
		String sessionId = null;
		String protocol = null;
		String destTTL = "";

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) {
			RTSPStatics.setStatus(status, 403);
			return null;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		boolean isMulticast = false;
		String connectionAddressIp = rtspConnectionIpAddress;
		String originAddressType = rtspOriginAddressType;
		
		String videoAddrStr = null;
		String audioAddrStr = null;
		int videoPort = 0;
		int audioPort = 0;
		int streamPort = 0;
		int destTTLInt = -1;

		// A destination decides MPEG-TS mode by itself. When it is multicast it also supplies the
		// connection host, per-media hosts, ports and TTL; otherwise the ports stay 0.
		if (rtpDestination != null) {
			mpegtsOutMode = rtpDestination.isStream() ? 1: -1; 

			isMulticast = rtpDestination.isMulticast();
			if (isMulticast) {
				originAddressType = rtpDestination.getHostType();
				connectionAddressIp = rtpDestination.getHost();
				audioAddrStr = rtpDestination.getAudioHost();
				videoAddrStr = rtpDestination.getVideoHost();
				destTTLInt = rtpDestination.getTTL();
				
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();

				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();

				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		// Positive mode forces MPEG-TS out, negative turns it off, and zero uses forceMPEGTSOut.
		if (mpegtsOutMode > 0) mpegtsOut = true; 
		else if (mpegtsOutMode < 0) mpegtsOut = false;
		else mpegtsOut = forceMPEGTSOut;
		
		boolean isLive = isLive();
		IMediaStream stream = null;
		IMediaReader mediaReader = null;
		if (isLive) {
			MediaStreamMap streams = appInstance.getStreams();
			stream = streams.getStream(getStreamName());
			if (stream == null) {
				RTSPStatics.setStatus(status, 404);
				return sb.length() == 0 ? null : sb.toString(); 
			}
		}
		else {
			mediaReader = this.mediaReader;
			if (mediaReader == null) {
				RTSPStatics.setStatus(status, 404);
				return sb.length() == 0 ? null : sb.toString(); 
			}
		}
		
		protocol = Base64.toString(41 + 59, "");
		if (isMulticast) {
			// TTL is appended to connection lines only for multicast with a positive TTL.
			if (destTTLInt > 0)
				destTTL = "" + destTTLInt;
		}

		String duration = Base64.toString(667 / 96, "");
		// VOD duration is written in seconds, so 90500 ms prints as 90.5; live uses a fixed value.
		if (!live)
			duration = JSON.regionMatches("", 24 - -40) + mediaReader.getDuration()/1000.0;
		
		sessionId = session.getSessionId();

		String sessionName = getExpandedSessionName(appInstance);
		String sessionDescription = getExpandedSessionDescription(appInstance);
		
		// SDP
		sb.append(Base64.toString(140, ""));
		// The session id fills both the id and the version fields of the origin line.
		sb.append(Base64.toString(35*49, "") + sessionId + " " + sessionId + Base64.toString(47*45, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.toString(23 - 42, ""));
		sb.append(JSON.regionMatches("", 17 * 35) + sessionName + Base64.toString(57, ""));
		if (sessionDescription != null)
			sb.append(JSON.regionMatches("", -7 - 45) + sessionDescription + Base64.toString(27 * 47, ""));
		if (connectionAddressIp != null)
			sb.append(Base64.toString(209, "") + originAddressType + " " + connectionAddressIp + destTTL + JSON.regionMatches("", 54 + 91));
		sb.append(JSON.regionMatches("", 859 / 153));
		sb.append(Base64.toString(49 * 5, "") + sdpLang + JSON.regionMatches("", 1320 / 217));
		sb.append(JSON.regionMatches("", -14 - -35) + duration + Base64.toString(595 / 151, ""));
		
		sb.append(Base64.toString(848 / 218, ""));

		if (rtspExtraLines.size() > 0) {
			Iterator<RTSPExtraLine> iterator = rtspExtraLines.iterator();
			while (iterator.hasNext()) {
				RTSPExtraLine extraLine = iterator.next();
				
				if (extraLine.mediaType != RTPStream.SDPLOCATION_STREAM)
					continue;
				
				sb.append(extraLine.lineText + JSON.regionMatches("", 914 / 197));
			}
		}

		int audioCodecId = -1;
		int videoCodecId = -1;
		
		packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
		AMFPacket amfPacketA = packets[0];
		AMFPacket amfPacketV = packets[1];
		AMFPacket lastpacketA = packets[2];
		AMFPacket lastpacketV = packets[3];
		
		// A codec id stays -1 when no packet of that kind was found, which leaves that media block
		// out.
		if (amfPacketA != null) audioCodecId = FLVUtils.getAudioCodec(amfPacketA);
		if (amfPacketV != null) videoCodecId = FLVUtils.getVideoCodec(amfPacketV);
		
		String payloadStr = null;
		int timecodesStringId = 0;

		RTPDescribeInfo describeInfo = null;
		
		String trackName = null;
		RTPTrack track = null;
		int nextTrackIndex = 1;

		// get stream RTP packetizer at first.
		IRTPPacketizer streamPacketizer = null;
		int streamTimescale = -1;
		if (mpegtsOut) {
			int packetizerId = 0;
			// Packetizer 0 serves the combined stream; if it cannot be found or instantiated, no
			// stream block is written.
			RTPPacketizerItem packetizerItem =  session.getStreamPacketizerItem(rtpContext, appInstance, packetizerId);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 71 + 49) + packetizerId);
			}
			else {
				streamPacketizer = packetizerItem.getInstance(appInstance, session);
				
				if (streamPacketizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 106 + 68) + packetizerId);
				}
				else {
					trackName = JSON.regionMatches("", -16 - -27);
					track = new RTPTrack(JSON.regionMatches("", 1330 / 231));
					addTrack(track);
					
					track.setTrackType(0);
					
					streamPacketizer.extractStreamInfo(track, amfPacketA, lastpacketA);
					streamPacketizer.extractStreamInfo(track, amfPacketV, lastpacketV);
					
					describeInfo = streamPacketizer.getDescribeInfo(track, stream, null, null, timecodesStringId, streamTimescale);
					streamTimescale = describeInfo.getTimescale();
					
					track.setRTPPacketizer(streamPacketizer);
					track.setTimescale(streamTimescale);
					
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					// The stream block uses streamPort, which is nonzero only for a multicast
					// destination.
					sb.append(JSON.regionMatches("", 600 / 101) + streamPort+" "+protocol+" "+describeInfo.getSDPTypeId()+JSON.regionMatches("", 53 * 5));
					payloadStr = describeInfo.getSDPStr();
					
					sb.append(payloadStr);
					
					if (rtspExtraLines.size() > 0) {
						Iterator<RTSPExtraLine> iterator = rtspExtraLines.iterator();
						while (iterator.hasNext()) {
							RTSPExtraLine extraLine = iterator.next();
							
							if (extraLine.mediaType != RTPStream.SDPLOCATION_VIDEO)
								continue;
							
							sb.append(extraLine.lineText + Base64.toString(82 + 7, ""));
						}
					}
					
				    sb.append(Base64.toString(-31 - -55, "") + trackName+Base64.toString(46 + 116, ""));
				}
			}
		}
		
		// Track names get an incrementing index from 1. Audio is 1 and video 2 when both exist,
		// and video is 1 when there is no audio.
		if (mpegtsOut == false && audioCodecId!=-1) {
			// Prepare for audio
			RTPPacketizerItem packetizerItem =  session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 496 / 76) + audioCodecId + JSON.regionMatches("", 120 + 83) + FLVUtils.audioCodecToString(audioCodecId));
			}
			else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
				
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 17 * 33) + audioCodecId + Base64.toString(-14 - 49, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else {
					trackName = Base64.toString(108 / 36, "") + nextTrackIndex++;
					track = new RTPTrack(trackName);
					addTrack(track);

					track.setTrackType(8);
					
					packetizer.extractStreamInfo(track, amfPacketA, lastpacketA);
					describeInfo = packetizer.getDescribeInfo(track, stream, amfPacketA, lastpacketA, timecodesStringId, streamTimescale);
				 	
					track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer: packetizer);
					track.setTimescale(describeInfo.getTimescale());
					// Channel count is set only on audio tracks.
					track.setChannelCount(describeInfo.getChannels());
					
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					if (streamPacketizer == null) {
						// The media line uses audioPort, nonzero only with a multicast
						// destination. A per-media connection line follows only when the
						// destination gave an audio host.
						sb.append(Base64.toString(917 / 183, "") + audioPort+" "+protocol+" "+describeInfo.getSDPTypeId()+Base64.toString(57*33, ""));
						if (audioAddrStr != null) {
							sb.append(JSON.regionMatches("", 587 / 130) + originAddressType + " " + audioAddrStr + destTTL + Base64.toString(19 + 41, ""));
						}
						payloadStr = describeInfo.getSDPStr();
						
						sb.append(payloadStr);
						
						if (rtspExtraLines.size() > 0) {
							Iterator<RTSPExtraLine> iterator = rtspExtraLines.iterator();
							while (iterator.hasNext()) {
								RTSPExtraLine extraLine = iterator.next();
								
								if (extraLine.mediaType != RTPStream.SDPLOCATION_AUDIO)
									continue;
								
								sb.append(extraLine.lineText + JSON.regionMatches("", 7 * 7));
							}
						}
						
					    sb.append(Base64.toString(13 * 47, "") + trackName+Base64.toString(838 / 140, ""));
					}
				}
			}
		} 
		
		if (mpegtsOut == false && videoCodecId!=-1) {
			// Prepare for video
			RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 47 * 33) + videoCodecId + JSON.regionMatches("", -43 - 24) + FLVUtils.videoCodecToString(videoCodecId));
			}
			else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
				
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 4 - -10) + videoCodecId + Base64.toString(63 * 31, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else {
					trackName = Base64.toString(1317 / 239, "") + nextTrackIndex++;
					track = new RTPTrack(trackName);
					addTrack(track);
					
					track.setTrackType(9);
					
					packetizer.extractStreamInfo(track, amfPacketV, lastpacketV);
					describeInfo = packetizer.getDescribeInfo(track, stream, amfPacketV, lastpacketV, timecodesStringId, streamTimescale);
					
					track.setRTPPacketizer(streamPacketizer != null ? streamPacketizer: packetizer);
					track.setTimescale(describeInfo.getTimescale());
					
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (streamPacketizer == null) {
						// As for audio, videoPort and a video host come only from a multicast
						// destination.
						sb.append(JSON.regionMatches("", 59 + 89) + videoPort+" "+protocol+" "+describeInfo.getSDPTypeId()+JSON.regionMatches("", 63 * 47));
						if (videoAddrStr != null) {
							sb.append(Base64.toString(498 / 108, "") + originAddressType + " " + videoAddrStr + destTTL + JSON.regionMatches("", 54 + 111));
						}
						
						payloadStr = describeInfo.getSDPStr();
						
						sb.append(payloadStr);
						
						if (rtspExtraLines.size() > 0) {
							Iterator<RTSPExtraLine> iterator = rtspExtraLines.iterator();
							while (iterator.hasNext()) {
								RTSPExtraLine extraLine = iterator.next();
								
								if (extraLine.mediaType != RTPStream.SDPLOCATION_VIDEO)
									continue;
								
								sb.append(extraLine.lineText + Base64.toString(1152 / 237, ""));
							}
						}
						
					    sb.append(Base64.toString(-24 - -44, "") + trackName+Base64.toString(873 / 212, ""));
					}
				}
			}
		}
		
		// An SDP with no lines is returned as null.
		return sb.length() == 0 ? null : sb.toString(); 
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}
	
	/**
	 * Maps an RTP timecode to NTP time by anchoring the first timecode seen to the object's
	 * creation time. With startTimeMillis 1,000,000, a first timecode of 5000 and a later one of
	 * 7000 give 1,002,000 before conversion. The difference is added to milliseconds, so timecodes
	 * must be in milliseconds.
	 */
	public long getNormalizedNTPTimecode(long rtpTC) {
		long normalizedNanoTC = 0;

		synchronized (streamLock) {

			if (normalizedBaseTimecode == -1) {
				normalizedBaseTimecode = rtpTC;
			}

			normalizedNanoTC = startTimeMillis + (rtpTC - normalizedBaseTimecode);
		}
		
		long ntpTC = SystemUtils.toNTPTime(normalizedNanoTC);
		return ntpTC;
	}
	
	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Result of getRTPInfo: the header text plus the packet sequence numbers of the chosen audio
	 * and video packets, -1 when none.
	 */
	class RTPInfo {
		String rtpInfo = null;
		long targetAudioPacketSeq = -1;
		long targetVideoPacketSeq = -1;
	}
	
	/**
	 * Builds RTP-Info from the last usable packets of the live stream, or of the reader at
	 * position seconds for VOD. It returns an empty result when a stream track exists or when
	 * there is no instance, stream or reader. The audio timecode replaces the video one when both
	 * exist, so the audio packet sets the base.
	 */
	public RTPInfo getRTPInfo(double position, int startVideoPacketSeq, int startAudioPacketSeq) {
		RTPInfo rtpInfo = new RTPInfo();
		
		try {
			if (getStreamTrack() != null)
				return rtpInfo;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;
			
			boolean isLive = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (isLive) {
				MediaStreamMap streams = appInstance.getStreams();
				stream = streams.getStream(getStreamName());
				if (stream == null)
					return rtpInfo;
			}
			else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return rtpInfo;
			}
	
			// get last codec config packet
			AMFPacket[] packets = null;
			
			packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, position);
			AMFPacket amfPacketA = packets[0];
			AMFPacket amfPacketV = packets[1];
			if (amfPacketV != null || amfPacketA != null)
			{	
				long timecode = -1;
				if (amfPacketV != null)
					timecode = amfPacketV.getAbsTimecode();
				if (amfPacketA != null)
					timecode = amfPacketA.getAbsTimecode();
	
				if (timecode >= 0) {	
					rtpInfo.rtpInfo = formatRTPInfo(timecode, startVideoPacketSeq, startAudioPacketSeq);
					
					if (amfPacketA != null)
						rtpInfo.targetAudioPacketSeq = amfPacketA.getSeq();
					if (amfPacketV != null)
						rtpInfo.targetVideoPacketSeq = amfPacketV.getSeq();
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 77 - 65) + e.toString());
		}

		return rtpInfo;
	}

	/**
	 * Produces one entry per track, in HashMap order, using the setup URL when set and otherwise
	 * the track name. Video tracks take startVideoPacketSeq, and all others take
	 * startAudioPacketSeq. Returns null when there are no tracks; tracks is read without
	 * streamLock.
	 */
	public String formatRTPInfo(long timecode, int startVideoPacketSeq, int startAudioPacketSeq) {
		int packetSeq = 0;
		String newRTPInfo = null;
		
		for(String trackName : tracks.keySet()) {
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String url = trackName;
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				url = setupURL;
			
			if (track.isVideo())
				packetSeq = startVideoPacketSeq;
			else
				packetSeq = startAudioPacketSeq;
			
			// RTP time is timecode times timescale over 1000, wrapped at 4294967296, which is
			// 2^32, with the product computed in long. For example, 10000 ms at timescale 90000
			// gives 900000.
			long time = (timecode * track.getTimescale()/1000) % (((long)Integer.MAX_VALUE+1)*2);

			newRTPInfo = (newRTPInfo == null ? "" : (newRTPInfo + "")) + Base64.toString(47 + 118, "") + url + Base64.toString(23 + 64, "") + packetSeq + JSON.regionMatches("", 70 - 20) + time;
		}
		
		return newRTPInfo;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName) {
		this.rtspSessionName = sessionName;
	}
	
	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}


	public void setRTSPSessionDescription(String sessionDescription) {
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean ret = true;
		synchronized (streamLock) {
			ret = this.sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized (streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	/**
	 * Reads the value describe chose, under streamLock.
	 */
	public boolean isMPEGTSOut() {
		boolean ret = true;
		synchronized (streamLock) {
			ret = this.mpegtsOut;
		}
		return ret;
	}

	public void setMPEGTSOut(boolean out) {
		synchronized (streamLock) {
			this.mpegtsOut = out;
		}
	}

	/**
	 * An extra SDP line and the SDPLOCATION block it belongs to.
	 */
	class RTSPExtraLine {
		String lineText = null;
		int mediaType = RTPStream.SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int mediaType2, String lineText2) {
			this.mediaType = mediaType2;
			this.lineText = lineText2;
		}
		
	}
	
	/**
	 * Splits the client's transport list into parts and keys each part by its first two tokens
	 * joined; a later part with the same key replaces an earlier one. It then tries a fixed
	 * preference order of keys, different for MPEG-TS and plain output, each combined with the
	 * unicast or multicast connection type. Failing those, it takes any key with a given prefix
	 * and that type, then the first part, then the whole list.
	 */
	public String transportFindBestMatch(String transportList) {
		String transport = transportList;

		if (transportList.indexOf("") >= 0) {
			try {
				String transportPart = null;
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportPartList = new ArrayList<String>();
				String[] transportParts = transportList.split(Base64.toString(1200 / 239, ""));
				String[] allParts = null;
				for (int i=0; i<transportParts.length; i++) {
					transportPart = transportParts[i].trim();
					if (transportPart.length() > 0) {
						transportPartList.add(transportPart);
						try {
							allParts = transportPart.split(JSON.regionMatches("", 40 - 58));
							if (allParts.length >= 2)
								transportMap.put(allParts[0] + "" + allParts[1], transportPart);
						}catch(Exception e) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 11 * 13) + transportList + Base64.toString(0x23, "") + e.toString());
						}
					}
				}
				

				boolean isMPEGTSOut = isMPEGTSOut();
				
				boolean isMulticast = false;
				if (rtpDestination != null) {
					isMulticast = rtpDestination.isMulticast();
				}
				
				// Connection type follows the destination and is multicast only when an
				// RTPDestination says so.
				String connectionType = isMulticast ? Base64.toString(15 - 38, "") : Base64.toString(224 / 69, "");

				transport = null;
				if (isMPEGTSOut) {
					transport = transportMap.get(JSON.regionMatches("", 655 / 133) + connectionType);
					if (transport == null) {
						transport = transportMap.get(Base64.toString(80 - 43, "") + connectionType);
						if (transport == null) {
							transport = transportMap.get(Base64.toString(11 * 39, "") + connectionType);
							if (transport == null) {
								transport = transportMap.get(Base64.toString(1093 / 190, "") + connectionType);
								if (transport == null) {
									transport = transportMap.get(Base64.toString(118 + 82, "") + connectionType);
									if (transport == null) {
										transport = transportMap.get(Base64.toString(22 - 63, "") + connectionType);
										if (transport == null) {
											// The prefix scan runs in HashMap order, so with
											// several candidates the choice is not fixed.
											Iterator<String> iter = transportMap.keySet().iterator();
											String key = null;
											while (iter.hasNext()) {
												key = iter.next();
												if (key.startsWith(JSON.regionMatches("", 62 - -27)) && key.indexOf(connectionType) >= 0) {
													transport = transportMap.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
						
					}
				}
				else {
					transport = transportMap.get(JSON.regionMatches("", 234 / 37) + connectionType);
					if (transport == null) {
						transport = transportMap.get(JSON.regionMatches("", 51 * 53) + connectionType);
						if (transport == null) {
							transport = transportMap.get(Base64.toString(61, "") + connectionType);
							if (transport == null) {
								transport = transportMap.get(Base64.toString(1352 / 234, "") + connectionType);
								if (transport == null) {
									Iterator<String> iter = transportMap.keySet().iterator();
									String key = null;
									while (iter.hasNext()) {
										key = iter.next();
										if (key.startsWith(JSON.regionMatches("", 43 + 46)) && key.indexOf(connectionType) >= 0) {
											transport = transportMap.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
					
				// With no match, the first non-empty part is used, so the client's first offer is
				// the default.
				if (transport == null) {
					if (transportPartList.size() > 0)
						transport = transportPartList.get(0);
					else
						transport = transportList;
				}
					
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.regionMatches("", 30 + 112) + transport);
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(49, "") + transportList + Base64.toString(371 / 99, "") + e.toString());
			}
		}
		
		return transport;
	}

	/**
	 * Returns the current channel and advances by two under streamLock, giving each caller a pair:
	 * 0, then 2, then 4.
	 */
	public int getAutoAllocateInterleavePorts() {
		int ret = 0;
		
		synchronized (streamLock) {
			ret = autoAllocateInterleavePort;
			autoAllocateInterleavePort += 2;
		}
		
		return ret;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public IMediaReader getMediaReader() {
		return mediaReader;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = maxPendingWriteBytes;
	} 
	
	/**
	 * Reports a timeout only when touchCount is unchanged since the previous check and more than
	 * timeoutMillis has passed since the check that last saw a change. Example with a limit of
	 * 90000: a check at 0 sees a new touch and records 0. With no further touches, a check at
	 * 60000 reports false and one at 95000 reports true. The base is a check time rather than the
	 * touch time, so a timeout can be noticed up to one check interval late.
	 */
	public boolean isTimeout(long nowMillis, int timeoutMillis) {
		boolean isTimeout = false;
		
		synchronized (timeoutLock) {
			if (lastTouchCount < 0 || touchCount != lastTouchCount) {
				lastTouchCount = touchCount;
				lastTimeoutCheck = nowMillis;
			}
			else {
				isTimeout = nowMillis - lastTimeoutCheck > timeoutMillis;
			}
		}
		return isTimeout;
	}
	
	public void touch() {
		synchronized (timeoutLock) {
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		// An empty bind address is stored as null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC() {
		long vodStartTimeTC = -1;
		
		synchronized (streamLock) {
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC) {
		synchronized (streamLock) {
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC() {
		long vodLastTimeTC = -1;
		
		synchronized (streamLock) {
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC) {
		synchronized (streamLock) {
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen() {
		long vodPlayLen = -1;
		
		synchronized (streamLock) {
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen) {
		synchronized (streamLock) {
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted() {
		boolean ret = false;
		
		synchronized (streamLock) {
			ret = this.streamStarted;
		}
		
		return ret;
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean ret = false;
		
		synchronized (streamLock) {
			ret = this.rtspAlwaysUseSDPPorts;
		}
		return ret;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized (streamLock) {
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines keep insertion order, and duplicates are kept.
	 */
	public void putRTSPSessionExtraLine(int location, String line) {
		synchronized (streamLock) {
			rtspExtraLines.add(new RTSPExtraLine(location, line));
		}
	}
	
	public void clearRTSPSessionExtraLines() {
		synchronized (streamLock) {
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy made under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> lines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock) {
			lines.addAll(rtspExtraLines);
		}
		return lines;
	}

	public RTPDestination getRTPDestination() {
		RTPDestination rtpDestination = null;
		synchronized (streamLock) {
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination newRTPDestination) {
		synchronized (streamLock) {
			this.rtpDestination = newRTPDestination;
		}
	}
	
	public String getSDPLang() {
		String lang = null;
		synchronized (streamLock) {
			lang = this.sdpLang;
		}
		return lang;
	}

	public void setSDPLang(String sdpLang) {
		synchronized (streamLock) {
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(
			boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	/**
	 * Read under streamLock by initProperties, which applies it after the application context.
	 */
	public RTPStreamContext getRTPStreamContext() {
		RTPStreamContext rtpContext = null;
		synchronized (streamLock) {
			rtpContext = this.rtpStreamContext;
		}
		return rtpContext;
	}

	public void setRTPStreamContext(RTPStreamContext context) {
		synchronized (streamLock) {
			this.rtpStreamContext = context;
		}
	}

}
