/*
 * Turns a live stream's packets into numbered media chunks and rebuilds playlist text from the
 * finished chunks. Packets go to a CupertinoPacketHandler, which is given this object as its chunk
 * writer and drives startChunk, addToChunk and endChunk. Blocks from those calls are ordered by
 * timecode in sortTS and held back one step in encryptTS or encryptAudioTS, so a chunk encryptor
 * can be told which block is last. They are then appended to the open video chunk and, for an
 * audio-only rendition, to a parallel audio chunk. Finished chunks go into index-keyed maps under
 * chunkLock, are trimmed, and the playlists are republished under playlistLock. Each chunk event
 * is also appended to a sequenced repeater list that other readers can pull from.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes chosen for each chunk: TS carries audio and video together, the other three are
	 * audio-only containers. streamMode and audioStreamMode hold one of these, or -1 before the
	 * first chunk starts.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Built-in defaults for the settings below, which init may override from properties. Durations
	 * and tolerances are in milliseconds, as shown by the bitrate math that multiplies by 1000
	 * before dividing by the chunk duration target.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = MAXCHUNKCOUNT;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	/**
	 * Besides setting the repeater window, this constant also fixes how many recent chunks each
	 * BitrateCalculator averages over.
	 */
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	// maximum number of chunks retained in live playlist
	private int maxChunkCount = MAXCHUNKCOUNT;
	// maximum number of chunk stats reported to logger
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;

	// number of chunks from the end of playlist sent to client
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Checked only by isEmptyPlaylist: when above 1, the video playlist counts as empty until
	 * videoChunks holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;

	/**
	 * trimChunks drops repeater entries whose chunk id is more than this many below the newest
	 * stored chunk index.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Handed to the packet handler. It is also the floor for the playlist target duration, the
	 * divisor that turns a timecode into a chunk index, and the time base for the ID3 share of the
	 * reported bitrates.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;

	/**
	 * These values are copied unchanged into the packet handler by configurePacketHandler, so
	 * changing them after init only has an effect once the handler is reconfigured.
	 */
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	/**
	 * Passed to both TS packetizers and to the video codec-string conversion when the playlist is
	 * built.
	 */
	private boolean forceH264BaselineProfile = false;
	/**
	 * When true, a second chunk stream carrying only audio is built alongside the main one. It has
	 * its own packetizer, encryptor, chunk map and playlist.
	 */
	private boolean audioOnlyRendition = false;
	/**
	 * A negative value means no AAC profile is forced; init logs the forced profile only when the
	 * value is zero or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * Used only when per-chunk live encryption is off. init then builds the key URL from this
	 * prefix plus the application, instance and packetizer names.
	 */
	private String encryptionKeyPrefix = null;
	private boolean liveEncryptionEnabled = false; // enables refresh of key for each new chunk
	/**
	 * When set, converts the encryption key into the bytes stored in chunks and repeater entries,
	 * and back again in startChunkTS and startChunkAudioTS.
	 */
	private String encRepeaterKey = null;
	/**
	 * Chooses which of two chunk URL templates the playlist builders fill in.
	 */
	private boolean includeChunkNames = true;
	private boolean logChunkOverhead = false;
	private String titleStr = "";
	/**
	 * Copied onto every new chunk, and chooses one of two values for the cache line in both
	 * playlists.
	 */
	private boolean allowCache = false;
	/**
	 * Gates the ID3 header and footer blocks and the handling of data packets. It is also copied
	 * into both packetizers and the handler at init time.
	 */
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	/**
	 * Forces every chunk, including audio-only ones, into TS mode at each startChunk.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, the TS packetizers' counters are reset at the start of each chunk before the
	 * header block is built.
	 */
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, each chunk's index is replaced at chunk end with its first timecode divided by
	 * chunkDurationTarget, instead of the running chunkSequence.
	 */
	private boolean useChunkIndexFromTimecode = false;
	/**
	 * Last timecode-derived index stored per map; -1 means no previous chunk, which disables jump
	 * detection for the next one.
	 */
	private int lastVideoChunkIndex = -1;
	private int lastAudioChunkIndex = -1;

	// Holders for currently active chunks			
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by chunk index. Being TreeMaps, firstKey is always the oldest index,
	 * which the trim and playlist code rely on. Guarded by chunkLock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();			// list of saved chunks
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();			// list of saved chunks
	/**
	 * Incremented before each chunk starts, so the first chunk after construction is numbered 1.
	 * resetStream does not reset it, so indices keep rising across resets.
	 */
	private int chunkSequence = 0; // index number for the next chunk
	/**
	 * These counters only limit how many chunk-summary lines are logged; resetStream sets the
	 * first two back to zero.
	 */
	private int videoChunkCounter = 0;
	private int audioChunkCounter = 0;
	private int endedChunkCounter = 0;

	// Holder for current playlist information
	String playlistStr = JSON.regionMatches("", 270 / 40), codecsStr = null, resolutionStr = null;
	/**
	 * The playlist and codec strings are replaced as a whole under playlistLock by the build
	 * methods and read through the getters. The playlist strings start from preset values that the
	 * empty-playlist checks compare against.
	 */
	String playlistAudioStr = JSON.regionMatches("", 23 * 37), codecsAudioStr = null;
	/**
	 * Guards only the published playlist strings; the chunk maps they are built from are guarded
	 * by chunkLock.
	 */
	private Object playlistLock = new Object();

	// Holders for video and audio frame packetizers
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	/**
	 * Feeds only the audio-only rendition. Audio for the main stream is converted by
	 * videoPacketizer.
	 */
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced by a fresh instance in internalResetStream, which drops any packets it was
	 * buffering.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	// List of in-band repeater data for reconnects
	private long repeaterSequence = 0;
	/**
	 * Ordered by sequence number, appended under chunkLock, and trimmed only from the front.
	 * Consecutive entries therefore carry consecutive sequence numbers, which getRepeaterItems
	 * depends on.
	 */
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();

	// current chunk and media codec information
	private int streamMode = -1;
	/**
	 * Set only when audioOnlyRendition is on; it is the container mode of the audio chunk stream.
	 */
	private int audioStreamMode = -1;
	/**
	 * Both stay -1 until the first chunk starts. sortTS interleaves audio and video by timecode
	 * only once both are known.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * The chunks currently being filled. They are null between a chunk's end and the next start,
	 * and blocks arriving then are dropped by addToChunkTS and addToChunkAudioTS.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previous finished chunk, compared at chunk end to flag a codec change in
	 * the playlist.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastVideoChunkAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;

	/**
	 * Guards encInfo and both encryptors; taken again inside itself by updateEncRepeaterBytes,
	 * which Java's reentrant monitors allow.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;

	// last packet output to ensure the packets are output in timecode order (used when encrypting with a chunk encryptor)
	private CupertinoTSHolder pendingVideoTSHolder = null;
	/**
	 * One block held back per stream. It is only encrypted and appended when the next block or the
	 * end-of-chunk flush arrives.
	 */
	private CupertinoTSHolder pendingAudioTSHolder = null;
	/**
	 * Audio and video blocks waiting in sortTS to be merged in timecode order.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();

	/**
	 * Rolling bitrate over the most recent finished chunks, fed by endChunkTS and endChunkAudioTS.
	 */
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();

	/**
	 * The header frames are written just after each chunk's stream header, and the footer frames
	 * just before the chunk ends. The getters below hand out these same objects for callers to
	 * fill.
	 */
	private ID3Frames videoHeaderID3Frames = new ID3Frames();
	private ID3Frames videoFooterID3Frames = new ID3Frames();
	private ID3Frames audioHeaderID3Frames = new ID3Frames();
	private ID3Frames audioFooterID3Frames = new ID3Frames();

	/**
	 * Defaults to this object. The packet handler only receives it in configurePacketHandler, so
	 * setChunkWriter takes effect at the next handler reconfiguration.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional; without it, data packets produce no output at all.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Target durations stay -1 until the first non-empty playlist build. They then only grow,
	 * unless they exceed five times chunkDurationTarget, in which case they drop back to it.
	 */
	private long videoTargetDuration = -1;
	private long audioTargetDuration = -1;

	private IHTTPStreamerApplicationContext httpStreamerContext = null;

	/**
	 * Replaced in init by a preset string plus eight random characters when the live prefix option
	 * is on; the playlist builders use it when forming chunk URLs.
	 */
	private String chunkNamePrefix = JSON.regionMatches("", -15 - -4);

	/**
	 * Resolves the chunk duration target without needing a packetizer instance. It starts from the
	 * built-in default and then reads four keys in turn, each read defaulting to the value so far,
	 * so the last key present wins. For example, if only the packetizer definition sets its first
	 * key to 6000, the result is 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties packetizerProperties = null;
		// If no packetizer of this name is defined on the virtual host, both packetizer-level
		// reads are skipped and only application properties can change the value.
		LiveStreamPacketizerItem packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		if (packetizerDef != null)
			packetizerProperties = packetizerDef.getProperties();

		int defaultVal = CHUNKDURATIONTARGET;
		if (packetizerProperties != null)
			defaultVal = packetizerProperties.getPropertyInt(JSON.regionMatches("", 25 + 92), defaultVal);

		int val = appProperties.getPropertyInt(JSON.regionMatches("", 123 - 83), defaultVal);

		if (packetizerProperties != null)
			val = packetizerProperties.getPropertyInt(Base64.toString(122 + 10, ""), val);

		val = appProperties.getPropertyInt(JSON.regionMatches("", 96 - 2), val);

		return val;
	}

	/**
	 * Reads configuration, configures the packet handler and packetizers, logs the settings, and
	 * sets up encryption. Each setting is read under one or more keys in turn, each read
	 * defaulting to the value so far, so the last key found wins. Application or HTTP streamer
	 * properties read later therefore override packetizer properties.
	 */
	@Override
	public void init(String packetizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(packetizerName, streamName, appInstance, item);

		// Created if absent. The playlist builders later cast it to
		// HTTPStreamerApplicationContextCupertinoStreamer to read version and duration settings.
		this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.regionMatches("", 56 - -21), true);

		WMSProperties packetizerProperties = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

		this.titleStr = packetizerProperties.getPropertyStr(Base64.toString(5 * 25, ""), this.titleStr);

		this.includeChunkNames = packetizerProperties.getPropertyBoolean(Base64.toString(563 / 89, ""), this.includeChunkNames);
		this.includeChunkNames = packetizerProperties.getPropertyBoolean(Base64.toString(1 - 13, ""), this.includeChunkNames);
		this.includeChunkNames = appProperties.getPropertyBoolean(Base64.toString(3 - 56, ""), this.includeChunkNames);
		this.includeChunkNames = appProperties.getPropertyBoolean(JSON.regionMatches("", 15 - 62), this.includeChunkNames);

		this.maxChunkCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 19 - -36), this.maxChunkCount);
		this.maxChunkCount = packetizerProperties.getPropertyInt(Base64.toString(63 * 53, ""), this.maxChunkCount);

		this.maxChunkLogCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 11 + 63), this.maxChunkLogCount);
		this.maxChunkLogCount = packetizerProperties.getPropertyInt(Base64.toString(32 - -49, ""), this.maxChunkLogCount);

		this.playlistChunkCount = packetizerProperties.getPropertyInt(Base64.toString(41 * 49, ""), this.playlistChunkCount);
		this.playlistChunkCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", -3 - -55), this.playlistChunkCount);
		this.minPlaylistChunks = packetizerProperties.getPropertyInt(Base64.toString(122 + 123, ""), this.minPlaylistChunks);

		this.repeaterChunkCount = packetizerProperties.getPropertyInt(Base64.toString(1590 / 231, ""), this.repeaterChunkCount);
		this.repeaterChunkCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 95 - 75), this.repeaterChunkCount);

		this.chunkDurationTarget = packetizerProperties.getPropertyInt(Base64.toString(-56 - -33, ""), this.chunkDurationTarget);
		this.chunkDurationTarget = packetizerProperties.getPropertyInt(Base64.toString(59 * 63, ""), this.chunkDurationTarget);

		this.chunkDurationTolerance = packetizerProperties.getPropertyInt(JSON.regionMatches("", 41 * 27), this.chunkDurationTolerance);
		this.chunkDurationTolerance = packetizerProperties.getPropertyInt(JSON.regionMatches("", 17 * 37), this.chunkDurationTolerance);

		this.waitForCodecTime = packetizerProperties.getPropertyInt(Base64.toString(13 * 47, ""), this.waitForCodecTime);
		this.waitForCodecTime = packetizerProperties.getPropertyInt(JSON.regionMatches("", -30 - 48), this.waitForCodecTime);

		this.maxSaveHolderSize = packetizerProperties.getPropertyInt(Base64.toString(38 + 87, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = packetizerProperties.getPropertyInt(JSON.regionMatches("", 92 + 95), this.maxSaveHolderSize);

		this.maxChunkKeyCount = packetizerProperties.getPropertyInt(Base64.toString(3 * 17, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 35 * 11), this.maxChunkKeyCount);

		this.chunkBreakOnPTS = packetizerProperties.getPropertyBoolean(Base64.toString(62 - 10, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 29 + 25), this.chunkBreakOnPTS);

		this.assumeStreamHasVideo = packetizerProperties.getPropertyBoolean(Base64.toString(451 / 95, ""), this.assumeStreamHasVideo);
		this.packetizeAllStreamsAsTS = packetizerProperties.getPropertyBoolean(Base64.toString(48 - -38, ""), this.packetizeAllStreamsAsTS);

		this.packetSortTime = packetizerProperties.getPropertyInt(Base64.toString(9 + 58, ""), this.packetSortTime);
		this.packetSortTime = packetizerProperties.getPropertyInt(JSON.regionMatches("", 817 / 165), this.packetSortTime);

		this.forceH264BaselineProfile = packetizerProperties.getPropertyBoolean(Base64.toString(275 / 51, ""), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 40 + 34), this.forceH264BaselineProfile);
		// HTTP streamer properties are read last, so they override the packetizer setting for the
		// forced baseline profile.
		this.forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(JSON.regionMatches("", -36 - 45), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.toString(80 + 10, ""), this.forceH264BaselineProfile);

		this.audioOnlyRendition = packetizerProperties.getPropertyBoolean(Base64.toString(39 * 7, ""), this.audioOnlyRendition);
		this.audioOnlyRendition = httpStreamerProperties.getPropertyBoolean(Base64.toString(7 - -27, ""), this.audioOnlyRendition);

		this.forceAACProfile = packetizerProperties.getPropertyInt(JSON.regionMatches("", 29 * 23), this.forceAACProfile);
		this.forceAACProfile = packetizerProperties.getPropertyInt(JSON.regionMatches("", 1115 / 188), this.forceAACProfile);

		this.debugAACTimecodes = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 265 / 83), this.debugAACTimecodes);
		this.debugAACTimecodes = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 26 + 24), this.debugAACTimecodes);

		this.debugMP3Timecodes = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 34 - 29), this.debugMP3Timecodes);
		this.debugMP3Timecodes = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 7 * 3), this.debugMP3Timecodes);

		this.logChunkOverhead = packetizerProperties.getPropertyBoolean(Base64.toString(508 / 92, ""), this.logChunkOverhead);
		this.allowCache = packetizerProperties.getPropertyBoolean(Base64.toString(30 - -61, ""), this.allowCache);
		this.allowCache = packetizerProperties.getPropertyBoolean(Base64.toString(1085 / 248, ""), this.allowCache);

		this.audioGroupCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 5 * 3), this.audioGroupCount);
		this.audioGroupCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 43 * 23), this.audioGroupCount);

		// For the encryption settings, the application property is read after the packetizer
		// property and wins when present.
		this.encryptionKeyPrefix = packetizerProperties.getPropertyStr(Base64.toString(45 * 19, ""), this.encryptionKeyPrefix);
		this.encryptionKeyPrefix = appProperties.getPropertyStr(JSON.regionMatches("", 392 / 67), this.encryptionKeyPrefix);
		this.liveEncryptionEnabled = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 559 / 130), this.liveEncryptionEnabled);
		this.liveEncryptionEnabled = appProperties.getPropertyBoolean(Base64.toString(-40 - 23, ""), this.liveEncryptionEnabled);
		this.encRepeaterKey = packetizerProperties.getPropertyStr(JSON.regionMatches("", 22 - -9), this.encRepeaterKey);
		this.encRepeaterKey = appProperties.getPropertyStr(Base64.toString(37 * 43, ""), this.encRepeaterKey);

		this.enableDataEvents = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 39 * 37), this.enableDataEvents);
		this.enableDataEvents = appProperties.getPropertyBoolean(JSON.regionMatches("", 36 - -26), this.enableDataEvents);

		this.onChunkStartResetCounter = packetizerProperties.getPropertyBoolean(Base64.toString(-35 - -53, ""), this.onChunkStartResetCounter);
		this.onChunkStartResetCounter = appProperties.getPropertyBoolean(Base64.toString(889 / 209, ""), this.onChunkStartResetCounter);

		this.useChunkIndexFromTimecode = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 470 / 98), this.useChunkIndexFromTimecode);
		this.useChunkIndexFromTimecode = appProperties.getPropertyBoolean(JSON.regionMatches("", 102 + 50), this.useChunkIndexFromTimecode);

		// The option is read under four keys, alternating between packetizer and application
		// properties; any key found last decides.
		boolean liveChunkNamePrefixSet = false;
		liveChunkNamePrefixSet = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 76 + 79), liveChunkNamePrefixSet);
		liveChunkNamePrefixSet = appProperties.getPropertyBoolean(Base64.toString(40 + 5, ""), liveChunkNamePrefixSet);
		liveChunkNamePrefixSet = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 657 / 98), liveChunkNamePrefixSet);
		liveChunkNamePrefixSet = appProperties.getPropertyBoolean(Base64.toString(25 * 49, ""), liveChunkNamePrefixSet);
		if (liveChunkNamePrefixSet)
			this.chunkNamePrefix = JSON.regionMatches("", 919 / 189) + HTTPStreamerUtils.getRandomString(8);

		// Must run after all settings are read, because it copies the current field values into
		// the handler.
		configurePacketHandler();

		// Both packetizers receive the same flags; the audio one only produces output when
		// audioOnlyRendition is on.
		this.videoPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.videoPacketizer.setForceAACProfile(this.forceAACProfile);
		this.videoPacketizer.setEnableDataEvents(this.enableDataEvents);

		this.audioPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.audioPacketizer.setForceAACProfile(this.forceAACProfile);
		this.audioPacketizer.setEnableDataEvents(this.enableDataEvents);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -14 - -56) + contextStr + JSON.regionMatches("", 59 * 37) + this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(1308 / 189, "") + contextStr + JSON.regionMatches("", 60 - 9) + this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(33 * 29, "") + contextStr + Base64.toString(61 - 29, "") + this.audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 59 - -41) + contextStr + JSON.regionMatches("", 117 - 82) + this.playlistChunkCount);
		if (this.forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(161 / 37, "") + contextStr + JSON.regionMatches("", 717 / 133));
		if (this.forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(39 * 41, "") + contextStr + Base64.toString(320 / 72, "") + AACUtils.profileObjectTypeToString(this.forceAACProfile));
		if (liveChunkNamePrefixSet)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -4 - -52) + contextStr + Base64.toString(56 - -17, "") + this.chunkNamePrefix);

		// Encryption comes from exactly one of three sources. The first is a module hook called
		// per chunk when live encryption is on; the second is a virtual-host key combined with the
		// configured URL prefix; the third is the per-application lookup in
		// LiveStreamPacketizerCupertinoUtils.
		if (this.liveEncryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The hook fills newEncInfo before any chunk exists, which is why the chunk index
			// argument is -1. refreshEncryptionKey calls it again for each chunk.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, packetizerName, newEncInfo, -1, 1);

			synchronized(this.encLock)
			{
				// An invalid result is discarded, leaving encInfo null until a later refresh
				// supplies a valid one.
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					encInfo = newEncInfo;
				}
			}
		}
		else if (this.encryptionKeyPrefix != null)
		{
			// No key from the virtual host means no encryption is set up on this path.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, packetizerName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, packetizerName, encKey);

				String encKeyPrefix = this.encryptionKeyPrefix;
				if (!encKeyPrefix.endsWith(""))
					encKeyPrefix += "";
				// The key URL is built by plain concatenation; the packetizer name is URL-encoded
				// while the application and instance names are not.
				String encKeyUrl = encKeyPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(packetizerName) + JSON.regionMatches("", -52 - -45);

				synchronized(this.encLock)
				{
					// The key is kept both as bytes and as a hex string, and marked internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, packetizerName);

			if (cei != null)
			{
				synchronized(this.encLock)
				{
					encInfo = cei;
				}
			}
		}

		// Takes a snapshot under the lock so the null check and the repeater-byte update below
		// work from one consistent value.
		CupertinoEncInfo encInfoCopy = null;
		synchronized(this.encLock)
		{
			encInfoCopy = this.encInfo;
		}

		if (encInfoCopy != null)
		{
			// Derives the repeater bytes from the new key, if a repeater key is configured.
			updateEncRepeaterBytes();

			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 362 / 85) + contextStr + JSON.regionMatches("", 21 + 81) + this.encInfo.getEncKey().substring(28) + Base64.toString(59 * 51, "") + this.encInfo.getEncUrl());
			else if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(33 * 15, "") + contextStr + JSON.regionMatches("", 29 + 21) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
		}
	}

	/**
	 * Stores a repeater form of the current key on encInfo. Callers invoke it only after encInfo
	 * has been set, since encInfo is dereferenced whenever a repeater key is configured.
	 */
	private final void updateEncRepeaterBytes()
	{
		synchronized(this.encLock)
		{
			byte[] repeaterKeyBytes = null;

			if (this.encRepeaterKey != null)
				repeaterKeyBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), encRepeaterKey);

			// If the conversion yields null, the bytes already on encInfo are left unchanged.
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
		}
	}

	/**
	 * Called at every chunk end and on stream reset, so each chunk starts with encryptors freshly
	 * built by initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Builds encryptors for the chunk just started. A sample encryptor is handed to the
	 * packetizer, which encrypts each sample as it is written. A chunk encryptor is kept only in
	 * the field for encryptTS to apply to whole blocks. With no valid encInfo, nothing is created
	 * and the fields stay as they were.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized (encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();

				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				// The chunk index is narrowed to int for the encryptor.
				videoEncryptor.init(encInfo, (int) chunkIndex, streamMode);

				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);

				// The audio-only chunk stream gets its own encryptor, initialised with its own
				// stream mode.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int) chunkIndex, audioStreamMode);

					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}

	/**
	 * Lets the module hook swap the key for each chunk. The hook works on a clone outside the
	 * lock, so it never holds encLock. The result replaces encInfo only if it is valid and differs
	 * from the current value, and only then are the repeater bytes recomputed.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		// let the module functions update the key for this chunk
		if (liveEncryptionEnabled)
		{
			CupertinoEncInfo curEncInfo = null;
			synchronized(encLock)
			{
				// With no key yet, the hook receives an empty info object to fill.
				if (encInfo == null)
					curEncInfo = new CupertinoEncInfo();
				else
					curEncInfo = encInfo.clone();
			}

			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, curEncInfo, chunkIndex, 3);

			synchronized(encLock)
			{
				if (curEncInfo.isValid())
				{
					curEncInfo.setEncMethodIfNotSet();
					if (!curEncInfo.equals(encInfo))
					{
						encInfo = curEncInfo;
						updateEncRepeaterBytes();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings into whatever handler instance is current; it runs from init and
	 * again after internalResetStream replaces the handler.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setDebugMP3Timecodes(this.debugMP3Timecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
		this.packetHandler.setEnableDataEvents(this.enableDataEvents);
		this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
	}

	/**
	 * Returns the shared object itself, so later per-chunk key refreshes are not reflected in a
	 * value a caller already holds.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the packet handler along with any packets it had buffered, replaces it with a
	 * newly configured one, then clears chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(981 / 145, "") + stream.getContextStr() + "");

		this.packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Clears the open chunks, pending blocks, codec history and encryptors, empties both chunk
	 * maps, and republishes an empty video playlist. The audio playlist string is left as it was.
	 * chunkSequence and repeaterSequence are kept, so numbering continues after the reset.
	 */
	public void resetStream()
	{
		this.videoChunk = null;
		this.audioChunk = null;

		this.pendingVideoTSHolder = null;
		this.pendingAudioTSHolder = null;
		pendingAudioHolders.clear();
		pendingVideoHolders.clear();

		lastVideoCodecInfo = null;
		lastVideoChunkAudioCodecInfo = null;
		lastAudioChunkCodecInfo = null;

		videoChunkCounter = 0;
		audioChunkCounter = 0;

		closeEncryptors();

		synchronized (chunkLock)
		{
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;

			// With an empty map, buildVideoPlaylist publishes only its starting string, which
			// isEmptyPlaylist recognises as empty.
			videoChunks.clear();
			audioChunks.clear();

			// create empty playlist
			buildVideoPlaylist();
		}

		synchronized (chunkLock)
		{
			// Appends a reset marker to the repeater list unless the last entry is already one, so
			// back-to-back resets produce a single marker.
			boolean addReset = true;
			int repeaterCount = repeaterList.size();
			if (repeaterCount > 0)
			{
				CupertinoRepeaterHolder lastRH = repeaterList.get(repeaterCount - 1);
				// a reset item is already the last entry
				if (lastRH.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					addReset = false;
			}

			if (addReset)
			{
				// A holder built from a sequence number alone is a reset entry, as the type check
				// above relies on.
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterList.add(rh);
			}
		}
	}

	/**
	 * Records activity time, then passes the packet to the handler, which was given this object's
	 * chunk writer through setChunkWriter.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Maps a stream mode to a display name for chunk logs; any value outside the four modes gets a
	 * fixed fallback name.
	 */
	private final String getStreamModeString(int streamModeIn)
	{
		String streamMode = Base64.toString(111 + 9, "");
		switch (streamModeIn)
		{
			case STREAMMODE_TS:
				streamMode = Base64.toString(4 - -20, "");
				break;
			case STREAMMODE_MP3:
				streamMode = JSON.regionMatches("", 13 * 29);
				break;
			case STREAMMODE_AAC:
				streamMode = JSON.regionMatches("", 9 * 23);
				break;
			case STREAMMODE_AC3:
				streamMode = Base64.toString(59 * 13, "");
				break;
		}
		return streamMode;
	}

	/**
	 * Opens the next chunk for the main stream and, when enabled, the audio-only stream. Steps:
	 * pick stream modes, refresh the key, snapshot the encryption settings, create the chunk
	 * objects and repeater entries, build encryptors, then queue each stream's header block.
	 * Encryptors must exist before the headers are built, because the headers record whether
	 * samples are encrypted.
	 */
	public void startChunk(int streamModeIn, int curVideoCodecId, MediaCodecInfoVideo videoCodecInfo, int curAudioCodecId, MediaCodecInfoAudio audioCodecInfo, long chunkStartTimecode, long chunkStartTimecode90)
	{
		this.chunkSequence++;

		int streamModeTmp = streamModeIn;
		// video codec id written into the TS header
		int videoCodecIdTmp = curVideoCodecId;

		// Forcing TS for a stream that was not TS clears only the video codec id passed to the TS
		// header, so the header describes audio alone. The field videoCodecId keeps the real id.
		if (this.packetizeAllStreamsAsTS)
		{
			if (streamModeTmp != STREAMMODE_TS)
				videoCodecIdTmp = -1;
			streamModeTmp = STREAMMODE_TS;
		}

		this.streamMode = streamModeTmp;
		this.videoCodecId = curVideoCodecId;
		this.audioCodecId = curAudioCodecId;

		// The audio-only container is picked from the audio codec id, with AAC used for ids that
		// are not matched.
		if (this.audioOnlyRendition)
		{
			this.audioStreamMode = STREAMMODE_AAC;
			switch (curAudioCodecId)
			{
				case 1:
					this.audioStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					this.audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					this.audioStreamMode = STREAMMODE_AAC;
					break;
			}
			if (this.packetizeAllStreamsAsTS)
				this.audioStreamMode = STREAMMODE_TS;
		}

		// Runs before the snapshot below, so the new chunk records the refreshed key rather than
		// the previous chunk's key.
		this.refreshEncryptionKey(this.chunkSequence);

		String encUrlTmp = "";
		byte [] encRepeaterBytesTmp = null;
		int encMethodTmp = 0;
		byte [] encIVBytesTmp = null;
		String encKeyFormatTmp = null;
		String encKeyFormatVersionTmp = null;
		String encPlayReadyHeaderTmp = null;

		// Copied under the lock so the chunk, the audio chunk and their repeater entries all get
		// the same encryption values even if a refresh runs concurrently.
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				encUrlTmp = encInfo.getEncUrl();
				encRepeaterBytesTmp = encInfo.getEncRepeaterBytes();
				encMethodTmp = encInfo.getEncMethod();
				encIVBytesTmp = encInfo.getEncIVBytes();
				encKeyFormatTmp = encInfo.getEncKeyFormat();
				encKeyFormatVersionTmp = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeaderTmp = encInfo.getEncPlayReadyHeader();
			}
		}

		// Passes callEnc false because encInfo is already current here. Both chunks share the same
		// chunkSequence index.
		this.startChunkTS(this.chunkSequence, false, streamModeTmp, curVideoCodecId, curAudioCodecId, chunkStartTimecode, encMethodTmp, encUrlTmp, encRepeaterBytesTmp, encIVBytesTmp,
				encKeyFormatTmp, encKeyFormatVersionTmp, encPlayReadyHeaderTmp);

		if (this.audioOnlyRendition)
		{
			int streamModeSavedVideo = STREAMMODE_AAC;
			switch (this.audioCodecId)
			{
				case 1:
					streamModeSavedVideo = STREAMMODE_AC3;
					break;
				case 2:
					streamModeSavedVideo = STREAMMODE_MP3;
					break;
				case 10:
					streamModeSavedVideo = STREAMMODE_AAC;
					break;
			}
			if (this.packetizeAllStreamsAsTS)
				streamModeSavedVideo = STREAMMODE_TS;
			this.startChunkAudioTS(this.chunkSequence, false, streamModeSavedVideo, curVideoCodecId, curAudioCodecId, chunkStartTimecode, encMethodTmp, encUrlTmp, encRepeaterBytesTmp, encIVBytesTmp,
					encKeyFormatTmp, encKeyFormatVersionTmp, encPlayReadyHeaderTmp);
		}

		// Builds this chunk's encryptors only after both chunk objects exist and the old
		// encryptors were closed at the previous chunk end.
		this.initEncryptors(this.chunkSequence);

		// Tells the header builders whether each sample will carry its own encryption.
		boolean isSampleEncryptor = (videoEncryptor != null && videoEncryptor.isSampleEncryptor() ? true : false);
		// A mode outside the four constants gets no header block.
		if (streamModeTmp == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();

			byte[] headerBlock = videoPacketizer.getTSHeader(videoCodecIdTmp, videoCodecInfo, this.audioCodecId, audioCodecInfo, isSampleEncryptor);
			// Header blocks are typed 18 with codec -1, so sortTS sends them straight to encryptTS
			// instead of queuing them with audio or video. The second timecode is the first
			// multiplied by 90: a 2000 ms start gives 180000.
			CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
			sortTS(firstTsh, false);
		}
		else if (streamModeTmp == STREAMMODE_AAC || (streamModeTmp == STREAMMODE_MP3 || streamModeTmp == STREAMMODE_AC3))
		{
			byte[] headerBlock = CupertinoTSPacketizer.getAudioID3TagHeader(chunkStartTimecode90, curAudioCodecId, audioCodecInfo, isSampleEncryptor);
			CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
			sortTS(firstTsh, false);
		}

		// ID3 header frames, if any are set, follow the stream header so they sit near the chunk
		// start.
		if (enableDataEvents)
		{
			if (!videoHeaderID3Frames.isEmpty())
			{
				byte[] headerBlock = videoHeaderID3Frames.serialize(true, true, 0);
				CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
				sortTS(firstTsh, false);
			}
		}

		// The audio-only chunk gets its own TS header or audio ID3 tag header, routed through
		// sortAudioTS.
		if (audioOnlyRendition)
		{
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();

				byte[] headerBlock = audioPacketizer.getTSHeader(-1, null, curAudioCodecId, audioCodecInfo, isSampleEncryptor);
				CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
				sortAudioTS(firstTsh, false);
			}
			else
			{
				byte[] headerBlock = CupertinoTSPacketizer.getAudioID3TagHeader(chunkStartTimecode * 90, curAudioCodecId, audioCodecInfo, isSampleEncryptor);
				CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
				sortAudioTS(firstTsh, false);
			}

			if (enableDataEvents)
			{
				if (!audioHeaderID3Frames.isEmpty())
				{
					byte[] headerBlock = audioHeaderID3Frames.serialize(true, true, 0);
					CupertinoTSHolder firstTsh = new CupertinoTSHolder(18, -1, headerBlock, 0, headerBlock.length, chunkStartTimecode, chunkStartTimecode * 90);
					sortAudioTS(firstTsh, false);
				}
			}
		}
	}

	/**
	 * Closes the current chunks in a required order. Footer frames are queued first; both sort
	 * paths are then flushed so every held block lands in the chunks that are still open. Only
	 * then are the chunks stored, and the encryptors are closed last, after the final block has
	 * been encrypted.
	 */
	public void endChunk(long chunkEndTimecode)
	{
		if (enableDataEvents)
		{
			if (!videoFooterID3Frames.isEmpty())
			{
				byte[] footerBlock = videoFooterID3Frames.serialize(true, true, 0);
				CupertinoTSHolder lastTsh = new CupertinoTSHolder(18, -1, footerBlock, 0, footerBlock.length, chunkEndTimecode, chunkEndTimecode * 90);
				sortTS(lastTsh, false);
			}

			if (audioOnlyRendition)
			{
				if (!audioFooterID3Frames.isEmpty())
				{
					byte[] footerBlock = audioFooterID3Frames.serialize(true, true, 0);
					CupertinoTSHolder lastTsh = new CupertinoTSHolder(18, -1, footerBlock, 0, footerBlock.length, chunkEndTimecode, chunkEndTimecode * 90);
					sortAudioTS(lastTsh, false);
				}
			}
		}

		// The audio flush runs even without an audio-only rendition. addToChunkAudioTS then drops
		// the block because no audio chunk is open.
		sortTS(null, true);
		sortAudioTS(null, true);

		endChunkTS(chunkEndTimecode);
		if (audioOnlyRendition)
			endChunkAudioTS(chunkEndTimecode);

		closeEncryptors();
	}

	/**
	 * The audio-only stream is not interleaved; blocks pass straight to the one-block delay in
	 * encryptAudioTS. A flush then releases the held block as the final one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsh, boolean flush)
	{
		if (tsh != null)
			encryptAudioTS(tsh);

		if (flush)
			encryptAudioTS(null);
	}

	/**
	 * Merges audio and video blocks so they are written in timecode order, which a chunk encryptor
	 * needs because it encrypts the stream as written. Blocks of any other type skip the queues
	 * and go out at once.
	 */
	public void sortTS(CupertinoTSHolder tsh, boolean flush)
	{
		// for chunk-based encryption add packets in timecode order
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			if (tsh != null)
			{
				switch (tsh.getType())
				{
					case 8: // audio
						// Audio blocks are typed 8 and video blocks 9, matching the types set in
						// addToChunk.
						pendingAudioHolders.add(tsh);
						break;
					case 9: // video
						pendingVideoHolders.add(tsh);
						break;
					default:
						encryptTS(tsh);
						break;
				}
			}

			// Without a flush, blocks are released only while both queues are non-empty, because a
			// later block from the empty side might still carry a lower timecode. A flush drains
			// everything.
			boolean outputPending = false;
			if (flush)
				outputPending = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
			else
				outputPending = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);

			while (outputPending)
			{
				// return sample with lowest timecode
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;

				if (pendingAudioHolders.size() > 0)
					audioTimecode = pendingAudioHolders.get(0).getTimecode();
				if (pendingVideoHolders.size() > 0)
					videoTimecode = pendingVideoHolders.get(0).getTimecode();

				// Ties go to audio. For example, audio [100, 123] and video [110] release audio
				// 100, then video 110, then stop with audio 123 waiting because the video queue is
				// empty.
				if (videoTimecode < audioTimecode)
					encryptTS(pendingVideoHolders.remove(0));
				else
					encryptTS(pendingAudioHolders.remove(0));

				if (flush)
					outputPending = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
				else
					outputPending = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);
			}
		}
		else if (tsh != null)
			encryptTS(tsh);

		// A null block tells encryptTS that no more blocks are coming, so the held block is
		// encrypted as the last of the chunk.
		if (flush)
			encryptTS(null);
	}

	/**
	 * Holds each block back by one call. When the next block arrives, the held one is encrypted
	 * and appended, with the final flag set only when the new block is null, which is the flush.
	 * Blocks sample-encrypted by the packetizer pass through unchanged here. The new block, or
	 * null, then becomes the held one.
	 */
	public void encryptTS(CupertinoTSHolder tsh)
	{
		// for chunk-based encryption add packets in timecode order
		if (pendingVideoTSHolder != null)
		{
			// sample encryption is done in the packetizer; only chunk-based encryption is applied here
			synchronized (encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingVideoTSHolder.getBlock();
					int offset = pendingVideoTSHolder.getOffset();
					int len = pendingVideoTSHolder.getLen();

					// A non-null result replaces the block with offset 0 and the encrypted length,
					// which may differ from the original. A null result keeps the plain block.
					byte[] encryptedBlock = videoEncryptor.encryptChunk(block, offset, len, tsh == null ? true : false);
					if (encryptedBlock != null)
					{
						pendingVideoTSHolder.setBlock(encryptedBlock);
						pendingVideoTSHolder.setOffset(0);
						pendingVideoTSHolder.setLen(encryptedBlock.length);
					}
				}
			}

			addToChunkTS(pendingVideoTSHolder);
			pendingVideoTSHolder = null;
		}
		pendingVideoTSHolder = tsh;
	}

	/**
	 * Same one-block delay as encryptTS, but for the audio-only chunk, using the audio encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsh)
	{
		// for chunk-based encryption add packets in timecode order
		if (pendingAudioTSHolder != null)
		{
			// sample encryption is done in the packetizer; only chunk-based encryption is applied here
			synchronized (encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingAudioTSHolder.getBlock();
					int offset = pendingAudioTSHolder.getOffset();
					int len = pendingAudioTSHolder.getLen();

					byte[] encryptedBlock = audioEncryptor.encryptChunk(block, offset, len, tsh == null ? true : false);
					if (encryptedBlock != null)
					{
						pendingAudioTSHolder.setBlock(encryptedBlock);
						pendingAudioTSHolder.setOffset(0);
						pendingAudioTSHolder.setLen(encryptedBlock.length);
					}
				}
			}

			addToChunkAudioTS(pendingAudioTSHolder);
			pendingAudioTSHolder = null;
		}
		pendingAudioTSHolder = tsh;
	}

	/**
	 * Turns one packet holder into a block for the main stream and, when enabled, a second block
	 * for the audio-only stream, then sends each to its sort path. Audio is converted according to
	 * each stream's mode; video goes only to the main stream; data packets are handled only when
	 * data events are on and a data handler is set. A conversion returning null produces no block.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		// convert packet holder to mpeg TS (video and audio) or MP3/AAC (audio only)
		CupertinoTSHolder tsh = null;
		CupertinoTSHolder audioTSH = null;
		if (packetHolder.getType() == 8)
		{
			byte[] block = null;

			// Any mode other than the three audio-only ones, including -1, falls through to TS
			// conversion.
			if (streamMode == STREAMMODE_MP3)
				block = videoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				block = videoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AC3)
				block = videoPacketizer.audioPacketsToAC3(packetHolder.getHolders());
			else
				block = videoPacketizer.audioPacketsToTS(packetHolder.getHolders());

			if (block != null)
			{
				tsh = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsh.setDataLen(packetHolder.getDataLen());
			}

			if (this.audioOnlyRendition)
			{
				byte[] audioOnlyBlock = null;

				if (audioStreamMode == STREAMMODE_MP3)
					audioOnlyBlock = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					audioOnlyBlock = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					audioOnlyBlock = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					audioOnlyBlock = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());

				if (audioOnlyBlock != null)
				{
					audioTSH = new CupertinoTSHolder(8, packetHolder.getCodec(), audioOnlyBlock, 0, audioOnlyBlock.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSH.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec configuration packets only update the packetizer's state and produce no block
			// of their own.
			if (packetHolder.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] block = videoPacketizer.videoPacketToTS(packetHolder);
				if (block != null)
				{
					tsh = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsh.setDataLen(packetHolder.getDataLen());
					tsh.setKey(packetHolder.isKey());
				}
			}
		}
		else if ((packetHolder.getType() == 18 || packetHolder.getType() == 15) && enableDataEvents)
		{
			ID3Frames frames = null;

			// Read once into a local, so the null check and the callback use the same handler even
			// if setDataHandler runs in between.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frames);
				// A handler that adds no frames results in no data block for either stream.
				if (frames.getSize() <= 0)
					frames = null;
			}

			if (frames != null)
			{
				byte[] block = null;

				if (streamMode == STREAMMODE_MP3)
					block = videoPacketizer.dataPacketsToMP3(frames);
				else if (streamMode == STREAMMODE_AAC)
					block = videoPacketizer.dataPacketsToAAC(frames);
				else if (streamMode == STREAMMODE_AC3)
					block = videoPacketizer.dataPacketsToAC3(frames);
				else
					block = videoPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());

				if (block != null)
				{
					tsh = new CupertinoTSHolder(18, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsh.setDataLen(packetHolder.getDataLen());
				}

				if (this.audioOnlyRendition)
				{
					byte[] audioOnlyBlock = null;

					if (audioStreamMode == STREAMMODE_MP3)
						audioOnlyBlock = audioPacketizer.dataPacketsToMP3(frames);
					else if (audioStreamMode == STREAMMODE_AAC)
						audioOnlyBlock = audioPacketizer.dataPacketsToAAC(frames);
					else if (audioStreamMode == STREAMMODE_AC3)
						audioOnlyBlock = audioPacketizer.dataPacketsToAC3(frames);
					else
						audioOnlyBlock = audioPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());

					if (audioOnlyBlock != null)
					{
						audioTSH = new CupertinoTSHolder(18, packetHolder.getCodec(), audioOnlyBlock, 0, audioOnlyBlock.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioTSH.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}

		if (tsh != null)
			sortTS(tsh, false);

		if (audioTSH != null)
			sortAudioTS(audioTSH, false);
	}

	/**
	 * Applies the audio codec info to whichever chunks are open, so it is compared at their end,
	 * and records it in the repeater list. The sequence number is taken outside chunkLock, while
	 * the entry is added inside it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodec)
	{
		touch(System.currentTimeMillis());

		if (this.audioChunk != null)
			this.audioChunk.setCodecInfoAudio(audioCodec);

		if (this.videoChunk != null)
			this.videoChunk.setCodecInfoAudio(audioCodec);

		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence);
		rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		rh.setCodecInfoAudio(audioCodec);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			this.repeaterList.add(rh);
		}
	}

	/**
	 * Same as setCodecInfoAudio, for video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodec)
	{
		touch(System.currentTimeMillis());

		if (this.audioChunk != null)
			this.audioChunk.setCodecInfoVideo(videoCodec);

		if (this.videoChunk != null)
			this.videoChunk.setCodecInfoVideo(videoCodec);

		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence);
		rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		rh.setCodecInfoVideo(videoCodec);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			this.repeaterList.add(rh);
		}
	}

	/**
	 * Opens a new audio-only chunk and records a start entry for it in the repeater list. With
	 * callEnc true and a repeater key configured, the given repeater bytes are first turned back
	 * into the encryption key and written into encInfo; startChunk always passes false.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean callEnc, int streamTypeIn, int videoCodecIn, int audioCodecIn, long chunkStartTimecode, int encMethod, String encUrl,
			byte[] encRepeaterKey, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (callEnc)
		{
			synchronized (encLock)
			{
				if (encRepeaterKey != null && this.encRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, this.encRepeaterKey);
					// If the conversion fails and returns null, encInfo is left unchanged.
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
			}
		}

		this.audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.audioChunk.setStartTimecode(chunkStartTimecode);
		this.audioChunk.setCacheable(this.allowCache);
		this.audioChunk.setEncMethod(encMethod);
		this.audioChunk.setEncIVBytes(encIV);
		this.audioChunk.setEncKeyFormat(encKeyFormat);
		this.audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.audioChunk.setEncUrl(encUrl);
		this.audioChunk.setEncRepeaterBytes(encRepeaterKey);
		this.audioChunk.setStreamMode(streamTypeIn);

		// The repeater entry stores every start parameter, so a reader can rebuild the same chunk
		// start from it.
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamTypeIn, videoCodecIn, audioCodecIn, chunkStartTimecode,
				encMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_STARTAUDIO);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			this.repeaterList.add(rh);
		}
	}

	/**
	 * Opens a new main-stream chunk and records its start in the repeater list, with the same
	 * optional key restore as startChunkAudioTS. Its repeater entry keeps the constructor's
	 * default type rather than the audio start type.
	 */
	public void startChunkTS(int chunkIndex, boolean callEnc, int streamTypeIn, int videoCodecIn, int audioCodecIn, long chunkStartTimecode, int encMethod, String encUrl, byte[] encRepeaterKey,
			byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (callEnc)
		{
			synchronized (encLock)
			{
				if (encRepeaterKey != null && this.encRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, this.encRepeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
			}
		}

		this.videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.videoChunk.setStartTimecode(chunkStartTimecode);
		this.videoChunk.setCacheable(this.allowCache);
		this.videoChunk.setEncMethod(encMethod);
		this.videoChunk.setEncIVBytes(encIV);
		this.videoChunk.setEncKeyFormat(encKeyFormat);
		this.videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.videoChunk.setEncUrl(encUrl);
		this.videoChunk.setEncRepeaterBytes(encRepeaterKey);
		this.videoChunk.setStreamMode(streamTypeIn);

		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamTypeIn, videoCodecIn, audioCodecIn, chunkStartTimecode,
				encMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			this.repeaterList.add(rh);
		}
	}

	/**
	 * Finishes the audio-only chunk in three stages, each in its own try block so a failure in one
	 * does not skip the next. The stages record the end in the repeater list, finalise the chunk's
	 * index, duration and codec flag, and store the chunk and rebuild the audio playlist. The open
	 * chunk is cleared at the end in every case.
	 */
	public void endChunkAudioTS(long chunkEndTimecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (this.audioChunk != null)
			{
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), chunkEndTimecode);
				rh.setRepeaterType(12);
				this.repeaterSequence++;

				synchronized (chunkLock)
				{
					this.repeaterList.add(rh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 106 - 7) + this.getContextStr() + Base64.toString(120 + 52, "") + e.toString());
		}

		long duration = 0;

		try
		{
			if (this.audioChunk != null)
			{
				if (this.useChunkIndexFromTimecode)
				{
					// Timecodes recorded on the audio chunk come from addToChunkTS, which feeds it
					// the main stream's blocks. A video timecode is preferred, then an audio one,
					// then 0.
					long curTimecode = this.audioChunk.getFirstVideoTimecode();
					if (curTimecode < 0)
						curTimecode = this.audioChunk.getFirstAudioTimecode();
					if (curTimecode < 0)
						curTimecode = 0;

					// convert timecode to chunk index
					int chunkIndex = (int) ((curTimecode / this.chunkDurationTarget) & 0x7FFFFFFF);
					// Example: a first timecode of 125000 ms with a 10000 ms target gives index
					// 12. The mask keeps the index non-negative after narrowing to int.
					this.audioChunk.setChunkIndex(chunkIndex);

					// reset the audio chunk list if timecode jumps
					if (this.lastAudioChunkIndex >= 0 && (chunkIndex > this.lastAudioChunkIndex + 5 || chunkIndex < this.lastAudioChunkIndex))
					{
						// A jump of more than 5 above the last index, or any step backwards,
						// empties the map so old and new numbering never mix. From 12, a next
						// index of 19 clears the map, while 13 does not.
						synchronized (this.chunkLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
									Base64.toString(496 / 88, "") + this.getContextStr() + JSON.regionMatches("", 61 * 41) + this.lastAudioChunkIndex + Base64.toString(-13 - -25, "")
											+ chunkIndex);
							this.lastAudioChunkIndex = -1;
							this.audioChunks.clear();
						}
					}
					this.lastAudioChunkIndex = chunkIndex;
				}

				// calculate the actual chunk duration from start and end timecode
				duration = chunkEndTimecode - this.audioChunk.getStartTimecode();

				// A codec change is flagged only when both the previous and the current chunk
				// carry codec info and they differ. Missing info on either side counts as no
				// change.
				boolean isNewCodecInfo = false;
				if (lastAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						isNewCodecInfo = true;
				}
				lastAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();
				audioChunk.setNewCodecInfo(isNewCodecInfo);

				audioChunk.setDuration(duration);

				// logging 
				if (this.maxChunkLogCount >= 0 && (this.maxChunkLogCount == 0 || this.audioChunkCounter <= this.maxChunkLogCount))
				{
					String streamModeStr = getStreamModeString(streamMode);
					if (streamMode == STREAMMODE_TS)
						streamModeStr += "" + (audioCodecId == -1 ? JSON.regionMatches("", 25 - 59) : FLVUtils.audioCodecToString(audioCodecId)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							JSON.regionMatches("", 26 + 83) + this.getContextStr() + Base64.toString(13 * 47, "") + JSON.regionMatches("", 59 * 43) + audioChunk.getChunkIndex() + JSON.regionMatches("", 37 * 25) + streamModeStr + JSON.regionMatches("", -2 - -50) + audioChunk.getAudioCount() + JSON.regionMatches("", 96 - 59) + duration);
				}

				audioChunkCounter++;

				if (logChunkOverhead)
				{
					long chunkPayload = 0;
					long chunkTotal = audioChunk.getDataSize();

					List<LiveStreamingCupertinoBlock> blocks = audioChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blocks)
						chunkPayload += block.getLen();

					double percentage = 0.0;
					// Overhead percentage to two decimals: a payload of 1100 against a total of
					// 1000 gives (100 * 10000 / 1000) / 100.0 = 10.0.
					percentage = ((chunkPayload - chunkTotal) * 10000L / chunkTotal) / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							Base64.toString(567 / 161, "") + this.getContextStr() + Base64.toString(-87 + 125, "") + audioChunk.getChunkIndex() + JSON.regionMatches("", -25 - 40) + chunkPayload + ""
									+ chunkTotal + Base64.toString(54 + 4, "") + percentage + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 5 - -40) + this.getContextStr() + Base64.toString(44 - 41, "") + e.toString());
		}

		try
		{
			int curChunkSequence = this.chunkSequence;
			synchronized (this.chunkLock)
			{
				// add in latest audioChunk
				if (audioChunk != null)
				{
					this.audioBitrateCalculator.addChunk(audioChunk.getSize(), duration);
					this.audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					// A chunk already stored under the same index is replaced. Trimming uses this
					// chunk's index, or chunkSequence when there was no open chunk.
					curChunkSequence = audioChunk.getChunkIndex();
				}

				// remove old audioChunks
				trimAudioChunkMap(curChunkSequence);

				// update playlist after previous chunk saved
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(45 + 74, "") + this.getContextStr() + JSON.regionMatches("", 37 * 29) + e.toString());
		}

		audioChunk = null;
	}

	/**
	 * Finishes the main-stream chunk in the same three guarded stages as endChunkAudioTS. It also
	 * compares video codec info, and its trim step prunes the repeater list as well. Playlist
	 * rebuilding happens under chunkLock so the map cannot change while it is read.
	 */
	public void endChunkTS(long chunkEndTimecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (this.videoChunk != null)
			{
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), chunkEndTimecode);
				this.repeaterSequence++;

				synchronized (chunkLock)
				{
					this.repeaterList.add(rh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 59 + 7) + this.getContextStr() + JSON.regionMatches("", 751 / 139) + e.toString());
		}

		long duration = 0;

		try
		{
			if (this.videoChunk != null)
			{
				if (this.useChunkIndexFromTimecode)
				{
					long curTimecode = this.videoChunk.getFirstVideoTimecode();
					if (curTimecode < 0)
						curTimecode = this.videoChunk.getFirstAudioTimecode();
					if (curTimecode < 0)
						curTimecode = 0;

					// convert timecode to chunk index
					int chunkIndex = (int) ((curTimecode / this.chunkDurationTarget) & 0x7FFFFFFF);
					this.videoChunk.setChunkIndex(chunkIndex);

					// reset the video chunk list if timecode jumps
					if (this.lastVideoChunkIndex >= 0 && (chunkIndex > this.lastVideoChunkIndex + 5 || chunkIndex < this.lastVideoChunkIndex))
					{
						synchronized (this.chunkLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
									Base64.toString(43 - -62, "") + this.getContextStr() + JSON.regionMatches("", 117 - 92) + this.lastVideoChunkIndex + Base64.toString(39 * 17, "")
											+ chunkIndex);
							this.lastVideoChunkIndex = -1;
							this.videoChunks.clear();
						}
					}
					this.lastVideoChunkIndex = chunkIndex;
				}

				// calculate the actual chunk duration from start and end timecode
				duration = chunkEndTimecode - this.videoChunk.getStartTimecode();

				// Either an audio or a video codec difference from the previous chunk marks this
				// chunk as a codec change.
				boolean isNewCodecInfo = false;
				if (lastVideoChunkAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null)
				{
					if (!lastVideoChunkAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
						isNewCodecInfo = true;
				}
				if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						isNewCodecInfo = true;
				}
				lastVideoChunkAudioCodecInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				videoChunk.setNewCodecInfo(isNewCodecInfo);

				videoChunk.setDuration(duration);

				// logging 
				if (this.maxChunkLogCount >= 0 && (this.maxChunkLogCount == 0 || this.videoChunkCounter <= this.maxChunkLogCount))
				{
					String streamModeStr = getStreamModeString(streamMode);
					if (streamMode == STREAMMODE_TS)
						streamModeStr += "" + (videoCodecId == -1 ? Base64.toString(374 / 91, "") : FLVUtils.videoCodecToString(videoCodecId)) + "" + (audioCodecId == -1 ? Base64.toString(127 - 69, "") : FLVUtils.audioCodecToString(audioCodecId)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							JSON.regionMatches("", 61 * 53) + this.getContextStr() + Base64.toString(35 + 17, "") + Base64.toString(-55 - 51, "") + videoChunk.getChunkIndex() + Base64.toString(127 - 121, "") + streamModeStr + Base64.toString(7 - -49, "") + videoChunk.getAudioCount() + ""
									+ videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + Base64.toString(682 / 167, "") + duration);
				}

				this.videoChunkCounter++;

				if (this.logChunkOverhead)
				{
					long chunkPayload = 0;
					long chunkTotal = videoChunk.getDataSize();

					List<LiveStreamingCupertinoBlock> blocks = videoChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blocks)
						chunkPayload += block.getLen();

					double percentage = 0.0;
					percentage = ((chunkPayload - chunkTotal) * 10000L / chunkTotal) / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							JSON.regionMatches("", 43 * 61) + this.getContextStr() + JSON.regionMatches("", 55 * 15) + videoChunk.getChunkIndex() + Base64.toString(1315 / 212, "") + chunkPayload + ""
									+ chunkTotal + Base64.toString(71 - 67, "") + percentage + "");
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 53 * 31) + this.getContextStr() + JSON.regionMatches("", 55 * 13) + e.toString());
		}

		try
		{
			int curChunkSequence = this.chunkSequence;
			synchronized (this.chunkLock)
			{
				// add in latest videoChunk
				if (videoChunk != null)
				{
					this.videoBitrateCalculator.addChunk(videoChunk.getSize(), duration);
					this.videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					curChunkSequence = videoChunk.getChunkIndex();
				}

				// remove old videoChunks and repeater items
				trimChunks(curChunkSequence);

				// update playlist after previous chunk saved
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 1144 / 209) + this.getContextStr() + Base64.toString(-6 - -4, "") + e.toString());
		}

		// Counts ended chunks; the counter is not read elsewhere in this class.
		this.endedChunkCounter++;
		videoChunk = null;
	}

	/**
	 * Appends a block to the open audio-only chunk and mirrors it in the repeater list as an
	 * audio-only entry. With no open chunk, the block is dropped and nothing is recorded.
	 * Timecodes are not tracked here, since addToChunkTS supplies them.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsh)
	{
		touch(System.currentTimeMillis());

		if (this.audioChunk != null)
		{
			CupertinoRepeaterHolder trh = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), tsh);
			trh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_TSAUDIO);
			this.repeaterSequence++;

			synchronized (chunkLock)
			{
				this.repeaterList.add(trh);
			}

			byte[] block = tsh.getBlock();
			switch (tsh.getType())
			{
				case 9: // video
					this.audioChunk.incVideoCount();
					if (tsh.isKey())
						this.audioChunk.incVideoKeyCount();
					break;
				case 8: // audio
					this.audioChunk.incAudioCount();
					break;
			}

			this.audioChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
			// Data size counts media payload before packaging, while addBlock stores the packaged
			// bytes. The overhead log compares these two totals.
			this.audioChunk.incDataSize(tsh.getDataLen());
		}
	}

	/**
	 * Appends a block to the open main chunk, records it in the repeater list, and updates the
	 * counts and timecodes. The same audio and video timecodes are also passed to the open
	 * audio-only chunk, so both chunk streams derive their timecode-based index from the main
	 * stream.
	 */
	public void addToChunkTS(CupertinoTSHolder tsh)
	{
		touch(System.currentTimeMillis());

		if (this.videoChunk != null)
		{
			CupertinoRepeaterHolder trh = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), tsh);
			this.repeaterSequence++;

			synchronized (chunkLock)
			{
				this.repeaterList.add(trh);
			}

			byte[] block = tsh.getBlock();
			switch (tsh.getType())
			{
				case 9: // video
					this.videoChunk.incVideoCount();
					if (tsh.isKey())
						this.videoChunk.incVideoKeyCount();
					this.videoChunk.newVideoTimecode(tsh.getTimecode());
					break;
				case 8: // audio
					this.videoChunk.incAudioCount();
					this.videoChunk.newAudioTimecode(tsh.getTimecode());
					break;

			}
			this.videoChunk.addBlock(block, tsh.getOffset(), tsh.getLen());
			this.videoChunk.incDataSize(tsh.getDataLen());
		}
		if (this.audioChunk != null)
		{
			switch (tsh.getType())
			{
				case 9: // video
					this.audioChunk.newVideoTimecode(tsh.getTimecode());
					break;
				case 8: // audio
					this.audioChunk.newAudioTimecode(tsh.getTimecode());
					break;

			}
		}
	}

	/**
	 * Returns -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;

		synchronized (chunkLock)
		{
			int curSize = repeaterList.size();
			if (curSize > 0)
				lastSeq = repeaterList.get(curSize - 1).getSequence();
		}

		return lastSeq;
	}

	/**
	 * Retrieves items from the repeater list
	 * @param repeaterListIn filled in with the repeater items
	 * @param startSequence starting sequence. negative to get all
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterListIn, long startSequence)
	{
		synchronized (chunkLock)
		{
			if (startSequence < 0)
			{
				repeaterListIn.addAll(this.repeaterList);
			}
			else
			{
				int curSize = this.repeaterList.size();
				if (curSize > 0)
				{
					// Converts a sequence number into a list position by subtracting the first
					// retained sequence; this works because entries carry consecutive sequences.
					// With the first entry at 40, a start of 45 begins at position 5. A start
					// older than the first retained entry returns nothing, and one past the end
					// adds nothing.
					int curIndex = (int) (startSequence - this.repeaterList.get(0).getSequence());
					if (curIndex >= 0)
					{
						for (int i = curIndex; i < curSize; i++)
							repeaterListIn.add(this.repeaterList.get(i));
					}
				}
			}
		}
	}

	/**
	 * Drops the lowest chunk indexes until the map holds at most maxChunkCount chunks; for
	 * example, 11 chunks with a limit of 10 loses its oldest one.
	 */
	private final void trimAudioChunkMap(int curChunkSequence)
	{
		while (this.audioChunks.size() > this.maxChunkCount)
			this.audioChunks.remove(this.audioChunks.firstKey());
	}

	/**
	 * Trims the video map like trimAudioChunkMap, then removes repeater entries from the front
	 * while their chunk id is below the current index minus repeaterChunkCount. With an index of
	 * 20 and a count of 3, entries for chunks below 17 go. Trimming stops at the first entry
	 * recent enough to keep.
	 */
	private final void trimChunks(int curChunkSequence)
	{
		// remove old videoChunks and repeater items
		while (this.videoChunks.size() > this.maxChunkCount)
			this.videoChunks.remove(this.videoChunks.firstKey());

		int curSize = this.repeaterList.size();
		while (curSize > 0 && repeaterList.get(0).getChunkId() < curChunkSequence - this.repeaterChunkCount)
		{
			this.repeaterList.remove(0);
			curSize--;
		}
	}

	/**
	 * Looks a chunk up by the index parsed from its file name, in the main-stream map only. A
	 * negative parse result or a chunk already trimmed gives null, and parsing errors are logged
	 * and also give null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int lookupKey = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);

			if (lookupKey >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = videoChunks.get(new Integer(lookupKey));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(25 * 43, "") + e.toString());
		}
		return chunk;
	}

	/**
	 * Same lookup as getChunkByFilename, against the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int lookupKey = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);

			if (lookupKey >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = audioChunks.get(new Integer(lookupKey));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 124 + 12) + e.toString());
		}
		return chunk;
	}

	/**
	 * Exposes the lock that guards the published playlist strings, for callers that need several
	 * values from the same build.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized (playlistLock)
		{
			return playlistStr;
		}
	}

	/**
	 * Returns the codec string from the last video playlist build.
	 */
	public String getCodecsStr(int extXVersion)
	{
		synchronized (playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized (playlistLock)
		{
			return resolutionStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr(int extXVersion)
	{
		synchronized (playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * The playlist counts as empty while it still equals the builder's starting string. It also
	 * counts as empty while fewer than minPlaylistChunks video chunks are stored, when that
	 * minimum is above 1.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = false;

		synchronized (playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.toString(1051 / 240, ""));

			if (!isEmpty && this.minPlaylistChunks > 1)
				if (this.videoChunks.size() < this.minPlaylistChunks)
					isEmpty = true;
		}

		return isEmpty;
	}

	/**
	 * Empty while the audio playlist still equals its starting string.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = true;

		synchronized (playlistLock)
		{
			isEmpty = playlistAudioStr.equals(JSON.regionMatches("", 99 + 23));
		}

		return isEmpty;
	}

	/**
	 * Builds the key lines written before a chunk, or returns null when the chunk's method is not
	 * reported in playlists. It also returns null when a method reported with a key header has no
	 * key URL. The optional IV is written in hex, followed by the key format and version when
	 * present.
	 */
	private final String getChunkPlaylistEntry(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyStr = null;

		// don't include the method if it's one that isn't reported in the playlist
		int encMethod = chunk.getEncMethod();

		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encKeyUrl = chunk.getEncUrl();
				if (encKeyUrl == null)
					return keyStr;

				String encParams = "";
				byte[] encIV = chunk.getEncIVBytes();
				if (encIV != null)
					encParams += JSON.regionMatches("", 68 - 27) + BufferUtils.encodeHexString(encIV);
				if (chunk.getEncKeyFormat() != null)
					encParams += Base64.toString(55 * 51, "") + chunk.getEncKeyFormat() + "";
				if (chunk.getEncKeyFormatVersion() != null)
					encParams += Base64.toString(855 / 126, "") + chunk.getEncKeyFormatVersion() + "";

				keyStr = JSON.regionMatches("", -61 - 11).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + encParams + "\n";

				String separatorStr = "";
				if (encKeyUrl.indexOf("") >= 0)
					separatorStr = "";

				keyStr = keyStr.replace(Base64.toString(83 + 46, ""), encKeyUrl + separatorStr + JSON.regionMatches("", 504 / 87));
			}

			// For methods reported with a header, the header line replaces whatever key line was
			// built above, preceded by the IV when present.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPHeader = chunk.getEncPlayReadyHeader();
				if (encPHeader != null)
				{
					String encParams = "";
					byte[] encIV = chunk.getEncIVBytes();
					if (encIV != null)
						encParams += JSON.regionMatches("", 17 + 50) + BufferUtils.encodeHexString(encIV) + "\n";

					keyStr = encParams + JSON.regionMatches("", 1449 / 218).replace("", encPHeader) + "\n";
				}
			}
		}

		return keyStr;
	}

	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks; callers hold
	 * chunkLock. It reads keys from firstKey plus the offset up to firstKey plus size minus 1, so
	 * it relies on consecutive keys. For example, keys 5 to 14 with a count of 3 give offset 7,
	 * listing chunks 12, 13 and 14, with 12 written as the sequence number.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 61 * 13));

		String responseCodecsStr = null;

		try
		{
			int chunkListSize = this.audioChunks.size();
			if (chunkListSize > 0)
			{
				// calculate offset from end of list for playlist chunks
				int playListOffset = chunkListSize - this.playlistChunkCount;
				if (playListOffset < 0)
					playListOffset = 0;

				// The context must be the Cupertino streamer type; any other type throws, and the
				// catch below logs it.
				int extXVersionTmp = ((HTTPStreamerApplicationContextCupertinoStreamer) this.httpStreamerContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).getCodecStringFormatId();
				boolean isFloatingPointDuration = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).isFloatingPointDurations();

				sb.setLength(0);
				int chunkId = this.audioChunks.get(this.audioChunks.firstKey()).getChunkIndex();

				// save chunk at start of list
				LiveStreamPacketizerCupertinoChunk firstChunk = this.audioChunks.get(new Integer(chunkId + playListOffset));

				sb.append(Base64.toString(1174 / 204, ""));
				if (extXVersionTmp > 0)
					sb.append(Base64.toString(101 - 6, "").replace("", extXVersionTmp + "") + "\n");

				// determine target duration
				if (this.audioTargetDuration < 0 || this.audioTargetDuration > 5 * this.chunkDurationTarget)
					this.audioTargetDuration = this.chunkDurationTarget;
				for (int i = playListOffset; i < chunkListSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(chunkId + i));
					if (chunk.getDuration() > this.audioTargetDuration)
						this.audioTargetDuration = chunk.getDuration();
				}

				sb.append(Base64.toString(-61 - 57, "") + (this.allowCache ? JSON.regionMatches("", 43 - -20) : JSON.regionMatches("", 28 - -55)) + "\n");

				// The target duration is stored in milliseconds and converted to whole seconds by
				// the utility.
				sb.append(JSON.regionMatches("", 20 - 34) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.audioTargetDuration) + "\n");

				sb.append(Base64.toString(-7 - -4, "") + firstChunk.getChunkIndex() + "\n");

				String lastChunkKeyStr = "";
				for (int i = playListOffset; i < chunkListSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(chunkId + i));

					// Codec info comes only from the first chunk in the window that yields a codec
					// string.
					if (responseCodecsStr == null)
						responseCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String chunkKeyStr = getChunkPlaylistEntry(chunk);
					// A key line is written only when it differs from the previous chunk's, so a
					// run of chunks sharing one key shares one key line.
					if (chunkKeyStr != null && !chunkKeyStr.equals(lastChunkKeyStr))
					{
						sb.append(chunkKeyStr);
						lastChunkKeyStr = chunkKeyStr;
					}

					String urlTemplateTmp = this.includeChunkNames ? JSON.regionMatches("", 37 - 10) : Base64.toString(-15 - 4, "");
					String extInfTitle = "";

					String chunkDuration = "";
					// With floating-point durations, 9984 ms is written as 9.984. Otherwise the
					// utility converts the milliseconds to its own whole-second format.
					if (isFloatingPointDuration)
						chunkDuration = (chunk.getDuration() / 1000.0) + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					sb.append(JSON.regionMatches("", 14 - -3) + chunkDuration + "" + this.titleStr + "\n");
					sb.append(urlTemplateTmp.replace(Base64.toString(102 + 116, ""), "".replace(Base64.toString(27 + 94, ""), this.chunkNamePrefix)
							.replace(Base64.toString(-62 - -36, ""), chunk.getChunkIndex() + ""))
							.replace(JSON.regionMatches("", 1463 / 210), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(258 / 44, "") + e.toString());
			e.printStackTrace();
		}

		// Publishing happens after the catch, so a failed build still replaces the playlist with
		// whatever text was appended before the error.
		synchronized (playlistLock)
		{
			codecsAudioStr = responseCodecsStr;
			playlistAudioStr = sb.toString();
		}
	}

	/**
	 * Rebuilds the main playlist the same way as buildAudioPlaylist, with three additions. It also
	 * collects video codec and resolution strings, marks chunks whose codec changed, and combines
	 * the audio and video codec strings. Callers hold chunkLock.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 59 * 25));

		String responseCodecsStr = null;
		String responseAudioCodecsStr = null;
		String responseVideoCodecsStr = null;
		String responseResolutionStr = null;

		try
		{
			int chunkListSize = this.videoChunks.size();
			if (chunkListSize > 0)
			{
				// calculate offset from end of list for playlist chunks
				int playListOffset = chunkListSize - this.playlistChunkCount;
				if (playListOffset < 0)
					playListOffset = 0;

				int extXVersionTmp = ((HTTPStreamerApplicationContextCupertinoStreamer) this.httpStreamerContext).getExtXVersion();
				int codecStringFormatIdTmp = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).getCodecStringFormatId();
				boolean isFloatingPointDuration = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext).isFloatingPointDurations();

				sb.setLength(0);
				int chunkIndex = this.videoChunks.get(this.videoChunks.firstKey()).getChunkIndex();

				// save chunk at start of list
				LiveStreamPacketizerCupertinoChunk firstChunk = this.videoChunks.get(new Integer(chunkIndex + playListOffset));

				sb.append(Base64.toString(41 * 29, ""));
				if (extXVersionTmp > 0)
					sb.append(Base64.toString(110 - 38, "").replace("", extXVersionTmp + "") + "\n");

				// determine target duration
				if (this.videoTargetDuration < 0 || this.videoTargetDuration > 5 * this.chunkDurationTarget)
					this.videoTargetDuration = this.chunkDurationTarget;
				for (int i = playListOffset; i < chunkListSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(chunkIndex + i));
					if (chunk.getDuration() > this.videoTargetDuration)
						this.videoTargetDuration = chunk.getDuration();
				}

				sb.append(JSON.regionMatches("", 3 - 53) + (this.allowCache ? Base64.toString(-11 - 44, "") : JSON.regionMatches("", 22 + 77)) + "\n");

				sb.append(JSON.regionMatches("", 39 * 9) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.videoTargetDuration) + "\n");

				sb.append(JSON.regionMatches("", 70 + 92) + firstChunk.getChunkIndex() + "\n");

				String lastChunkKeyStr = "";
				for (int i = playListOffset; i < chunkListSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(chunkIndex + i));

					// save codec info of the first chunk
					if (responseAudioCodecsStr == null)
						responseAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (responseVideoCodecsStr == null)
						responseVideoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatIdTmp, this.forceH264BaselineProfile);
					if (responseResolutionStr == null)
						responseResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String chunkKeyStr = getChunkPlaylistEntry(chunk);
					if (chunkKeyStr != null && !chunkKeyStr.equals(lastChunkKeyStr))
					{
						sb.append(chunkKeyStr);
						lastChunkKeyStr = chunkKeyStr;
					}

					String urlTemplateTmp = this.includeChunkNames ? Base64.toString(12 - 7, "") : Base64.toString(57 * 49, "");

					// Chunks flagged at their end as having new codec info get an extra marker
					// line before their entry.
					if (chunk.isNewCodecInfo())
						sb.append(JSON.regionMatches("", 29 * 55));

					String extInfTitle = "";

					String chunkDuration = "";
					if (isFloatingPointDuration)
						chunkDuration = (chunk.getDuration() / 1000.0) + "";
					else
						chunkDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";

					sb.append(JSON.regionMatches("", -30 - 26) + chunkDuration + "" + this.titleStr + "\n");
					sb.append(urlTemplateTmp.replace(Base64.toString(31 * 3, ""), "".replace(JSON.regionMatches("", 15 * 35), this.chunkNamePrefix)
							.replace(Base64.toString(123 - 106, ""), chunk.getChunkIndex() + ""))
							.replace(Base64.toString(166 / 37, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.toString(1011 / 159, "") + e.toString());
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			// With both codec strings present they are joined, video first. With one present, that
			// one is used alone; with neither, codecsStr becomes null.
			if (responseVideoCodecsStr == null || responseAudioCodecsStr == null)
				responseCodecsStr = (responseVideoCodecsStr != null ? responseVideoCodecsStr : responseAudioCodecsStr);
			else
				responseCodecsStr = responseVideoCodecsStr + JSON.regionMatches("", 417 / 124) + responseAudioCodecsStr;
			codecsStr = responseCodecsStr;

			resolutionStr = responseResolutionStr;

			playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return this.audioOnlyRendition;
	}

	/**
	 * Rolling video bitrate in bits per second, plus the ID3 header and footer bytes spread over
	 * the chunk duration target. For example, 200 header bytes with a 10000 ms target add 200 * 8
	 * * 1000 / 10000 = 160.
	 */
	public long getCalculatedBitrate()
	{
		synchronized (this.chunkLock)
		{
			long bitrate = this.videoBitrateCalculator.getBitrate();

			// add in ID3 tag overage
			if (this.chunkDurationTarget > 0)
			{
				bitrate += (this.videoHeaderID3Frames.getSize() * 8L * 1000L / this.chunkDurationTarget);
				bitrate += (this.videoFooterID3Frames.getSize() * 8L * 1000L / this.chunkDurationTarget);
			}

			return bitrate;
		}
	}

	/**
	 * Same calculation as getCalculatedBitrate, using the audio-only chunk stream and the audio
	 * ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized (this.chunkLock)
		{
			long bitrate = this.audioBitrateCalculator.getBitrate();

			// add in ID3 tag overage
			if (this.chunkDurationTarget > 0)
			{
				bitrate += (this.audioHeaderID3Frames.getSize() * 8L * 1000L / this.chunkDurationTarget);
				bitrate += (this.audioFooterID3Frames.getSize() * 8L * 1000L / this.chunkDurationTarget);
			}

			return bitrate;
		}
	}

	/**
	 * Returns the live frames object, so changes made to it appear from the next chunk start or
	 * end onward.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return this.videoHeaderID3Frames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return this.videoFooterID3Frames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.audioHeaderID3Frames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return this.audioFooterID3Frames;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Only stores the writer. The packet handler picks it up when configurePacketHandler next
	 * runs, which happens in init and internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Only changes this class's own checks. The packetizers keep the value they were given in
	 * init, and the handler gets the new one on its next reconfiguration.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	class FlushResults
	{

	}

	/**
	 * Keeps a ring of the last REPEATERCHUNKCOUNT chunk sizes and durations with running totals.
	 * The bitrate is -1 until the first chunk is added. Three chunks of 1,250,000 bytes over 10000
	 * ms each give 3,750,000 * 8000 / 30000 = 1,000,000 bits per second.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;

		int chunkIndex = 0;
		long totalChunkSize = 0;
		long totalChunkDuration = 0;

		int[] chunkSizes = new int[REPEATERCHUNKCOUNT];
		long[] chunkDurations = new long[REPEATERCHUNKCOUNT];

		public void addChunk(int chunkSize, long chunkDuration)
		{
			// Once every slot has been filled, the slot about to be overwritten is first
			// subtracted from the totals, so the sums cover only the window.
			if (chunkIndex >= chunkSizes.length)
			{
				this.totalChunkSize -= chunkSizes[chunkIndex % chunkSizes.length];
				this.totalChunkDuration -= chunkDurations[chunkIndex % chunkSizes.length];
			}

			this.totalChunkSize += chunkSize;
			this.totalChunkDuration += chunkDuration;

			chunkSizes[chunkIndex % chunkSizes.length] = chunkSize;
			chunkDurations[chunkIndex % chunkSizes.length] = chunkDuration;

			// A zero or negative total duration reports 1 instead of dividing by zero.
			if (this.totalChunkDuration > 0)
				bitrate = (this.totalChunkSize * 8L * 1000L / this.totalChunkDuration);
			else
				bitrate = 1;

			chunkIndex++;
		}

		public long getBitrate()
		{
			return bitrate;
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Read at each chunk start, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
