/*
 * Cuts a live stream into numbered chunks for HTTP delivery, keeps a sliding window of finished
 * chunks, and publishes a bootstrap box and playlist text that describe that window. Packets enter
 * through internalHandlePacket and go to a SanJosePacketHandler, which calls back into startChunk,
 * addToChunk and endChunk because init registers this object as its chunk writer. Blocks then pass
 * through sortTS, which interleaves audio and video by timecode, and encryptTS, which holds one
 * block back. They end in addToChunkTS, which appends them to the open chunk. Most steps also
 * append a numbered repeater holder so another consumer can replay the stream. The chunk map,
 * repeater list, playlist strings and bootstrap data are shared under one lock; the open chunk,
 * queues and pending holder are not.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts both as the live packetizer and as the chunk writer its own packet handler calls back into,
 * so chunk boundaries are decided by the handler and carried out here.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter {
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on the chunk map's size; trimChunks drops the lowest indices until the map fits.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once the chunk map holds at least this many chunks.
	 */
	private int minReadyChunks = 1;
	/**
	 * Negative turns chunk logging off, zero logs every chunk, and a positive value logs only
	 * chunks whose index is at most this value.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap box; the full box lists one more.
	 */
	private int abstChunkCount = 4;
	/**
	 * Repeater holders whose chunk id is more than this many chunks behind the newest stored chunk
	 * are dropped from the front of the repeater list.
	 */
	private int retainChunkSpan = 4;
	/**
	 * Together with repeatGapThreshold, picks an earlier chunk than the newest as the reference
	 * for the bootstrap media time and the playlist metadata; both take effect only when this is
	 * above 1 and the threshold is above 0.
	 */
	private int repeatGroupSize = 1;
	private int repeatGapThreshold = 2;
	/**
	 * Only handed to the packet handler by applyPacketHandlerSettings; these values are never used
	 * directly here.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private String repeaterKeySeed = null;
	private boolean repeaterEnabled = true;
	private boolean logOverhead = false;
	private String title = null;
	private boolean cacheableChunks = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data; it is exposed
	 * through getLock so another packetizer's map can be read safely.
	 */
	private Object lock = new Object();
	/**
	 * Sorted by chunk index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	
	/**
	 * Raised by one in startChunk before each chunk opens, so the first chunk gets index 1.
	 */
	private int chunkSequence = 0;
	private String playlistStr = "";
	private String playlistFragment = "";
	
	/**
	 * Both start with null bytes, so the bootstrap getters return null until a chunk has been
	 * stored.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set after the first repeater-driven chunk start, so key recovery from a repeater key is
	 * tried at most once.
	 */
	private boolean repeaterKeyDerived = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Raised by one each time a holder is appended to repeaterHolders. Since holders are only
	 * removed from the front, sequences in the list stay consecutive, which
	 * getRepeaterItemsSanJose depends on.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	private int currentChunkStart = -1;
	private int currentAudioStart = -1;
	private int currentVideoStart = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * The block held back by encryptTS so the last block of a chunk can be encrypted with the
	 * final flag.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	
	private SanJoseEncryptor chunkEncryptor = null;
	/**
	 * Audio and video blocks waiting to be released in timecode order by sortTS.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	/**
	 * Raised on every bootstrap rebuild and written into both boxes, so readers can tell a new box
	 * from an old one.
	 */
	private int abstVersion = 0;
	/**
	 * Largest repeater list size seen after a trim.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Bits per second, computed once from the oldest stored chunk and then kept; zero means not
	 * known yet.
	 */
	private int averageBitrate = 0;
	/**
	 * Stays empty unless a random-filename setting is on, in which case init fills it with a fixed
	 * prefix and eight random characters.
	 */
	private String randomSuffix = "";
	
	@Override
	public void init(String streamName, String format, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base class must be initialised first because getProperties below reads from it.
		super.init(streamName, format, appInstance, packetizerItem);
		
		WMSProperties vhostProps = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = streamName;
		
		// Most settings are read under two keys in turn. Each lookup passes the current value as
		// its default, so a value found under the second key replaces one found under the first.
		title = vhostProps.getPropertyStr(JSON.regionMatches("", -7 - -48), title);
    	// A missing title falls back to the stream name, which buildAbstData then writes as the
    	// movie identifier.
    	if (title == null)
    		title = streamName;
    	
		repeaterEnabled = vhostProps.getPropertyBoolean(JSON.regionMatches("", 53 * 45), repeaterEnabled);
		repeaterEnabled = vhostProps.getPropertyBoolean(JSON.regionMatches("", 44 + 29), repeaterEnabled);
    	
		// Application properties are read after the virtual host ones, so an application setting
		// overrides the host setting for the repeater flag.
		repeaterEnabled = appProps.getPropertyBoolean(Base64.toString(2 + 81, ""), repeaterEnabled);
		repeaterEnabled = appProps.getPropertyBoolean(JSON.regionMatches("", 9 - -26), repeaterEnabled);
		
		useFullAbst = appProps.getPropertyBoolean(JSON.regionMatches("", -14 - 51), useFullAbst);
    	
    	maxChunkCount = vhostProps.getPropertyInt(Base64.toString(47 * 15, ""), maxChunkCount);
    	maxChunkCount = vhostProps.getPropertyInt(Base64.toString(2 - -37, ""), maxChunkCount);
    	
    	minReadyChunks = vhostProps.getPropertyInt(JSON.regionMatches("", 19 + 56), minReadyChunks);
    	minReadyChunks = vhostProps.getPropertyInt(Base64.toString(-66 - 61, ""), minReadyChunks);
    	
    	logChunkLimit = vhostProps.getPropertyInt(Base64.toString(-9 - -30, ""), logChunkLimit);
    	logChunkLimit = vhostProps.getPropertyInt(JSON.regionMatches("", 858 / 134), logChunkLimit);
    	
    	abstChunkCount = vhostProps.getPropertyInt(JSON.regionMatches("", 50 - 55), abstChunkCount);
    	abstChunkCount = vhostProps.getPropertyInt(Base64.toString(-24 - -13, ""), abstChunkCount);
    	
    	retainChunkSpan = vhostProps.getPropertyInt(JSON.regionMatches("", 560 / 87), retainChunkSpan);
    	retainChunkSpan = vhostProps.getPropertyInt(JSON.regionMatches("", 21 - 15), retainChunkSpan);
    	
    	repeatGroupSize = vhostProps.getPropertyInt(JSON.regionMatches("", 127 - 90), repeatGroupSize);
    	repeatGapThreshold = vhostProps.getPropertyInt(JSON.regionMatches("", 9 * 47), repeatGapThreshold);
    	
    	chunkDurationTarget = vhostProps.getPropertyInt(Base64.toString(30 + 79, ""), chunkDurationTarget);
    	chunkDurationTarget = vhostProps.getPropertyInt(Base64.toString(37 * 53, ""), chunkDurationTarget);
    	
    	chunkDurationTolerance = vhostProps.getPropertyInt(Base64.toString(37 * 47, ""), chunkDurationTolerance);
    	chunkDurationTolerance = vhostProps.getPropertyInt(JSON.regionMatches("", 71 + 107), chunkDurationTolerance);
    	
    	waitForCodecTime = vhostProps.getPropertyInt(JSON.regionMatches("", 84 + 104), waitForCodecTime);
    	waitForCodecTime = vhostProps.getPropertyInt(Base64.toString(63 * 19, ""), waitForCodecTime);
    	
    	maxSaveHolderSize = vhostProps.getPropertyInt(Base64.toString(54 + 5, ""), maxSaveHolderSize);
    	maxSaveHolderSize = vhostProps.getPropertyInt(Base64.toString(61 * 15, ""), maxSaveHolderSize);
    	
    	maxChunkKeyCount = vhostProps.getPropertyInt(JSON.regionMatches("", 37 + 20), maxChunkKeyCount);
    	maxChunkKeyCount = vhostProps.getPropertyInt(JSON.regionMatches("", 958 / 153), maxChunkKeyCount);
    	
    	chunkBreakOnPTS = vhostProps.getPropertyBoolean(Base64.toString(888 / 182, ""), chunkBreakOnPTS);
    	chunkBreakOnPTS = vhostProps.getPropertyBoolean(Base64.toString(56 - -30, ""), chunkBreakOnPTS);
    	
    	packetSortTime = vhostProps.getPropertyInt(JSON.regionMatches("", 187 / 57), packetSortTime);
    	packetSortTime = vhostProps.getPropertyInt(Base64.toString(-41 - -46, ""), packetSortTime);
    	
    	debugLogging = vhostProps.getPropertyBoolean(Base64.toString(45 * 7, ""), debugLogging);
    	debugLogging = vhostProps.getPropertyBoolean(JSON.regionMatches("", 114 - 46), debugLogging);
    	
    	debugAACTimecodes  = vhostProps.getPropertyBoolean(Base64.toString(52 - 4, ""), debugAACTimecodes);
    	debugAACTimecodes  = vhostProps.getPropertyBoolean(Base64.toString(690 / 108, ""), debugAACTimecodes);
    	
    	logOverhead = vhostProps.getPropertyBoolean(Base64.toString(156 / 34, ""), logOverhead);
    	
    	cacheableChunks  = vhostProps.getPropertyBoolean(Base64.toString(1310 / 198, ""), cacheableChunks);
    	cacheableChunks  = vhostProps.getPropertyBoolean(Base64.toString(27 - 33, ""), cacheableChunks);
    	
    	this.encryptionKeyPrefix = vhostProps.getPropertyStr(Base64.toString(16 + 47, ""), this.encryptionKeyPrefix);
    	this.encryptionKeyPrefix = appProps.getPropertyStr(JSON.regionMatches("", 41 - 38), this.encryptionKeyPrefix);
    	
    	this.repeaterKeySeed = vhostProps.getPropertyStr(Base64.toString(704 / 207, ""), this.repeaterKeySeed);
    	this.repeaterKeySeed = appProps.getPropertyStr(JSON.regionMatches("", 3 * 37), this.repeaterKeySeed);
    	
    	// Each lookup feeds the next as its default. The application-level lookup on the next
    	// statement has the final say on whether a random suffix is made.
    	boolean randomFilename = vhostProps.getPropertyBoolean(JSON.regionMatches("", 26 - 5), false);
    	randomFilename = appProps.getPropertyBoolean(Base64.toString(-37 - 15, ""), randomFilename);
    	randomFilename = vhostProps.getPropertyBoolean(Base64.toString(1147 / 195, ""), randomFilename);
    	
    	if (appProps.getPropertyBoolean(Base64.toString(59 - 9, ""), randomFilename))
    		randomSuffix = JSON.regionMatches("", 1001 / 186)+HTTPStreamerUtils.getRandomString(8);
    	
    	// Must run after all settings above are loaded, since it copies them into the packet
    	// handler.
    	this.applyPacketHandlerSettings();
    	
    	String contextStr = this.getContextStr();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(117 + 42, "")+contextStr+JSON.regionMatches("", 11 * 63)+chunkDurationTarget);
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(9 * 45, "")+contextStr+Base64.toString(27 - 41, "")+chunkDurationTolerance);
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(-49 - -54, "")+contextStr+JSON.regionMatches("", 57 - -47)+abstChunkCount);
    	
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(15 - -41, "")+contextStr+Base64.toString(29 + 11, ""));
    	
    	// With a key prefix configured, the key comes from the HTTP streamer context and a seed is
    	// built from the prefix, the application and instance names and the stream name. Otherwise
    	// the encryption info, if any, is looked up per stream.
    	if (encryptionKeyPrefix != null)
    	{
    		byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
    		if (encKey != null)
    		{
    			// Lets application modules see the newly created live encryption key before it is
    			// wrapped in the encryption info.
    			appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
    			
    			String seed = encryptionKeyPrefix;
    			if (!seed.endsWith(""))
    				seed += "";
    			seed += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.regionMatches("", 17 * 63);

    			// The key is kept both as a hex string and as raw bytes; the hex form is what gets
    			// logged below.
    			encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, seed);
    			encInfo.setInternal(true);
    		}
    	}
    	else
    	{
    		encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
    	}
    	
    	// When a repeater key seed is set, a repeater key is derived from the encryption key and
    	// stored alongside it, so chunk starts can carry it to repeater consumers.
    	if (encInfo != null)
    	{
    		byte[] encRepeaterKey = null;
    		if (repeaterKeySeed != null)
    			encRepeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
    		
    		if (encRepeaterKey != null)
    			encInfo.setEncRepeaterBytes(encRepeaterKey);
    		
    		if (encInfo.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", -18 - -44)+contextStr+Base64.toString(71 + 35, "")+encInfo.getEncKey().substring(28));
    		if (encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 8 + 16)+contextStr+JSON.regionMatches("", 899 / 136)+encInfo.getEncUrl());
    	}
	}
	
    /**
     * Copies the loaded settings into the current packet handler and registers this object as its
     * chunk writer. It is called again after a reset because the handler is replaced.
     */
    private final void applyPacketHandlerSettings()
    {
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
    }
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	/**
	 * Forwards the stream start to the packet handler, which owns codec waiting and chunk timing.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A fresh handler discards all of the old one's buffered packets and timing. Settings must be
	 * reapplied before packets reach it, and then the chunk state here is cleared to match.
	 */
	public void internalResetStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(-50 - 34, "")+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the open chunk, the queued and held-back blocks and every stored chunk. With the map
	 * empty, refreshAbst leaves the previous bootstrap and playlist values in place.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		
		// Closing the encryptor here ends the encrypted chunk that was in progress; a new one is
		// made by the next startChunk.
		if (chunkEncryptor != null)
			chunkEncryptor.close();
		
		chunkEncryptor = null;
		
		synchronized (lock)
		{
			chunkMap.clear();
			refreshAbst();
		}
		
		// force a break in repeater
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence);
		
		synchronized (lock)
		{
			// Consecutive resets add only one break holder, because a holder of the same type
			// already at the end of the list is not repeated. The sequence is raised only when a
			// holder is added, so sequences stay consecutive.
			boolean add = true;
			int size = repeaterHolders.size();
			if (size > 0 && repeaterHolders.get(size-1).getRepeaterType() == repHolder.getRepeaterType())
				add = false;
			
			if (add)
			{
				repeaterSequence++;
				repeaterHolders.add(repHolder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket) 
	{
		// Records the current time as the packetizer's last activity before handing the packet on.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Converts the packet to a block first; a null result means nothing can be sent and the
	 * metadata is silently skipped. The packet's type, codec and timecode carry over.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode()));
	}
	
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		// Metadata is attached to the open chunk only. When no chunk is open, only the repeater
		// sees it.
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		// set metadata for repeater
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		repHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repHolder);
		}
	}
	
	/**
	 * Same pattern as the video variant below: update the open chunk if any, then always record a
	 * repeater holder so replays get the codec change at the same position.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
			
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repHolder);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repHolder);
		}
	}
	
	/**
	 * Prints the repeater holder types in list order, printing a type only when it differs from
	 * the previous one. It reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.toString(125 - 117, ""));
		int fileType = -1;
		Iterator<SanJoseRepeaterHolder> iter = repeaterHolders.iterator();
		while(iter.hasNext())
		{
			SanJoseRepeaterHolder holder = iter.next();
			if (holder.getRepeaterType() == fileType)
				continue;
			fileType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(fileType));
		}
	}
	
	// starts a new chunk
	public void startChunk(int streamMode, int videoStart, int audioStart, long timecode)
	{
		// The new index is used both for the chunk and to initialise its encryptor, so each chunk
		// gets its own encryption state.
		chunkSequence++;
		currentChunkStart = streamMode;
		currentAudioStart = videoStart;
		currentVideoStart = audioStart;

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		// Without encryption info, the chunk gets an empty encryption URL, no repeater key and no
		// encryptor, so encryptTS passes blocks through unchanged.
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			chunkEncryptor = new SanJoseEncryptor();
			chunkEncryptor.init(encInfo, chunkSequence);
		}
		
		this.startChunkTS(chunkSequence, false, currentChunkStart, currentAudioStart, currentVideoStart, timecode, encUrl, encRepeaterBytes);
		
		byte[] data = new byte[8];
		// The chunk opens with an 8-byte header block. Its last four bytes are fixed here.
		System.arraycopy(JSON.regionMatches("", 1294 / 186).getBytes(), 0, data, 4, 4); // first four bytes get the chunk size in endChunk()
		
		// Its type is neither 8 nor 9, so sortTS passes it on without queuing, making it the
		// chunk's first block.
		sortTS(new SanJoseTSHolder(18, -1, data, 0, data.length, timecode), false);
	}
	
	// finishes the current chunk
	public void endChunk(long timecode)
	{
		// Flushing first releases every queued block and the held-back one, so the size read below
		// counts the whole chunk.
		sortTS(null, true); // flush
		
		// Requires startChunk to have opened a chunk, since currentChunk is used without a null
		// check.
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// Writes the chunk's total size into four bytes at the first block's offset.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		this.endChunkTS(timecode);
		// The encryptor is closed only after endChunkTS, because the final block was already
		// encrypted during the flush above.
		if (chunkEncryptor != null)
			chunkEncryptor.close();
		
		chunkEncryptor = null;
	}
	
	public void sortTS(SanJoseTSHolder holder, boolean flush)
	{
		// If either start position is -1, blocks are not reordered and go straight to encryptTS in
		// arrival order.
		if (currentAudioStart == -1 || currentVideoStart == -1)
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch(holder.getType())
				{
					case 8: // audio
					{
						audioQueue.add(holder);
						break;
					}
					
					case 9: // video
					{
						videoQueue.add(holder);
						break;
					}
					
					default:
					{
						encryptTS(holder);
						break;
					}
				}
			}
		
			// Outside a flush, a block is released only when both queues have entries, so each
			// block is compared against the other track's earliest one. A flush drains whatever is
			// left.
			boolean flushQueue = false;
			
			if (flush)
				flushQueue = (audioQueue.size() > 0 || videoQueue.size() > 0);
			else
				flushQueue = (audioQueue.size() > 0 && videoQueue.size() > 0);
			
			while (flushQueue)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (audioQueue.size() > 0)
					audioTimecode = audioQueue.get(0).getTimecode();
				if (videoQueue.size() > 0)
					videoTimecode = videoQueue.get(0).getTimecode();
				
				// The lower timecode goes first and a tie goes to audio. Example: audio 100 and
				// 120 queued, video 110 arrives. The loop releases audio 100, then video 110, then
				// stops because the video queue is empty, leaving audio 120 to wait.
				if (videoTimecode < audioTimecode)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));
				
				if (flush)
					flushQueue = (audioQueue.size() > 0 || videoQueue.size() > 0);
				else
					flushQueue = (audioQueue.size() > 0 && videoQueue.size() > 0);
			}
		}
		
		// A null holder tells encryptTS that the held-back block is the chunk's last one.
		if (flush)
			encryptTS(null);
	}
	
	// holds back one holder so the last one of a chunk is encrypted as final
	public void encryptTS(SanJoseTSHolder holder)
	{
		// Works one block behind. The incoming holder decides whether the held one is final
		// (holder is null) before it is encrypted and appended to the chunk.
		if (pendingTSHolder != null)
		{
			if (chunkEncryptor != null)
			{
				byte[] data = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				byte[] encBuffer = chunkEncryptor.encryptChunk(data, offset, len, holder == null);
				// When encryption returns no buffer, the block keeps its original bytes; otherwise
				// the encrypted bytes replace it, starting at offset 0.
				if (encBuffer != null)
				{
					pendingTSHolder.setBlock(encBuffer);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBuffer.length);
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		// A null holder also leaves nothing pending, so the next chunk starts with an empty slot.
		pendingTSHolder = holder;
	}
	
	public void addToChunk(SanJosePacketHolder holder)
	{
		byte[] data = null;
		
		// Codec configuration packets for audio (8) and video (9) never enter a chunk. Every other
		// packet type is converted and added regardless of that flag.
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				if ((data = SanJoseUtilities.holderToRTMPBlock(holder)) != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					// The original payload length is stored separately from the block length.
					// Chunk data size, bitrate and overhead figures are based on it.
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				if ((data = SanJoseUtilities.holderToRTMPBlock(holder)) != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					
					sortTS(tsHolder, false);
				}
			}
		}
		else // other packet types
		{
			if ((data = SanJoseUtilities.holderToRTMPBlock(holder)) != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), data, 0, data.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	// opens a new chunk and records it for the repeater
	public void startChunkTS(int chunkId, boolean fromRepeater, int streamMode, int videoStart, int audioStart, long timecode, String encUrl, byte[] encRepeaterKey)
	{
		// Does not advance chunkSequence; the caller supplies the chunk id, whether it comes from
		// the local sequence or from a repeater.
		touch(System.currentTimeMillis());
		
		// On the first chunk started from a repeater, the encryption key is recovered from the
		// repeater key and seed and replaces the one in encInfo. The flag is set even if recovery
		// was not possible.
		if (fromRepeater && !repeaterKeyDerived)
		{
			if (encRepeaterKey != null && repeaterKeySeed != null && encInfo != null)
			{ 
				byte[] encKey = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeySeed);
				if (encKey != null)
				{	
					encInfo.setEncKeyBytes(encKey);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
					encInfo.setEncRepeaterBytes(encRepeaterKey);
				}
			}
			
			repeaterKeyDerived = true;	
		}
		
		// Replaces any chunk still open without storing it; only endChunkTS puts a chunk into the
		// map.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheableChunks);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKey);
		currentChunk.setStreamMode(streamMode);
		
		// Records every start parameter, so a repeater consumer can replay this call with the same
		// values.
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkId, streamMode, videoStart, audioStart, encUrl, timecode, encRepeaterKey);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repHolder);
		}
	}
	
	// closes the current chunk and stores it in the chunk map
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			try
			{
				// Records the chunk's end in the repeater before the chunk is stored, so consumers
				// see the end in sequence order.
				SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				
				synchronized (lock)
				{
					repeaterHolders.add(repHolder);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 200 / 36)+getContextStr()+JSON.regionMatches("", 41 * 31)+ex.toString());
			}
		}
		
		long chunkDuration = 0L;
		if (currentChunk != null)
		{
			try
			{
				// The duration is the end timecode minus the start timecode. For example, a start
				// of 20000 and an end of 30050 give 10050.
				chunkDuration = (timecode - currentChunk.getStartTimecode());
				
				currentChunk.setDuration(chunkDuration);
				
				if (logChunkLimit >= 0 && (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 416 / 66)+getContextStr()+JSON.regionMatches("", 68 + 62)+currentChunk.getChunkIndex()+JSON.regionMatches("", 33 * 9)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.toString(68 - 49, "")+chunkDuration);
				}
				
				if (logOverhead)
				{
					long tsDataLen = 0L;
					long rtmpDataLen = currentChunk.getDataSize();
					
					Iterator<LiveStreamingSanJoseBlock> iter = currentChunk.getBlockList().iterator();
					while(iter.hasNext())
						tsDataLen += iter.next().getLen();
					
					// Overhead is a percentage with two decimals worked out in integer math. For
					// example, 1,100,000 block bytes against 1,000,000 payload bytes gives a
					// fraction of 1000, logged as 10.0.
					long fraction = ((tsDataLen - rtmpDataLen) * 10000) / rtmpDataLen;
					
					double overhead = (double)fraction;
					overhead = overhead / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.toString(-11 - -13, "")+getContextStr()+JSON.regionMatches("", 107 + 64)+currentChunk.getChunkIndex()+JSON.regionMatches("", 623 / 97)+tsDataLen+""+rtmpDataLen+Base64.toString(198 / 55, "")+overhead+"");
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(33 * 7, "")+getContextStr()+JSON.regionMatches("", 47 - 23)+ex.toString());
			}
		}
		
		// Storing, trimming and rebuilding have their own try block, so a logging failure above
		// cannot keep the chunk out of the map.
		try
		{
			// If no chunk was open, trimming is measured from the last local chunk sequence
			// instead.
			int chunkId = chunkSequence;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}
				
				trimChunks(chunkId);
				refreshAbst();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(987 / 183, "")+getContextStr()+JSON.regionMatches("", 611 / 200)+ex.toString());
		}
		
		// Cleared even if storing failed, so the next chunk always starts fresh.
		currentChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		// The repeater holder is created from currentChunk's index, so a chunk must be open when
		// this is called.
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repHolder);
		}
		
		if (currentChunk != null)
		{
			byte[] buffer = holder.getBlock();
			
			switch (holder.getType())
			{
				case 8: // audio
				{
					currentChunk.incAudioCount();
					break;
				}
				case 9: // video
				{
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				}
			}
			
			// The counters feed the per-chunk log line, and the data size adds the original
			// payload length, not the block length.
			currentChunk.addBlock(buffer, holder.getOffset(), holder.getLen());
			currentChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seqId = -1;
		
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder rHolder = repeaterHolders.get(size-1);
				seqId = rHolder.getSequence();
			}
		}
		
		return seqId;
	}

	/**
	 * Appends to the caller's list without clearing it; a negative fromSequence copies every
	 * holder.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long fromSequence)
	{
		synchronized (lock)
		{
			if (fromSequence < 0)
			{
				list.addAll(repeaterHolders);
				return;
			}
			
			int size = repeaterHolders.size();
			if (size > 0)
			{
				// Consecutive sequences let the position be computed directly. For example, if the
				// first held sequence is 100, a request from 105 starts at index 5. A request
				// older than the first holder returns nothing, and one past the last adds nothing.
				int startIndex = (int)(fromSequence - repeaterHolders.get(0).getSequence());
				if (startIndex < 0)
					return;

				for(int i=startIndex; i<size; i++)
				{
					list.add(repeaterHolders.get(i));
				}
			}
		}
	}
	
	/**
	 * The caller must hold the lock, as endChunkTS does.
	 */
	private final void trimChunks(int currentChunkIndex)
	{
		while (chunkMap.size() > maxChunkCount)
			chunkMap.remove(chunkMap.firstKey());
		
		// drop repeater items of chunks older than retainChunkSpan
		int size = repeaterHolders.size();
		// Removes from the front only, stopping at the first holder recent enough. For example,
		// with span 4 and current chunk 10, front holders with chunk id below 6 are removed.
		while (size > 0 && repeaterHolders.get(0).getChunkId() < (currentChunkIndex - retainChunkSpan))
		{
			repeaterHolders.remove(0);
			size--;
		}
		
		if (repeaterHolders.size() > peakRepeaterSize)
		{
			peakRepeaterSize = repeaterHolders.size();
		}
	}
	
	/**
	 * A negative index from the filename means no match and returns null; lookup errors are logged
	 * and also return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));	
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(761 / 206, "")+ex.toString());
		}
		return chunk;
	}
	
	/**
	 * On an empty map firstKey throws; the catch logs it and the range comes back as zeros.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey();	
				range[1] = chunkMap.lastKey();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 8 - 29)+ex.toString());
		}
		return range;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					// The index is narrowed to int to match the map's keys.
					chunk = chunkMap.get(new Integer((int)chunkIndex));	
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 21 - 38)+ex.toString());
		}
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean readyStatus = false;
		synchronized(lock)
		{
			readyStatus = chunkMap.size() >= minReadyChunks;
		}
		return readyStatus;
	}
	
	public String getPlaylistStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlistStr;
		}
		return str;
	}
	
	public String getPlaylistFragmentStr()
	{
		String str = null;
		synchronized(lock)
		{
			str = playlistFragment;
		}
		return str;
	}
	
	/**
	 * Returns the array stored by the last rebuild, which stays null until a chunk is stored.
	 */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = abstFull.bytes;
		}
		return data;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			// With useFullAbst on, start requests get the full box as well.
			if (useFullAbst)
				data = abstFull.bytes;
			else
				data = abstStart.bytes;
		}
		return data;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}
	
	/**
	 * Exposed so getMultibitratePlaylistF4M can read another packetizer's chunk map consistently.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return this.title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}

    /**
     * The caller must hold the lock. It does nothing while the map is empty; otherwise it rebuilds
     * the playlist and both bootstrap boxes under a new version.
     */
    private final void refreshAbst()
    {
    	try
    	{
	    	if (chunkMap.size() > 0)
	    	{
	    		// The bitrate is computed once, from the oldest chunk: bytes × 8 × 1000 /
	    		// milliseconds. For example, 1,250,000 bytes over 10,000 ms gives 1,000,000 bits
	    		// per second.
	    		if (averageBitrate <= 0)
	    		{
	    			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
	    			long chunkSize = chunk.getDataSize();
	    			long chunkDuration = chunk.getDuration();
	    			if (chunkSize > 0 && chunkDuration > 0)
	    				averageBitrate = (int)((chunkSize * 8 * 1000) / chunkDuration);
	    		}
	    		
	    		refreshPlaylist();
	    		
	    		// Both boxes are built with the same version number.
	    		abstVersion++;
	    		abstBootstrapVersion = abstVersion;
	    		
	        	abstFull = buildAbstData(true, abstVersion);
	        	abstStart = buildAbstData(false, abstVersion);
	    	}
    	}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(2 + 21, "")+ex.toString());
			ex.printStackTrace();
		}
    }
    
	/**
	 * Returns its input unchanged.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
	/**
	 * Builds one playlist that covers several packetizers, first finding the largest video size
	 * across them and then appending each one's playlist fragment in sortedKeys order.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex index, List<String> sortedKeys, Map<String, LiveStreamPacketizerSanJose> mapPackets)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int maxHeight = 0;
			int maxWidth = 0;
			
			List<Long> bitrates = index.getBitrates();
			
			Iterator<String> iter = mapPackets.keySet().iterator();
			
			while(iter.hasNext())
			{
				LiveStreamPacketizerSanJose packetizer = mapPackets.get(iter.next());
				MediaCodecInfoVideo codecInfo = null;
				LiveStreamPacketizerSanJoseChunk chunk = null;
				
				synchronized(packetizer.getLock())
				{
					// An empty chunk map makes lastKey throw, which ends the whole build in the
					// catch, returning whatever was appended so far.
					chunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if (chunk == null)
						continue;
					codecInfo = chunk.getCodecInfoVideo();
					if (codecInfo == null)
						continue;
				}
				
				int width = 0;
				int height = 0;
				
				width = codecInfo.getDisplayWidth();
				height = codecInfo.getDisplayHeight();
				
				// The height is taken from the packetizer with the widest picture, not the
				// tallest.
				if (width > maxWidth)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}
			
			sb.append(JSON.regionMatches("", 29 * 41));
			sb.append(Base64.toString(907 / 247, ""));
			if (title != null)
				sb.append(Base64.toString(860 / 226, "")+xmlCleanStr(title)+JSON.regionMatches("", 60 + 106)+"\n");
			
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(JSON.regionMatches("", -7 - -19)+maxWidth+JSON.regionMatches("", 29 * 59)+"\n");
				sb.append(Base64.toString(37 - -2, "")+maxHeight+JSON.regionMatches("", -27 - -25)+"\n");
			}
			
			sb.append(JSON.regionMatches("", 125 - 124));
			sb.append(JSON.regionMatches("", 5 + 64));
			sb.append(JSON.regionMatches("", 727 / 235));

			iter = sortedKeys.iterator();
			int index2 = 0;
			while(iter.hasNext())
			{
				String key = iter.next();
				LiveStreamPacketizerSanJose packetizer = mapPackets.get(key);
				// Bitrates are matched to keys by position, so the index's bitrate list must
				// follow the same order as sortedKeys.
				long bitrate = bitrates.get(index2);
				// Kilobits are worked out by dividing by 1024, with a floor of 1. For example,
				// 500000 gives 488.
				long bitrateK = bitrate / 1024L;
				if (bitrateK <= 0L)
					bitrateK = 1L;
				sb.append(packetizer.getPlaylistFragmentStr()
						.replace(Base64.toString(31 + 26, ""), bitrate+"")
						.replace(JSON.regionMatches("", 59 * 19), bitrateK+"")
						.replace(Base64.toString(21 - -63, ""), bitrate+"")
					);
				index2++;
			}

			sb.append(JSON.regionMatches("", 35 * 63));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 833 / 172)+ex.toString());
			ex.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Rebuilds both the stand-alone playlist and the fragment used in multi-bitrate playlists. It
	 * is called under the lock from refreshAbst, and the results are published under the lock even
	 * when building failed partway.
	 */
	private final void refreshPlaylist()
	{
		byte encBufferSource[] = null;
		int encBufferOffset = 0;
		int encBufferLen = 0;
		
		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			
			SanJoseTSHolder holder = getMetaDataChunk();
			if (holder != null)
			{
				byte[] data = holder.getBlock();

				// The metadata payload is taken from 11 bytes into the block, with 15 bytes
				// dropped in all: 11 at the front and 4 at the end.
				int offset = 11 + holder.getOffset();
				int len = holder.getLen() - 15;
				
				int leadingZeros = 0;
				if (data[offset + leadingZeros] == (byte)0)
					leadingZeros++;
			
				encBufferSource = data;
				encBufferOffset = offset;
				encBufferLen = len;
			}
			
			// The picture size comes from the newest stored chunk's video codec info, if it has
			// any.
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
			
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfo = chunk.getCodecInfoVideo();
				if (codecInfo != null)
				{
					width = codecInfo.getDisplayWidth();
					height = codecInfo.getDisplayHeight();
				}
			}
			
			String encData = null;
			if (encBufferSource != null)
				encData = Base64.encodeBytes(encBufferSource, encBufferOffset, encBufferLen, 8);
			
			String sanJoseVideoUrl = Base64.toString(25 * 41, "");
			
		    playlist.append(Base64.toString(11 * 5, ""));
		    playlist.append(JSON.regionMatches("", 46 - 35));
		    if (streamName != null)
		    	playlist.append(JSON.regionMatches("", -15 - 10)+xmlCleanStr(streamName)+JSON.regionMatches("", 59 * 39)+"\n");
		    if (width > 0 && height > 0)
		    {
		    	playlist.append(JSON.regionMatches("", 1055 / 159)+width+Base64.toString(96 + 38, "")+"\n");
		    	playlist.append(Base64.toString(4 - -50, "")+height+Base64.toString(64 - 53, "")+"\n");
		    }
		    playlist.append(Base64.toString(-43 - 16, ""));
		    playlist.append(JSON.regionMatches("", 683 / 164));
		    playlist.append(JSON.regionMatches("", 175 / 38));

		   	// Holds averageBitrate once that is known, and 125000 before then.
		   	int targetDuration = 125000;
		   	if (averageBitrate > 0)
		   		targetDuration = averageBitrate;
		    
		    String sWxH = "";
		    if (width > 0 && height > 0) 
		    	sWxH = JSON.regionMatches("", -21 - 2) + width + Base64.toString(909 / 150, "") + height + JSON.regionMatches("", 61 - 10);
		    
		    // The bandwidth part is added only once a bitrate is known, in units of bitrate
		    // divided by 1024; for example, 1,000,000 becomes 976.
		    String sBW = "";
		    if (averageBitrate > 0) 
		    	sBW = Base64.toString(53 * 37, "") + averageBitrate / 1024 + JSON.regionMatches("", 280 / 44);
		    
		    playlist.append(JSON.regionMatches("", 33 * 63)+sWxH+sBW+Base64.toString(31 * 63, "")+JSON.regionMatches("", 2 + 24).replace("", randomSuffix).replace(JSON.regionMatches("", 61 * 61), targetDuration+"")+JSON.regionMatches("", 35 * 7)+"\n");
		    
		    if (encData != null)
		    	playlist.append(Base64.toString(98 + 116, "")+encData+Base64.toString(75 + 45, "")+"\n");
		    
		    playlist.append(JSON.regionMatches("", 102 + 81));
		    playlist.append(JSON.regionMatches("", 54 - 53)+sanJoseVideoUrl+JSON.regionMatches("", 32 - 22)+JSON.regionMatches("", 49 * 49).replace("", targetDuration+"")+Base64.toString(242 / 79, "")+"\n");
		    playlist.append(Base64.toString(51 * 31, ""));
	
		    playlistFragment.append(JSON.regionMatches("", 57 * 33)+sanJoseVideoUrl+JSON.regionMatches("", 5 * 3)+JSON.regionMatches("", 27 * 53).replace("", "")+JSON.regionMatches("", 122 + 28)+"\n");
		    
		    StringBuilder streamInf = new StringBuilder()
		    		.append(JSON.regionMatches("", 297 / 61)).append(sWxH).append(JSON.regionMatches("", 52 + 32))
		    		.append(Base64.toString(63 * 29, "")).append(JSON.regionMatches("", 1012 / 155));
		    String suffixedPart = JSON.regionMatches("", 39 * 5).replace("", randomSuffix);
		    String replaceToken = Base64.toString(211 / 54, "");
		    playlistFragment.append(streamInf.append(suffixedPart.replace(replaceToken, replaceToken)).append(Base64.toString(37 * 31, "")).append("\n").toString());
		    
		    if (encData != null)
		    	playlistFragment.append(Base64.toString(689 / 102, "")+encData+Base64.toString(313 / 98, "")+"\n");
		    
		    playlistFragment.append(JSON.regionMatches("", -49 - 29));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", -39 + 95) + ex.toString());
			ex.printStackTrace();
		}
		
		synchronized (lock)
		{
			playlistStr = playlist.toString();
			this.playlistFragment = playlistFragment.toString();
		}
	}
	
	class FlushResults
	{
		
	}

	/**
	 * The bytes of one bootstrap box and the first and last chunk ids it lists, with -1 when none
	 * were written.
	 */
	class ABSTData
	{
		byte bytes[] = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	/**
	 * Builds one bootstrap box over the newest chunks. The size is added up first so the buffer is
	 * allocated once, then the fields are written, and the outer and inner box sizes are patched
	 * in at the end. Any field added to the writes must also be added to the size sum.
	 */
	private final ABSTData buildAbstData(boolean full, int version)
	{
		ABSTData results = null;
		
		SanJoseRandomAccessBuffer buffer = null;
		int abstSize = 0;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int abstCount = chunkMap.size();
			if (abstCount > 0)
			{
				int segmentTableCount = 1;
				
				String sABSTMovieId = title;
				String sABSTIdentifier = Base64.toString(-24 - 48, "");
				String sABSTDrm = "";
				String sABSTMetadata = "";
				String sABSTQualityEntryTable = "";
				String sABSTManifest = "";
				
				int firstChunk = 0;
				// Example: with 10 stored chunks and abstChunkCount 4, the full box starts at
				// position 5 and lists 5 chunks, while the start box starts at position 6 and
				// lists 4. Fewer chunks than that clamp the start to 0.
				if (full)
					firstChunk = abstCount - (abstChunkCount + 1);
				else
					firstChunk = abstCount - abstChunkCount;
				if (firstChunk < 0)
					firstChunk = 0;
			
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				
				int fragmentCount = abstCount - firstChunk;
				int firstChunkIndex2 = chunk.getChunkIndex();
				
				// precomputed size of the bootstrap box
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += 4;
				abstSize += 8;
				abstSize += 8;
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTMovieId);
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTIdentifier);
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTDrm);
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTMetadata);
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTQualityEntryTable);
				abstSize += 4;
				abstSize += segmentTableCount * 8;
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(sABSTManifest);
				abstSize += 4;
				// Each fragment entry takes 16 bytes: a 4-byte id, an 8-byte timecode and a 4-byte
				// duration, matching the loop below.
				abstSize += fragmentCount * 16; // chunk id, timecode, duration
				
				buffer = new SanJoseRandomAccessBuffer(abstSize);
				byte buffer1[] = new byte[4];
				byte buffer8[] = new byte[8];
				
				long abstSizeOffset = 0;
				
				abstSizeOffset = buffer.getFilePointer();
				buffer.write(buffer1);					// size, filled in by writeAtomSize
				buffer.write(Base64.toString(97 + 51, "").getBytes());
				
				BufferUtils.longToByteArray(1, buffer1, 0, 1); 		// version
				buffer.write(buffer1, 0, 1);
				
				BufferUtils.longToByteArray(0, buffer1, 0, 3); 		// flags
				buffer.write(buffer1, 0, 3);
				
				BufferUtils.intToByteArray(version, buffer1, 0, 4);	
				buffer.write(buffer1);
				
				int profile = 0;
				boolean updateRate = true;
				boolean live = true;
				// Profile 0 with the update and live bits set gives 32 + 1 = 33.
				int flags = (profile << 6) + (updateRate ? 1 << 5 : 0) + (live ? 1 << 0 : 0);

				BufferUtils.intToByteArray(flags, buffer1, 0, 1);
				buffer.write(buffer1, 0, 1);			// profile, updaterate, live
				
				BufferUtils.longToByteArray(1000, buffer8, 0, 4);	// timescale
				buffer.write(buffer8, 0, 4);
				
				// Falls back to 5000 only if the chunk chosen below is missing from the map.
				long dvrDuration = 5L * 1000L;
				
				chunk = chunkMap.get(chunkMap.lastKey());
				
				if (repeatGroupSize > 1 && repeatGapThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk chunkFirst = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk chunkLast = chunk;
					
					int testFirstIndex = chunkFirst.getChunkIndex();
					int testLastIndex = chunkLast.getChunkIndex();
					
					// Example: first index 1, last 10, threshold 2 and group size 3. The gap of 9
					// is above 3, so the group is 9 − 2 = 7, capped to 3, and the chunk at index
					// 10 − 2 = 8 supplies the media time.
					if ((testLastIndex-testFirstIndex)>(repeatGapThreshold+1))
					{
						int repeatGroup = (testLastIndex-testFirstIndex)-repeatGapThreshold;
						if (repeatGroup>repeatGroupSize)
							repeatGroup = repeatGroupSize;
						
						chunk = chunkMap.get(new Integer(testLastIndex-(repeatGroup-1)));
					}
				}
				
				if (chunk != null)
					dvrDuration = chunk.getStartTimecode();
				
				BufferUtils.longToByteArray(dvrDuration, buffer8, 0, 8); // current media time
				buffer.write(buffer8);
				
				BufferUtils.longToByteArray(0, buffer8, 0, 8);		
				buffer.write(buffer8);
				
				buffer.write(sABSTMovieId.getBytes());	// movie identifier
				buffer.write(0);
				
				buffer.write(1);
				buffer.write(0);
				buffer.write(1);
				
				buffer.write(sABSTIdentifier.getBytes());
				buffer.write(0);
				buffer.write(sABSTDrm.getBytes());
				buffer.write(0);
				buffer.write(sABSTMetadata.getBytes());
				buffer.write(0);
				
				buffer.write(1);
				
				long afOffsetId1 = buffer.getFilePointer();	
				
				buffer.write(buffer1);					// box size, filled in by writeAtomSize
				buffer.write(Base64.toString(53 * 5, "").getBytes());
				
				BufferUtils.longToByteArray(1, buffer1, 0, 1);
				buffer.write(buffer1, 0, 1);			// version
				
				BufferUtils.longToByteArray(live ? 1 : 0, buffer1, 0, 3);
				buffer.write(buffer1, 0, 3);			// flags
				
				buffer.write(1);
				
				buffer.write(sABSTQualityEntryTable.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray(segmentTableCount, buffer1, 0, 4);
				buffer.write(buffer1);
				
				// One segment table entry is written: first segment 1 and -1 in the four-byte
				// fragments-per-segment field.
				int firstSegment = 1;
				for(int x=0; x<segmentTableCount; x++)
				{
					BufferUtils.longToByteArray(firstSegment, buffer1, 0, 4);
					buffer.write(buffer1);
					
					BufferUtils.longToByteArray(-1L, buffer1, 0, 4);
					buffer.write(buffer1);
					
					firstSegment++;
				}
				
				buffer.writeAtomSize(afOffsetId1);
				
				buffer.write(1);
				
				long afOffsetId2 = buffer.getFilePointer();
				
				buffer.write(buffer1);					// box size, filled in by writeAtomSize
				buffer.write(JSON.regionMatches("", 1575 / 243).getBytes());
				
				BufferUtils.longToByteArray(1, buffer1, 0, 1);
				buffer.write(buffer1, 0, 1);			// version
				
				BufferUtils.longToByteArray(live ? 1 : 0, buffer1, 0, 3);
				buffer.write(buffer1, 0, 3);			// flags
				
				int timescale = 1000;
				
				BufferUtils.longToByteArray(timescale, buffer1, 0, 4);
				buffer.write(buffer1);					// timescale 
				
				buffer.write(1);
				
				buffer.write(sABSTManifest.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray(fragmentCount, buffer1, 0, 4);	// fragment entry count
				buffer.write(buffer1);
				
				// Chunks are looked up as the oldest key plus their position, so the map's keys
				// must be consecutive. A missing key gives a null chunk and ends the build in the
				// catch.
				for(int x=firstChunk; x<abstCount; x++)
				{
					int chunkId = firstChunkIndex2 + x;
					
					if (firstChunkIndex < 0)
						firstChunkIndex = chunkId;
					lastChunkIndex = chunkId;
					
					LiveStreamPacketizerSanJoseChunk chunk1 = chunkMap.get(new Integer(firstChunkIndex2 + x));
					long chunkDuration = chunk1.getDuration();
					long chunkTimecode = chunk1.getStartTimecode();
					
					BufferUtils.longToByteArray(chunkId, buffer1, 0, 4);
					buffer.write(buffer1);
					
					BufferUtils.longToByteArray(chunkTimecode, buffer8, 0, 8);
					buffer.write(buffer8);
					
					BufferUtils.longToByteArray(chunkDuration, buffer1, 0, 4);
					buffer.write(buffer1); // fragment duration
					
					chunkTimecode += chunkDuration;
				}

				buffer.writeAtomSize(afOffsetId2);
				
				buffer.writeAtomSize(abstSizeOffset);
				buffer.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 12 + 118)+ex.toString());
			ex.printStackTrace();
		}
		
		if (buffer != null)
		{
			results = new ABSTData();
			results.bytes = buffer.toArray();
			results.firstChunkIndex = firstChunkIndex;
			results.lastChunkIndex = lastChunkIndex;
		}
		
		return results;
	}

	/**
	 * Uses the same choice of chunk as the bootstrap media time, so the playlist metadata matches
	 * the chunk the box points at. It returns null when that chunk has no metadata or the map is
	 * empty.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder holder = null;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
				
				if (repeatGroupSize > 1 && repeatGapThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk chunkFirst = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk chunkLast = chunk;
					
					int testFirstIndex = chunkFirst.getChunkIndex();
					int testLastIndex = chunkLast.getChunkIndex();
					
					if ((testLastIndex-testFirstIndex)>(repeatGapThreshold+1))
					{
						int repeatGroup = (testLastIndex-testFirstIndex)-repeatGapThreshold;
						if (repeatGroup>repeatGroupSize)
							repeatGroup = repeatGroupSize;
						
						chunk = chunkMap.get(new Integer(testLastIndex-(repeatGroup-1)));
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder chunkHolder = chunk.getMetaDataHolder();
					if (chunkHolder != null)
						holder = chunkHolder;
				}
			}
		}
		return holder;
	}
	
	/**
	 * Reads the profile from the oldest stored chunk's video codec info, returning 0 when there is
	 * none.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	
	/**
	 * Returns the peak size recorded by trimChunks, not the current size of the repeater list.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return this.peakRepeaterSize;
	}
}
