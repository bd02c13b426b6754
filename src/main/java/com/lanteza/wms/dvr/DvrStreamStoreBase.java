/*
 * Abstract per-stream DVR store. It accepts groups of audio, video and data packets, rejects
 * groups with bad durations or audio/video drift, maps packet timecodes to DVR time through a
 * DvrTimeMapper and derives UTC times. Each chunk is written as an artifact in a container chosen
 * by the chunker, and the resulting manifest entries go to the DVR manager. Chunks are read back
 * through a fallback chain: memory cache, subclass storage, an optional media cache, then repeater
 * origins. init must run first; the recording flags then decide whether storeChunks and
 * storeOnMetadata accept input. Manifest and timing state change under this object's monitor,
 * while the listener list has its own lock and is copied before each notification.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Class handed to every logger lookup in this store.
	 */
	private static final Class<DvrStreamStoreBase> selfClass = DvrStreamStoreBase.class;

    /**
     * When enabled, logState writes every flag after each recording-state transition; read from
     * configuration in initProperties.
     */
    private boolean logStateChanges = false;
    /**
     * When enabled, each lookup and each successful retrieval source is logged at info level.
     */
    private boolean logRetrievals = false;
    /**
     * When enabled, retrieveChunk logs a complete miss together with the first and last manifest
     * entries of that type.
     */
    private boolean logFailedRetrievals = false;
    
	/**
	 * Turns packet holders into DvrChunk objects. While it is null, the store methods get no
	 * chunk, log a warning and return null.
	 */
	protected IDvrPacketConverter packetConverter = null;

    /**
     * Created at the end of init and seeded with the manifest's next DVR time. While it is null,
     * resetTimeMap does nothing.
     */
    private DvrTimeMapper timeMapper = null;

	/**
	 * Largest allowed start difference between audio and video, and the largest amount an audio
	 * chunk may run longer than its video chunk. For data it only produces a warning.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Chunks of either track whose duration exceeds this are rejected as a whole group.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	/**
	 * Invalid-group detail logging; numInvalidChunksLogged counts the groups logged and stops
	 * further logging at the cap, except that a cap of 0 means unlimited.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	
	/**
	 * Same scheme as the invalid-chunk logging, but for accepted groups, logged at info level.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

    /**
     * If a track's start timecode differs from where the previous chunk of that track ended by
     * more than this, the time map is resynced. For example, an expected 24000 and an actual 24150
     * gives 150 and no resync.
     */
    protected int packetDeltaToTriggerTimeReset = 200;
    /**
     * Only checked once a resync has already been triggered, so a notification needs the delta to
     * exceed both thresholds. With thresholds 200 and 500, a delta of 300 resyncs silently.
     */
    protected int packetDeltaToNotify = 200;
    /**
     * Default of 108000 seconds, which is 30 hours; the value can be overridden from configuration
     * and is used by the stopIfMaximumRecordingReached hook.
     */
    protected long maxRecordingLengthSeconds = 108000L;
    
    /**
     * Optional hook built from a configured class name; when present, it may replace the baseline
     * UTC chosen in determineUtcTimes.
     */
    protected IDvrChunkUtcDelegate utcDelegate = null;
    
    /**
     * Values placed here before init are kept and reapplied over the manager's properties by
     * initProperties.
     */
    protected WMSProperties properties = new WMSProperties();
    
	/**
	 * Stores only the manager and the stream name; the store cannot be used until init has run.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * The order is fixed. Properties come first because caching, the chunker and logging read
	 * them; the manifest must exist before the time mapper is seeded from it.
	 */
	public void init()
	{
        // lock the store to prevent concurrent access during initialization
		synchronized(this)
		{
	    	// Log prefix used by every message; it stays empty until this line runs.
	    	this.contextString = dvrManager.getContextStr() + "" + streamName;
	    	
	    	// logStateChanges is only set in initProperties, so on a first init this call writes
	    	// nothing.
	    	logState(JSON.regionMatches("", 218 / 49));
	    	
            // The storage system, cache, converter and purge controller all depend on values that
            // initProperties reads.
            initProperties();
            initializeStorageSystem();
            initChunkCaching();
            initPacketConverter();
            initPurgeController();

            // create the chunker with the default chunk duration from the properties
            chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
            
            // Subclasses assign the manifest here; the manifest accessors and
            // getNextDvrTimeFromManifest below depend on it.
            createManifest();
            
            // New recordings continue after whatever the loaded manifest already holds.
            long currentDvrTime = getNextDvrTimeFromManifest();
            
            this.timeMapper = new DvrTimeMapper(currentDvrTime);
		}
	}
	
	/**
	 * Prepares subclass storage. createChunkArtifact calls fileSystem with no null check, so
	 * fileSystem must be ready before any chunk is stored.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * May leave purgeController null; changeCurrentTime skips purge updates in that case.
	 */
	protected abstract void initPurgeController();
	
    /**
     * Default converter; subclasses can override this to supply their own.
     */
    protected void initPacketConverter()
    {
		this.packetConverter = new DvrPacketConverter();
    }

    /**
     * Reads chunkMemoryCacheClass, so it must run after initProperties. A null cache only disables
     * caching, because addChunk and the cache helpers check for it.
     */
    protected void initChunkCaching()
    {
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
    }
    
    /**
     * Rebuilds properties from the manager with the store's own initial values layered on top,
     * then reads every tunable. For example, if the manager gives a key the value 5 and the
     * initial properties give it 7, the result is 7.
     */
    protected void initProperties()
    {
    	DvrApplicationContext appContext = resolveApplicationContext();

    	// cache the initialized properties so that we can re-apply them after reloading the app properties
    	WMSProperties initPropertiesCache = new WMSProperties();
    	// The copy is needed because the clear below would otherwise discard the initial values.
    	initPropertiesCache.putAll(this.properties);

    	// clear the current properties
	    this.properties.clear();
	    // apply properties in the following order
	    // - merge properties that were resolved by the dvr manager first
	    this.properties.putAll(dvrManager.getProperties());
	    // - apply initial properties from dvr factory creation last
	    this.properties.putAll(initPropertiesCache);

	    // Seconds per storage container handed to the chunker in init; defaults to 600.
	    chunkGroupingSeconds = properties.getPropertyInt(Base64.toString(3 * 3, ""), 600);

		// Each tunable is read with the current field default as its fallback, so a missing key
		// keeps the value declared above.
		allowableAVPacketDelta = properties.getPropertyInt(JSON.regionMatches("", -17 - -56), 2000);

		allowableMaximumChunkDuration = properties.getPropertyInt(JSON.regionMatches("", 45 * 27), 120000);

        // Resync and notify thresholds compared in storeChunks against the gap between expected
        // and actual start timecodes.
        packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.regionMatches("", 1 - 45), 200);
        packetDeltaToNotify = properties.getPropertyInt(Base64.toString(11 * 49, ""), 200);

		// A cap of 0 here makes invalid-chunk detail logging unlimited.
		maxInvalidChunksLogged = properties.getPropertyInt(JSON.regionMatches("", 233 / 53), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.toString(47 + 79, ""), logInvalidChunkDetails);
		// With a filter set, detail logging stays on only for a base stream name that equals the
		// filter or fully matches it as a regex.
		String filterStreamName = properties.getPropertyStr(JSON.regionMatches("", 16 + 108), null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(filterStreamName))
			logInvalidChunkDetails =  streamNameMatches(dvrManager.getStreamBaseName(), filterStreamName);

		maxValidChunksLogged = properties.getPropertyInt(JSON.regionMatches("", 837 / 129), 10);
		logValidChunkDetails = properties.getPropertyBoolean(JSON.regionMatches("", 63 * 37), logValidChunkDetails);
		filterStreamName = properties.getPropertyStr(Base64.toString(33 * 27, ""), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(filterStreamName))
			logValidChunkDetails =  streamNameMatches(dvrManager.getStreamBaseName(), filterStreamName);

		// An empty or missing origin from the application context falls back to the application
		// instance's repeater origin.
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if(repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		// An empty class name is passed to the factory, which then chooses its own cache.
		chunkMemoryCacheClass = this.properties.getPropertyStr(JSON.regionMatches("", -45 - -63), "");
		manifestPersisterClass = this.properties.getPropertyStr(JSON.regionMatches("", 98 + 68), "");
		// When true and the group has audio, determineUtcTimes uses audio as the UTC baseline;
		// otherwise video is the baseline.
		useVideoUtc = this.properties.getPropertyBoolean(JSON.regionMatches("", 37 * 17), useVideoUtc);
		useFirstPacketUtc = this.properties.getPropertyBoolean(Base64.toString(5 + 34, ""), useFirstPacketUtc);
		
		// The delegate is built only when a class name is configured; otherwise utcDelegate keeps
		// its previous value.
		String utcDelegateClass = this.properties.getPropertyStr(JSON.regionMatches("", 21 + 99), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		
		this.mediaCacheEnabled = this.properties.getPropertyBoolean(Base64.toString(27 * 35, ""), this.mediaCacheEnabled);
		this.readerClass = this.properties.getPropertyStr(JSON.regionMatches("", -61 - 14), this.readerClass);
		
		this.logStateChanges = this.properties.getPropertyBoolean(JSON.regionMatches("", 306 / 84), this.logStateChanges);
		this.logRetrievals = this.properties.getPropertyBoolean(Base64.toString(707 / 134, ""), this.logRetrievals);
		this.logFailedRetrievals = this.properties.getPropertyBoolean(JSON.regionMatches("", 168 / 50), this.logFailedRetrievals);
		
		// The manager's window is the fallback, and a store-level property overrides it.
		this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = this.properties.getPropertyInt(JSON.regionMatches("", 50 + 87), this.dvrWindowSeconds);
		
	    // Read as a long so large second counts do not overflow.
	    this.maxRecordingLengthSeconds = properties.getPropertyLong(JSON.regionMatches("", 798 / 184), maxRecordingLengthSeconds);

		// The general flag is the default for the event-specific flag, and only the event-specific
		// flag decides. When set, a fixed prefix plus 8 random characters is generated again on
		// each initProperties call.
		boolean cupertinoRandom = properties.getPropertyBoolean(JSON.regionMatches("", 96 + 115), false);
		boolean eventCupertinoRandom = properties.getPropertyBoolean(JSON.regionMatches("", 42 - 6), cupertinoRandom);
		if(eventCupertinoRandom)
			this.cupertinoRandomName = JSON.regionMatches("", -54 - 40) + HTTPStreamerUtils.getRandomString(8);
		
		boolean smoothRandom = properties.getPropertyBoolean(Base64.toString(37 * 45, ""), false);
		boolean eventSmoothRandom = properties.getPropertyBoolean(JSON.regionMatches("", -17 - 57), smoothRandom);
		if(eventSmoothRandom)
			this.smoothRandom = JSON.regionMatches("", 6 - -33) + HTTPStreamerUtils.getRandomString(8)+"";

		boolean sanJoseRandom = properties.getPropertyBoolean(Base64.toString(583 / 140, ""), false);
		boolean eventSanJoseRandom = properties.getPropertyBoolean(Base64.toString(646 / 121, ""), sanJoseRandom);
		if(eventSanJoseRandom)
			this.sanJoseRandom = Base64.toString(125 + 100, "") + HTTPStreamerUtils.getRandomString(8);

		// The repeater line is written whenever an origin is known; the configuration summary is
		// built only when info logging is enabled.
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);

		if(repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.toString(29 * 15, ""), JSON.regionMatches("", -24 - -13), getContextStr(), repeaterChunkOriginUrl));
		
		if (logger.isInfoEnabled())
		{
			// Collects one formatted line per key setting, and the random name parts only when
			// generated, then logs them as one message.
			List<String> configuration = new ArrayList<String>();
			configuration.add(String.format(JSON.regionMatches("", 263 / 83), JSON.regionMatches("", 80 - 70), this.chunkGroupingSeconds));
			configuration.add(String.format(Base64.toString(-41 - 10, ""), Base64.toString(41 * 15, ""), this.allowableAVPacketDelta));
			configuration.add(String.format(JSON.regionMatches("", 2 - 54), JSON.regionMatches("", 63 - -11), this.packetDeltaToTriggerTimeReset));
			configuration.add(String.format(JSON.regionMatches("", 266 / 68), Base64.toString(33 * 27, ""), this.packetDeltaToNotify));

			if(eventCupertinoRandom)
				configuration.add(String.format(Base64.toString(217 / 36, ""), this.cupertinoRandomName));
			if(eventSmoothRandom)
				configuration.add(String.format(Base64.toString(29 * 9, ""), this.smoothRandom));
			if(eventSanJoseRandom)
				configuration.add(String.format(JSON.regionMatches("", 112 + 126), this.sanJoseRandom));
			
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(174 / 49, ""), Base64.toString(156 / 34, ""), getContextStr(), configuration));
		}
    }
	
	/**
	 * An empty pattern matches every name, and an exact match returns true. Otherwise
	 * String.matches requires a full-regex match, so "cam.*" matches "cam1". An invalid regex or a
	 * null stream name throws, the exception is swallowed, and the result is false.
	 */
	private final boolean streamNameMatches(String streamName, String filterPattern)
    {
		if (StringUtils.isEmpty(filterPattern))
			return true;
	        
		if (filterPattern.equals(streamName))
			return true;
			
		try
		{
			if (streamName.matches(filterPattern))
				return true;
		}
		catch(Exception ex)
		{
		}
		
		return false;
    }
	
	/**
	 * Without an application instance, an empty context is built so the origin lookup in
	 * initProperties still has an object to query.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		return appInstance == null ? new DvrApplicationContext(null) : appInstance.getDvrApplicationContext();
	}
	
	/**
	 * No cleanup at this level.
	 */
	public void shutdown()
	{
	}

    /**
     * Returns the later of the DVR times of manifest types 8 and 9, or 0 when there is no manifest
     * or neither channel exists. For example, 60500 and 60000 give 60500. Data channels are not
     * consulted.
     */
    protected long getNextDvrTimeFromManifest()
    {
        long videoStartTime = 0;
        long audioStartTime = 0;
        long dataStartTime = 0;

        long dvrTime = 0;

        // if there is a manifest, get the start time from there
        if (this.manifest != null)
        {
            DvrChannelManifest channel = this.manifest.getManifestChannel(8);
            if (channel != null)
                audioStartTime = channel.getDvrTime();

            channel = this.manifest.getManifestChannel(9);
            if (channel != null)
                videoStartTime = channel.getDvrTime();
        }

        // take the greater of the start times
        dvrTime = videoStartTime;
        if (audioStartTime > dvrTime)
            dvrTime = audioStartTime;

        return dvrTime;
    }
    
    public abstract void createManifest();

    /**
     * Removes every match of a fixed regex from the name.
     */
    protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(JSON.regionMatches("", 105 + 95), "");
	}

	/**
	 * These four queries report false until a manifest exists.
	 */
	public boolean hasVideo()
    {
    	if (manifest != null)
    		return manifest.hasVideo();
		return false;
    }
    
    public boolean hasAudio()
    {
    	if (manifest != null)
    		return manifest.hasAudio();
		return false;
    }
    
    public boolean hasData()
    {
    	if (manifest != null)
    		return manifest.hasData();
		return false;
    }
    
    public boolean hasOnMetadata()
    {
    	if (manifest != null)
    		return manifest.hasOnMetadata();
		return false;
    }

    /**
     * Permission flag, separate from the recording state; storeChunks requires both.
     */
    public boolean canRecord()
	{
		return canRecord;
	}
	
	/**
	 * Refused while recording, in which case only a warning is logged. The manifest must already
	 * exist, because it is refreshed directly. No state-change notification is sent.
	 */
	public void setCanRecord(boolean value)
	{
		if (!isRecording())
		{
			this.canRecord = value;
        	
        	// update the manifest
        	manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(1480 / 245, ""), JSON.regionMatches("", 1335 / 227), getContextStr()));
		}
		
		logState(Base64.toString(5 + 32, ""));
	}

	public boolean canPlay()
	{
		return canPlay;
	}
	
	/**
	 * Unlike setCanRecord, this takes effect at any time; it also requires a manifest.
	 */
	public void setCanPlay(boolean value)
	{
		this.canPlay = value;
    	
    	// update the manifest
    	manifest.refreshManifest();
    	
    	logState(JSON.regionMatches("", -13 - 60));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}
	
	/**
	 * The flag is written into the manifest immediately through refreshManifest.
	 */
	public void setHasEncryption(boolean value)
	{
		this.hasEncryption = value;
    	
    	// update the manifest
    	manifest.refreshManifest();

    	logState(Base64.toString(63 * 7, ""));
	}

	/**
	 * These flags are plain fields read without locking.
	 */
	public boolean isRecordingPaused()
    {
    	return this.isRecordingPaused;
    }

    public boolean isRecording()
    {
    	return this.isRecording;
    }
    
    public boolean isLive()
    {
    	return this.isLive;
    }
    
    public boolean isLoaded()
    {
    	return this.isManifestLoaded;
    }
    
	/**
	 * Succeeds only when recording is permitted and not already active. The pause flag is left as
	 * it is, so a pause set earlier still keeps storeChunks rejecting input after start.
	 */
	public boolean startRecording()
	{
		boolean recordingStarted = false;

		if (canRecord() && !isRecording())
		{
			this.isRecording = true;
	    	this.isLive = true;
	    	
	    	notifyStateChange();
			recordingStarted = true;
		}
		else if (!canRecord())
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(13 * 35, ""), Base64.toString(29 * 21, ""), getContextStr()));
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 25 + 6), Base64.toString(31 + 106, ""), getContextStr()));
		
		logState(JSON.regionMatches("", 221 / 70));
		
		return recordingStarted;
	}
	
	/**
	 * Sends a snapshot of all five flags to the manager, keyed by stream name.
	 */
	private final void notifyStateChange()
	{
    	DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
    	this.dvrManager.stateChange(streamName, state);
	}

	/**
	 * Does not check isRecording, so a store can be paused before recording starts. resetTimeMap
	 * reseeds the mapper with the manifest's next DVR time.
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean recordingPausedSuccess = false;

		if (!isRecordingPaused())
		{
			this.isRecordingPaused = true;
			
			notifyStateChange();
	        // Need to reset timecode mapper so that time can match up when recording is resumed
			resetTimeMap();
			
			recordingPausedSuccess = true;
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 63 + 13), JSON.regionMatches("", 707 / 118), getContextStr()));
		
		logState(Base64.toString(6 - -41, ""));
		
		return recordingPausedSuccess;
	}

	/**
	 * Only clears the flag and notifies. The next stored group is still checked against the
	 * expected packet times kept from before the pause.
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean recordingResumedSuccess = false;

		if (isRecordingPaused())
		{
			this.isRecordingPaused = false;
			
			notifyStateChange();
			
			recordingResumedSuccess = true;
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 7 * 47), Base64.toString(47 * 49, ""), getContextStr()));

		logState(JSON.regionMatches("", -4 - 19));
		
		return recordingResumedSuccess;
	}
	
	/**
	 * Clears pause, recording and live together. The expected packet times are kept.
	 */
	@Override
	public boolean stopRecording()
	{
		boolean recordingStoppedSuccess = false;

		if (isRecording())
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
	    	this.isLive = false;
	    	
	    	notifyStateChange();
			
			recordingStoppedSuccess = true;
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 102 + 22), Base64.toString(69 + 120, ""), getContextStr()));

		logState(JSON.regionMatches("", 25 * 27));
		
		return recordingStoppedSuccess;
	}
	
	@Override
    public void start()
    {
    }
	
	/**
	 * Takes the same lock as storeChunks, so a reset cannot interleave with a group being stored.
	 */
	@Override
    public void reset()
    {
		synchronized(this)
		{
	        // Need to reset timecode mapper so that time can match up when stream is restarted
			resetTimeMap();
	    	
		}
    }
	
	/**
	 * Returns info with index -1 when the group is rejected; otherwise it carries the manifest
	 * index and the per-track DVR, packet and UTC start times. Video, audio and data share one
	 * index. Manifest entries are built under the lock, handed to the manager after it, and
	 * followed by any discontinuity notice.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vChunkSize, DvrPacketHolder videoPackets, int aChunkSize, DvrPacketHolder audioPackets, int dataChunkSize, DvrPacketHolder dataPackets)
	{
		int index = -1;
		boolean badChunk= false;
		boolean resyncTimeMap = false;
		boolean notifyDiscontinuity = false;
		long expectedDvrTime = 0;
		long expectedPacketTime = 0;
		long expectedUtcTime = 0;
		long nextPacketTimeFromVideo = 0;
		long nextPacketTimeFromAudio = 0;
		TimeMapRecord timeMapRecord = null;
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
        
        // Stays -1 unless some track actually produces a manifest entry.
        long maxStartTimecode = -1;
        
		// check for recording status and ignore the chunks when not recording
		DvrChunkStorageInfo info = new DvrChunkStorageInfo();
		// Stays -1 if every per-track store returns null, even though the group passed validation.
		info.index = -1;

		// Checked before taking the lock, with the same state gate as storeOnMetadata.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(47 * 17, ""), Base64.toString(-1 - 31, ""), getContextStr(), (videoPackets == null) ? 0 : videoPackets.getPacketTimecode(), vChunkSize));
			
			logState(JSON.regionMatches("", 47 * 9));
			
            return new DvrChunkStorageInfo(-1);
		}

        synchronized (this)
        {
        	long audioPacketTime = 0;
        	long videoPacketTime = 0;
        	long dataPacketTime = 0;
        	
    		boolean hasAudioPackets = false;
    		boolean hasVideoPackets = false;
    		boolean hasDataPackets = false;
    		
    		// A null holder means that track is absent from this group; its timecode stays 0 and
    		// is never compared.
    		if (audioPackets != null)
    		{
    			hasAudioPackets = true;
    			audioPacketTime = audioPackets.getPacketTimecode();
    		}
    		
    		if (videoPackets != null)
    		{
    			hasVideoPackets = true;
    			videoPacketTime = videoPackets.getPacketTimecode();
    		}
    		
    		if (dataPackets != null)
    		{
    			hasDataPackets = true;
    			dataPacketTime = dataPackets.getPacketTimecode();
    		}
    		
        	// determine utc times for the chunks from the packets and fill in utc timecodes that are missing that can be derived
            DvrRelatedTimecodes utcTimecodes = determineUtcTimes(audioPackets, videoPackets, dataPackets);
    		
            /*
             * Validate the chunk.
             */
    		if (hasVideoPackets)
    		{
    			// A track that is present must have a positive duration.
    			if (vChunkSize <= 0)
				{
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(77 + 63, ""), JSON.regionMatches("", -49 - -9), getContextStr(), vChunkSize));
    				badChunk = true;
				}
    		}
    		if (hasAudioPackets)
    		{
    			if (aChunkSize <= 0)
				{
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 1533 / 221), Base64.toString(57 * 33, ""), getContextStr(), aChunkSize));
    				badChunk = true;
				}
    		}

    		if (hasVideoPackets)
    		{
    			if (vChunkSize > allowableMaximumChunkDuration)
				{
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(871 / 240, ""), Base64.toString(61 * 37, ""), getContextStr(), vChunkSize, allowableMaximumChunkDuration));
    				badChunk = true;
				}
    		}

    		if (hasAudioPackets)
    		{
    			if (aChunkSize > allowableMaximumChunkDuration)
				{
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 2 + 38), JSON.regionMatches("", 55 - 33), getContextStr(), aChunkSize, allowableMaximumChunkDuration));
    				badChunk = true;
				}
    		}
    		
    		// Audio and video starts must lie within allowableAVPacketDelta. For example, 10040
    		// and 10000 give 40, which passes with the default 2000.
    		if (hasAudioPackets && hasVideoPackets)
    		{
    			long avMismatch = Math.abs(audioPacketTime - videoPacketTime);
    			if (avMismatch > allowableAVPacketDelta)
    			{
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 127 - 122), Base64.toString(31 + 80, ""), getContextStr(), avMismatch, allowableAVPacketDelta, audioPacketTime, videoPacketTime));
        			badChunk = true;
    			}
    			else
    			{
    				// The subtraction is signed, so only audio running longer is rejected. An
    				// audio chunk of 6000 and a video chunk of 3000 give 3000 and fail; the
    				// reverse gives -3000 and passes.
    				long deltaChunkSize = aChunkSize - vChunkSize;
    				if (deltaChunkSize > allowableAVPacketDelta)
    				{
            			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 1048 / 239), JSON.regionMatches("", 806 / 148), getContextStr(), deltaChunkSize, allowableAVPacketDelta, aChunkSize, vChunkSize));
            			badChunk = true;
        			}
    			}
    		}
    		
    		// A rejected group changes no expected times, time map or manifest state.
    		if (badChunk)
    		{
    			if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
    			{
    				numInvalidChunksLogged++;
    				logChunk(Level.WARN, Base64.toString(21 + 123, ""), vChunkSize, videoPackets, aChunkSize, audioPackets, dataChunkSize, dataPackets);
    			}
    			return new DvrChunkStorageInfo(-1);
    		}

    		// Counts accepted groups against their own cap before the group is stored.
    		if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
    		{
    			numValidChunksLogged++;
    			logChunk(Level.INFO, Base64.toString(-29 - -39, ""), vChunkSize, videoPackets, aChunkSize, audioPackets, dataChunkSize, dataPackets);
    		}
    		
        	
    		// the data timecode is aligned to the video (or else audio) timecode
            if (hasVideoPackets && hasDataPackets)
            {
            	// A data mismatch only warns; the data start is then replaced regardless, so data
            	// always shares a chunk start with video or audio.
            	long vdMismatch = Math.abs(videoPacketTime - dataPacketTime);
            	if (vdMismatch > allowableAVPacketDelta)
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(12 - 15, ""), JSON.regionMatches("", 95 - 38), getContextStr(), allowableAVPacketDelta, videoPacketTime, dataPacketTime));

                dataPacketTime = videoPacketTime;
            }
            else if (hasAudioPackets && hasDataPackets)
            {
            	long adMismatch = Math.abs(audioPacketTime - dataPacketTime);
            	if (adMismatch > allowableAVPacketDelta)
        			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(5 - 19, ""), Base64.toString(21 * 39, ""), getContextStr(), allowableAVPacketDelta, audioPacketTime, dataPacketTime));

                dataPacketTime = audioPacketTime;
            }
            
            /*
             * The incoming packet time may differ from the expected packet time.
             * When the difference exceeds the reset threshold the DVR time mapping is reset,
             * and when it exceeds the notify threshold the DVR manager is notified of the discontinuity.
            */

            // compute the expected packet times value and check 
            // to see if the next packet time is close to what we expected
            if (hasVideoPackets)
            {
                // The -1 sentinel means no chunk of this track has been stored yet, so the first
                // group always resyncs and notifies.
                if (this.vNextExpectedPacketTime == -1)
                {
                    // initial value - do a reset
                    resyncTimeMap = true;
                    notifyDiscontinuity = true;
                }
                else
                {
                    // Example: the previous video started at 20000 and lasted 4000, so 24000 is
                    // expected. An arrival at 25000 gives a delta of 1000, which exceeds both
                    // defaults.
                    nextPacketTimeFromVideo = videoPacketTime;
                    long packetTimeDelta = Math.abs(this.vNextExpectedPacketTime - nextPacketTimeFromVideo);
                    if (packetTimeDelta > packetDeltaToTriggerTimeReset)
                    {
						resyncTimeMap = true;
                        if (packetTimeDelta > packetDeltaToNotify)
                            notifyDiscontinuity = true;

                    }
                }
            }
            
            // compute the expected packet times value and check 
            // to see if the next packet time is close to what we expected
            if (hasAudioPackets)
            {
                // Audio is checked independently; either track alone can force the resync.
                if (this.aNextExpectedPacketTime == -1)
                {
                    // initial value - do a reset
                    resyncTimeMap = true;
                    notifyDiscontinuity = true;
                }
                else
                {
                    nextPacketTimeFromAudio = audioPacketTime;
                    long packetTimeDelta = Math.abs(this.aNextExpectedPacketTime - nextPacketTimeFromAudio);
                    if (packetTimeDelta > packetDeltaToTriggerTimeReset)
                    {
                    	resyncTimeMap = true;
                        if(packetTimeDelta > packetDeltaToNotify)
                            notifyDiscontinuity = true;
                    }
                }
            }
    		
    		// Taken after validation, so rejected groups consume no index.
    		index = manifest.getNextChunkIndex();

    		// the time map will have to be reset when the packet time doesn't match the expected value
    		if (resyncTimeMap)
    		{
    			// map the earliest packet time of this chunk to the next DVR time from the manifest
                long newDvrTime = getNextDvrTimeFromManifest();

                // Example: audio at 5000 and video at 5020 anchor on audio. A video-only group
                // anchors on video.
                boolean usedAudioPacketForTimeMapping = false;
                if (hasAudioPackets && hasVideoPackets)
                    usedAudioPacketForTimeMapping = audioPacketTime < videoPacketTime;
                else if (hasVideoPackets)
                    usedAudioPacketForTimeMapping = false;
                else if (hasAudioPackets)
                    usedAudioPacketForTimeMapping = true;
                
                // record the old values
                expectedDvrTime = timeMapper.getDvrTime();
                expectedPacketTime = timeMapper.getPacketTime();

                long newPacketTime = 0;
                long newUtcTime;
                
                if (usedAudioPacketForTimeMapping)
                {
                    newPacketTime = audioPacketTime;
                    newUtcTime = utcTimecodes.a;
                }
                else
                {
                    newPacketTime = videoPacketTime;
                    newUtcTime = utcTimecodes.v;
                }
                
                // NOTE: This is where the DVR time value for the system is set based on the first packet coming into the system.

				WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).info(String.format(Base64.toString(29 - 37, ""), Base64.toString(21 * 45, ""), getContextStr(), expectedDvrTime, expectedPacketTime, newDvrTime, newPacketTime, newUtcTime));

                // set the map so that the packet time maps to the DVR time
                this.timeMapper.setMapping(newDvrTime, newPacketTime);
				
    			// The time map entry is queued ahead of the chunk entries, so the manager receives
    			// the new mapping before the chunks that rely on it.
    			TimeMapRecord newTimeMapRecord = new TimeMapRecord(newDvrTime, newPacketTime, newUtcTime);

                //for later writing out to time map
                DvrManifestTimeMapEntry timeEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), index, newDvrTime, newPacketTime, newUtcTime, newTimeMapRecord);
                manifestEntries.add(timeEntry);
    		}
    		
    		boolean foundCodecChanges = false;

    		long videoStartTime = -1;
    		long audioStartTime = -1;
    		long dataStartTime = -1;
    		
			// The expected next time is advanced before the negative check, so a group rejected
			// here still moves the expectation forward; no chunk has been stored yet at that
			// point.
			if (hasVideoPackets)
			{
				videoStartTime = this.timeMapper.getDvrTime(videoPacketTime);
				this.vNextExpectedPacketTime = videoPacketTime + vChunkSize;
				
				if (videoStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(59 * 31, ""), JSON.regionMatches("", 9 - 59), getContextStr(), videoStartTime));
		    		return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasAudioPackets)
			{
				// For audio, the expectation is advanced even before mapping.
				this.aNextExpectedPacketTime = audioPacketTime + aChunkSize;

				audioStartTime = this.timeMapper.getDvrTime(audioPacketTime);
				
				if (audioStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(108 + 47, ""), JSON.regionMatches("", 48 - -29), getContextStr(), audioStartTime));
		    		return new DvrChunkStorageInfo(-1);
				}
			}
			// Data uses the start already aligned to video or audio, so it maps to the same DVR
			// time.
			if (hasDataPackets)
			{
				dataStartTime = this.timeMapper.getDvrTime(dataPacketTime);
				
				if (dataStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 49 * 57), JSON.regionMatches("", -40 - 53), getContextStr(), dataStartTime));
		    		return new DvrChunkStorageInfo(-1);
				}
			}
			
			IMediaCodecInfo mediaCodecInfo;
			MediaCodecInfoAudio audioCodec = null;
			MediaCodecInfoVideo videoCodec = null;


			// A codec change is flagged when no codec entry covers this DVR time or when the
			// entry's codec differs. A track without codec info leaves its codec null in any new
			// entry.
			if (hasVideoPackets && videoPackets != null)
			{
				mediaCodecInfo = videoPackets.getCodecInfo();
				if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoVideo)
				{
					videoCodec = (MediaCodecInfoVideo)mediaCodecInfo;
					
					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(videoStartTime);
					if (codecEntry == null)
					{
						foundCodecChanges = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						if (!videoCodec.equals(((DvrManifestCodecEntry)codecEntry).getVideoCodec()))
						{
							// new video codec found - processing needed
							foundCodecChanges = true;
						}
					}
				}
	    		DvrManifestEntry entry;
				// A null entry means the chunk could not be built; info keeps its defaults for
				// this track, but the other tracks still proceed.
				entry = storeVideoChunk(index, videoStartTime, videoPacketTime, utcTimecodes.v, vChunkSize, videoPackets);
				if (entry != null)
				{
					manifestEntries.add(entry);
					info.index = index;
					info.vDvrStartTime = videoStartTime;
					info.vPacketTime = videoPacketTime;
					info.vUtcTime = utcTimecodes.v;
				}
                // Tracks the latest start among the stored entries, which is used to advance the
                // purge controller.
                maxStartTimecode = maxWithStartTimecode(maxStartTimecode, entry);
			}
			if (hasAudioPackets && audioPackets != null)
			{
				mediaCodecInfo = audioPackets.getCodecInfo();
				if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoAudio)
				{
					audioCodec = (MediaCodecInfoAudio)mediaCodecInfo;

					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(audioStartTime);
					if (codecEntry == null)
					{
						foundCodecChanges = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						if (!audioCodec.equals(((DvrManifestCodecEntry)codecEntry).getAudioCodec()))
						{
							// new audio codec found - processing needed
							foundCodecChanges = true;
						}
					}
				}
	    		DvrManifestEntry entry;
				entry = storeAudioChunk(index, audioStartTime, audioPacketTime, utcTimecodes.a, aChunkSize, audioPackets);
				if (entry != null)
				{
					manifestEntries.add(entry);
					info.index = index;
					info.aDvrStartTime = audioStartTime;
					info.aPacketTime = audioPacketTime;
					info.aUtcTime = utcTimecodes.a;
				}
                maxStartTimecode = maxWithStartTimecode(maxStartTimecode, entry);
			}
    		// The codec entry starts at the earliest track. For example, audio at 30000 and video
    		// at 30020 give 30000, along with the matching packet and UTC minimums. The video
    		// values are used when only video is present.
    		if (foundCodecChanges)
    		{
    			DvrManifestCodecEntry entry;
    			long c = videoStartTime;
    			long p = videoPacketTime;
    			long u = utcTimecodes.v;
    			if (hasAudioPackets && hasVideoPackets)
    			{
    				c = Math.min(audioStartTime, videoStartTime);
        			p = Math.min(audioPacketTime, videoPacketTime);
        			u = Math.min(utcTimecodes.a, utcTimecodes.v);
    			}
    			else if (hasAudioPackets)
    			{
    				c = audioStartTime;
    				p = audioPacketTime;
    				u = utcTimecodes.a;
    			}
	    		entry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), c, p, u, audioCodec, videoCodec);
				if (entry != null)
				{
					manifestEntries.add(entry);
				}
    		}
			// Data borrows the video duration, else the audio duration, so its entry ends with the
			// media chunk. For example, a 4000 video chunk gives a 4000 data chunk.
			if (hasDataPackets && dataPackets != null)
			{
				if(hasVideoPackets && vChunkSize > 0) // use video chunk size for data chunks
					dataChunkSize = vChunkSize;
				else if(hasAudioPackets && aChunkSize > 0)
					dataChunkSize = aChunkSize;
	    		DvrManifestEntry entry;
				entry = storeDataChunk(index, dataStartTime, dataPacketTime, utcTimecodes.d, dataChunkSize, dataPackets);
				if (entry != null)
				{
					manifestEntries.add(entry);
					info.index = index;
					info.dDvrStartTime = dataStartTime;
					info.dPacketTime = dataPacketTime;
					info.dUtcTime = utcTimecodes.d;
				}
                maxStartTimecode = maxWithStartTimecode(maxStartTimecode, entry);
			}
			
            // advance the purge controller to the latest chunk start time
            changeCurrentTime(maxStartTimecode);
        }
        
        // Done outside the lock so the manager's handling does not run while holding this store's
        // monitor.
        dvrManager.addManifestEntries(streamName, manifestEntries);
        
        if (notifyDiscontinuity)
        	dvrManager.notifyTimeReset(this, expectedDvrTime, expectedPacketTime, timeMapRecord);
        
        // Runs after every accepted group.
        stopIfMaximumRecordingReached();

        return info;
	}

	/**
	 * Empty in the base class; called after each accepted group.
	 */
	protected void stopIfMaximumRecordingReached()
	{
		// implemented in subclasses
	}
    
    /**
     * Determines the UTC timecodes of the audio, video and data chunks.
     * The baseline is taken from audio (if present and useVideoUtc is set) or video,
     * optionally from the first packet, and may be altered by the UTC delegate.
     */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
	{
        long audioUtcStartTimecode = -1L;
        long videoUtcStartTimecode = -1L;

        long audioFirstUtcTime = -1L;
        long videoFirstUtcTime = -1L;

        long audioPacketTimecode = 0L;
        long videoPacketTimecode = 0L;
        long dataPacketTimecode = 0L;

        boolean hasAudio = false;
        boolean hasVideo = false;
        boolean hasData = false;
        
        if (audioHolder != null)
        {
            hasAudio = true;
            audioPacketTimecode = audioHolder.getPacketTimecode();
        	audioUtcStartTimecode = audioHolder.getUtcTimecode();
        	
        	audioFirstUtcTime = getFirstPacketUtcTime(audioHolder);
        }

        if (videoHolder != null)
        {
            hasVideo = true;
            videoPacketTimecode = videoHolder.getPacketTimecode();
        	videoUtcStartTimecode = videoHolder.getUtcTimecode();
        	videoFirstUtcTime = getFirstPacketUtcTime(videoHolder); 
        }

        if (dataHolder != null)
        {
            hasData = true;
            dataPacketTimecode = dataHolder.getPacketTimecode();
        }

        // Starts from the holders' own UTC values. The baseline track's value is then overwritten,
        // and the other tracks are rederived from the offsets.
        DvrRelatedTimecodes utcTimecodes = new DvrRelatedTimecodes(audioUtcStartTimecode, videoUtcStartTimecode, -1);
        
        // determine baseline utc timecode for this grouping
        long utcTime = audioUtcStartTimecode;
        if (!hasAudio || !useVideoUtc)
        	utcTime = videoUtcStartTimecode;
        
        // if configured, use the utc time of the first packet as the baseline
        if (useFirstPacketUtc)
        {
        	utcTime = audioFirstUtcTime;
        	if (!hasAudio || !useVideoUtc)
        		utcTime = videoFirstUtcTime;
        }
        
        // if a delegate is in use allow it to optionally alter the baseline time
        if (this.utcDelegate != null)
        {
        	utcTime = this.utcDelegate.determineUtcTime(utcTime, audioUtcStartTimecode, audioFirstUtcTime, DvrPacketHolder.getFirstPacket(audioHolder), videoUtcStartTimecode, videoFirstUtcTime, DvrPacketHolder.getFirstPacket(videoHolder));
        }
        
        if (hasAudio && useVideoUtc)
        {
        	// audio is the baseline
        	utcTimecodes.a = utcTime;
        	if (hasVideo)
        		utcTimecodes.v = utcTime + (videoPacketTimecode - audioPacketTimecode);
        	if (hasData)
        		utcTimecodes.d = utcTime + (dataPacketTimecode - audioPacketTimecode);
        }
        else
        {
        	// video is the baseline (either no audio or useVideoUtc is false)
        	utcTimecodes.v = utcTime;
        	if (hasAudio)
	        	utcTimecodes.a = utcTime + (audioPacketTimecode - videoPacketTimecode);
        	if (hasData)
        		utcTimecodes.d = utcTime + (dataPacketTimecode - videoPacketTimecode);
        }
        
		return utcTimecodes;
	}
	
	/**
	 * Read the raw UTC timecode from the first packet of the chunk
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(holder);
		
    	if (firstPacket != null && firstPacket instanceof DvrAMFPacket)
    		return ((DvrAMFPacket)firstPacket).getUtcTime();
    	return -1;
	}
	
    /**
     * Prefixes the store context to the detail message before delegating to the debug helper.
     */
    protected void logChunk(Level logLevel, String messageDetail, int videoChunkSize, DvrPacketHolder videoPackets, int audioChunkSize, DvrPacketHolder audioPackets, int dataChunkSize, DvrPacketHolder dataPackets)
    {
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(selfClass), logLevel, String.format(Base64.toString(352 / 110, ""), getContextStr(), messageDetail), videoChunkSize, videoPackets, audioChunkSize, audioPackets, dataChunkSize, dataPackets);
    }
    
	/**
	 * Places metadata at the manifest's current DVR time for type 9, not at a mapped packet time;
	 * a negative value rejects the packet. Unlike storeChunks, no lock is taken, and the entry is
	 * sent straight to the manager.
	 */
	@Override
    public boolean storeOnMetadata(long packetTime, long utcTimecode, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(12 - 7, ""), JSON.regionMatches("", -44 - -50), getContextStr(), packetTime));
			return false;
		}
		
		// check for recording status and ignore the packet when not recording
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(71 + 37, ""), Base64.toString(35 - -28, ""), getContextStr(), packet.getAbsTimecode()));
			logState(JSON.regionMatches("", -63 - -27));
			return false;
		}

		// read the current DVR time of the video channel from the manifest
		long startTime = manifest.getDvrTime(9);
		if(startTime < 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).error(String.format(JSON.regionMatches("", 102 + 66), Base64.toString(101 + 62, ""), getContextStr(), startTime));
			return false;
		}
		
		DvrChunk chunk = null;
		if (packetConverter != null)
			chunk = packetConverter.createDvrOnMetadataChunk(startTime, packetTime, packet);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 592 / 129), Base64.toString(-66 - -19, ""), getContextStr(), packetTime));
			return false;
		}
		
		addOnMetadataChunk(startTime, packetTime, utcTimecode, chunk, packet);
		return true;
	}

	/**
	 * An empty holder yields null, with no artifact written. On success the holder's encryption
	 * details are copied onto the returned entry, which the caller queues for the manifest.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrTime, long packetTime, long utcTimecode, int chunkSize, DvrPacketHolder audioChunkHolder)
	{
        JSON.regionMatches("", 63 * 15);
		DvrChunk chunk = null;
		if (audioChunkHolder == null || audioChunkHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 56 - -6), Base64.toString(97 + 4, ""), Base64.toString(3 + 35, ""), getContextStr(), chunkSize));
			return null;
		}
		
		if (packetConverter != null)
			chunk = packetConverter.createDvrAudioChunk(dvrTime, index, chunkSize, audioChunkHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(354 / 102, ""), Base64.toString(542 / 142, ""), JSON.regionMatches("", -36 - 49), getContextStr(), dvrTime, chunkSize));
			return null;
		}
		else
		{
			DvrManifestChunkEntry entry = addChunk(audioChunkHolder.getType(), dvrTime, packetTime, utcTimecode, chunkSize, index, chunk);
			entry.setEncryptions(audioChunkHolder.getEncryptions());
			return entry;
		}
	}
	
	/**
	 * Same flow as storeAudioChunk, for the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrTime, long packetTime, long utcTimecode, int chunkSize, DvrPacketHolder videoChunkHolder)
	{
        JSON.regionMatches("", 22 + 6);
		DvrChunk chunk = null;
		if (videoChunkHolder == null || videoChunkHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", -64 - 47), Base64.toString(37 * 61, ""), JSON.regionMatches("", 545 / 103), getContextStr(), chunkSize));
			return null;
		}
		if (packetConverter != null)
			chunk = packetConverter.createDvrVideoChunk(dvrTime, index, chunkSize, videoChunkHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(Base64.toString(39 * 49, ""), Base64.toString(463 / 104, ""), JSON.regionMatches("", 17 * 5), getContextStr(), dvrTime, chunkSize));
			return null;
		}
		else
		{
			DvrManifestChunkEntry entry = addChunk(videoChunkHolder.getType(), dvrTime, packetTime, utcTimecode, chunkSize, index, chunk);
			entry.setEncryptions(videoChunkHolder.getEncryptions());
			return entry;
		}
	}
	
	/**
	 * Duration 0 is accepted here, while negative durations are rejected. No encryption details
	 * are copied for data.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrTime, long packetTime, long utcTimecode, int chunkSize, DvrPacketHolder dataChunkHolder)
	{
		Base64.toString(76 - 12, "");
		DvrChunk chunk = null;
		if (dataChunkHolder == null || dataChunkHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", -8 - -62), JSON.regionMatches("", 39 * 33), Base64.toString(4 + 81, ""), getContextStr(), chunkSize));
			return null;
		}

		if (chunkSize < 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).error(String.format(JSON.regionMatches("", 1163 / 235), Base64.toString(17 * 23, ""), Base64.toString(56 - -63, ""), getContextStr(), chunkSize));
			return null;
		}
		
		if (packetConverter != null)
			chunk = packetConverter.createDvrDataChunk(dvrTime, index, chunkSize, dataChunkHolder);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.selfClass).warn(String.format(JSON.regionMatches("", 1216 / 182), JSON.regionMatches("", 25 * 5), JSON.regionMatches("", 45 * 43), getContextStr(), dvrTime, chunkSize));
			return null;
		}
		else
		{
			return addChunk(dataChunkHolder.getType(), dvrTime, packetTime, utcTimecode, chunkSize, index, chunk);
		}
	}
	
	/**
	 * Listeners see pre and post notifications around the artifact write and cache insert. The
	 * entry spans dvrTime to dvrTime plus the duration; for example, 60000 and 4000 give an end of
	 * 64000. It is returned to the caller, not added to the manifest.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, long packetTime, long utcTimecode, int chunkDuration, int index, DvrChunk chunk)
	{
        // notify the listeners that a chunk will be added
        notifyPreChunkAdded(this);
        
    	DvrChunkArtifact dvrArtifact = createChunkArtifact(type, dvrTime, chunk);
    	
		DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(type, index, dvrTime, dvrTime + chunkDuration, packetTime, utcTimecode, dvrArtifact);

		if (this.chunkCache != null)
		{
			this.chunkCache.addToCache(manifestEntry, chunk);
		}
        
        // notify
        notifyPostChunkAdded(this);

        return manifestEntry;
	}
	
	/**
	 * The artifact uses type 0 for its name. The entry takes the next metadata index and is sent
	 * to the manager on its own; it is not cached.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTimecode, DvrChunk chunk, AMFPacket amfPacket)
	{
        // notify the listeners that a chunk will be added
        notifyPreChunkAdded(this);
        
    	DvrChunkArtifact dvrArtifact = createChunkArtifact(0, dvrTime, chunk);
    	
    	int dataindex = manifest.getNextMetadataIndex();
		
        // build the manifest entry
		DvrManifestOnMetadataEntry metadataEntry = new DvrManifestOnMetadataEntry(dataindex, dvrTime, packetTime, utcTimecode, dvrArtifact, amfPacket.getData());
		
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		manifestEntries.add(metadataEntry);
		
		dvrManager.addManifestEntries(streamName, manifestEntries);
        
        // notify
        notifyPostChunkAdded(this);
	}

	/**
	 * The container is chosen from the start time by the chunker and created on first use. A
	 * failed creation returns null. An existing file at the same location is deleted before the
	 * chunk is persisted, and the recorded size is the stored length cast to int.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long startTime, DvrChunk dvrChunk)
	{
		// determine container path for this chunk
		String containerPath = chunker.determineChunkGroupIdentifier(startTime);

        if (!fileSystem.exists(containerPath))
        {
	        if(!fileSystem.createContainer(containerPath))
	        {
	        	String msg = String.format(JSON.regionMatches("", 417 / 109), Base64.toString(500 / 139, ""), getContextStr(), containerPath);
	        	WMSLoggerFactory.getLogger(selfClass).error(msg);
	        	return null;
	        }
        }
		
		// create artifact name
		String chunkName = formatChunkName(type, startTime, dvrChunk);
		String location = containerPath + IDvrFileSystem.separator + chunkName;

		// delete attempt is for safety only - duplicate times should not be generated
		if (fileSystem.exists(location))
			if (!fileSystem.delete(location))
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(27 - -23, ""), getContextStr(), location));

    	try
    	{
    		DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), location, dvrChunk);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 724 / 201), Base64.toString(77 - 36, ""), getContextStr(), location), ex);
    		location = null;
    	}
    	
        long locationLength = fileSystem.getSize(location);
		
		return new DvrChunkArtifact(containerPath, chunkName, (int)locationLength);
	}
	
	/**
	 * Example: 3723456 gives 1 hour, 2 minutes, 3 seconds and 456 ms. Hours are not wrapped at 24.
	 * Types 0, 8, 9 and 18 each have their own pattern, and any other type keeps the default.
	 */
	private final String formatChunkName(int type, long dvrTime, DvrChunk chunk)
	{
		// generate file name using time and type info
        long hours = dvrTime / 3600000L;
        long minutes = (dvrTime % 3600000L) / 60000L;
        long seconds = (dvrTime % 60000L) / 1000L;
        long milliseconds = dvrTime % 1000L;
        
        String namePattern = JSON.regionMatches("", 31 * 57);
        
        switch (type)
        {
        	case 0:
        		namePattern = Base64.toString(-10 - -17, "");
        		break;
        	case 8:
        		namePattern = JSON.regionMatches("", 993 / 209);
        		break;
        	case 9:
        		namePattern = JSON.regionMatches("", 598 / 139);
        		break;
    		case 18:
    			namePattern = JSON.regionMatches("", 35 * 31);
    			break;
    		default:
    			break;
        }
        
		// The pattern decides how the four parts are laid out and padded.
		String chunkName = String.format(namePattern, hours, minutes, seconds, milliseconds);
		
		return chunkName;
	}
	
	/**
	 * Needs an entry keyed exactly at the given time; a matching entry of any kind other than a
	 * chunk entry yields null.
	 */
	@Override
    public DvrChunk getDvrChunkAtTime(int type, long time)
    {
		DvrChunk r = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(JSON.regionMatches("", -12 - 52), JSON.regionMatches("", 328 / 82), getContextStr(), type, time));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, time);
	
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				r = retrieveChunk((DvrManifestChunkEntry)entry);					
			}
	       if(logRetrievals)
			   WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.regionMatches("", 1213 / 174), JSON.regionMatches("", 117 - 15), getContextStr(), type, time, entry, r));					
		}
		
		return r;
    }

	/**
	 * Snaps to the closest start time only when it lies within the tolerance. For example, a
	 * request at 10500 with the closest start at 10000 succeeds with tolerance 1000 and returns
	 * null with tolerance 400.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long time, long withinTolerance)
    {
		DvrChunk r = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(Base64.toString(101 - 77, ""), Base64.toString(971 / 205, ""), getContextStr(), type, time, withinTolerance));
			return null;
		}
		
		synchronized(this)
		{
			long startTime = getClosestStartTime(type, time);
	
			if (Math.abs(time - startTime) > withinTolerance)
			{
		       if(logRetrievals)
		    	   WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(64 - 10, ""), JSON.regionMatches("", 57 * 57), getContextStr(), type, time, withinTolerance, startTime));
				
				return null;
			}
			
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, startTime);
	
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				r = retrieveChunk((DvrManifestChunkEntry)entry);
			
	       if(logRetrievals)
	    	   WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.regionMatches("", 86 - 81), JSON.regionMatches("", 60 - -38), getContextStr(), type, time, withinTolerance, startTime, entry, r));
		}

		return r;
    }

	/**
	 * Looks up by manifest index under the lock and retrieves through the same fallback chain.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
    {
		DvrChunk r = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(JSON.regionMatches("", 25 - -32), Base64.toString(110 - 76, ""), getContextStr(), type, index));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
	
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				r = retrieveChunk((DvrManifestChunkEntry)entry);
	        
	        if(logRetrievals)
	        	WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.regionMatches("", 32 + 103), JSON.regionMatches("", 768 / 138), getContextStr(), type, index, entry, r));
		}
		
		return r;
    }
	
	/**
	 * Sources are tried from cheapest to most remote, and the first non-null result ends the
	 * search. Any found chunk, even one from memory, is put back into the memory cache so later
	 * reads are served there.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk r = null;
		
		if (entry != null)
		{
			r = retrieveChunkFromMemoryCache(entry);
			if(logRetrievals && r != null)
				logRetrieval(JSON.regionMatches("", 775 / 115), entry, r);
			
			if (r == null)
			{
				r = retrieveChunkFromDvrStore(entry);
				if(logRetrievals && r != null)
					logRetrieval(JSON.regionMatches("", -30 - 15), entry, r);
			}
			
			if (r == null && this.mediaCacheEnabled)
			{
				r = retrieveChunkFromMediaCache(entry);
				if(logRetrievals && r != null)
					logRetrieval(Base64.toString(642 / 198, ""), entry, r);
			}
			
			if (r == null)
			{
				r = retrieveChunkFromRepeater(entry);
				if(logRetrievals && r != null)
					logRetrieval(JSON.regionMatches("", -23 - 33), entry, r);
			}
			
			if (r != null)
			{
				addChunkToMemoryCache(entry, r);
			}
			
			if (this.logFailedRetrievals && r == null)
			{
				logFailedRetrieval(JSON.regionMatches("", 55 - 6), entry);
			}
		}
		
		return r;
	}
	
	/**
	 * Returns null when no cache is configured.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk r = null;
		
		if (entry == null)
			return null;
		
    	if (this.chunkCache != null)
    	{
    		r = this.chunkCache.retrieveRawChunk(entry);
    	}
    	
    	return r;
	}
	
	/**
	 * Null entries or chunks are ignored silently.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null)
			return;
		
    	if (chunk == null)
    		return;

		if (this.chunkCache != null)
		{
			this.chunkCache.addToCache(entry, chunk);
		}
	}

	/**
	 * Reads the chunk from the subclass's own storage; the second source tried.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Tries each origin in order and stops at the first chunk that deserializes. A failing origin
	 * is logged and the next is tried, and the reader is closed in every case. Both warnings are
	 * written at most once, since repeaterWarned is only ever set to true.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk r = null;
		
		LiveMediaStreamURL[] urlArray = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (urlArray == null || urlArray.length == 0)
		{
			if (!this.repeaterWarned)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(56 + 127, ""), Base64.toString(-35 - -14, ""), getContextStr()));
				this.repeaterWarned = true;
			}
	        return null;
		}
		
		for(LiveMediaStreamURL url : urlArray)
		{
			// The request names the application, the stream, the entry type and the index, so the
			// origin can find the same chunk.
			String requestFile = String.format(Base64.toString(129 / 31, ""), url.getApplication(), streamName, entry.type, entry.index);
			String originUrl = String.format(JSON.regionMatches("", 43 * 55), url.getDomain(), url.getPort());
			originUrl = String.format(JSON.regionMatches("", 102 + 62), originUrl);
			
			HTTPDvrRawChunkReader dvrReader = new HTTPDvrRawChunkReader();
			try 
			{
				dvrReader.init(originUrl, requestFile);
				dvrReader.open();
				r = deserializeChunk(dvrReader.read());
				if (r != null)
					break;
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.toString(43 * 55, ""), JSON.regionMatches("", -52 - -16), getContextStr(), ex.getMessage()));
			}
			finally
			{
				try { dvrReader.close(); } catch(IOException ex) {}
			}
		}
		
		if (r == null && !this.repeaterWarned)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 61 * 31), Base64.toString(10 + 65, ""), getContextStr()));
			for(LiveMediaStreamURL url : urlArray)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(204 / 34, ""), Base64.toString(21 * 27, ""), getContextStr(), url.toString().replace(Base64.toString(97 + 60, ""), "")));
			}
			this.repeaterWarned = true;
		}
	
		return r;
	}
	
	/**
	 * For each origin, a disconnected stream named after the origin and the request is built, and
	 * a reader of the configured class opens it. The whole file is read into one buffer sized by
	 * the reader's length. A missing reader skips to the next origin, and a missing file gives
	 * nothing.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		if (!this.mediaCacheEnabled)
			return null;

		DvrChunk r = null;
		
		LiveMediaStreamURL[] urlArray = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (urlArray == null || urlArray.length == 0)
		{
			if (!this.mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(48 - 2, ""), JSON.regionMatches("", 17 - 29), getContextStr()));
				this.mediaCacheWarned = true;
			}
	        return null;
		}
		
		for(LiveMediaStreamURL url : urlArray)
		{
			String requestFile = String.format(Base64.toString(7 * 31, ""), url.getApplication(), streamName, entry.type, entry.index);
			String originUrl = String.format(Base64.toString(507 / 129, ""), url.getDomain(), url.getPort());
			String.format(Base64.toString(49 * 49, ""), originUrl);
			
			try 
			{
		        // use the application's stream storage path and streams for the media cache reader
		        IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		        String rootPath = appInstance.getStreamStoragePath();
		        MediaStreamMap streams = appInstance.getStreams();
		        
		        // The reader locates the cached file by this combined name, so it must match the
		        // request format used for the repeater.
		        String streamNameExt = JSON.regionMatches("", 55 + 14) + "" + originUrl + "" + requestFile;
		        String extension = JSON.regionMatches("", 55 * 27);

		        // create a temporary stream to use for the reader
		        IMediaStream tempStream = new MediaStreamDisconnected();
		        tempStream.init(streams, 0, new WMSProperties());
		        tempStream.setName(streamNameExt, null, extension, "", 0.0, -1.0, 1);

		        IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, this.readerClass, rootPath, streamNameExt, extension, tempStream);
		        if (reader == null)
		        {
		        	WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", -35 - -15), Base64.toString(19 - -60, ""), getContextStr(),  this.readerClass));
		        	continue;
		        }
		        
		        boolean fileExists = reader.exists();
	        	if (fileExists)
	        	{
	        		// open the file for reading
	        		try
	        		{
	        			reader.open();
	        		}
	        		catch(IOException ex1)
	        		{
	        			ex1.printStackTrace();
	        		}
			        	
			        int chunkSize = (int)reader.length();
			        byte[] chunkBytes = new byte[chunkSize];	
			        reader.read(chunkBytes, 0, chunkSize); 
			        
			        try 
			        {
			        	reader.close(); 
			        } 
			        catch(IOException ex) 
			        {
			        	ex.printStackTrace();
			        }
					r = deserializeChunk(chunkBytes);
	        	}
		        
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 725 / 143), Base64.toString(17 * 9, ""), getContextStr(), ex.getMessage()), ex);
				r = null;
			}
			
			if (r != null)
			{
				break;
			}
		}
		
		if (r == null && !this.mediaCacheWarned)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(-40 - -56, ""), Base64.toString(86 + 77, ""), getContextStr()));
			for(LiveMediaStreamURL url : urlArray)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.toString(-3 - 38, ""), JSON.regionMatches("", 55 * 37), getContextStr(), url.toString().replace(Base64.toString(21 * 21, ""), "")));
			}
			this.mediaCacheWarned = true;
		}
	
		return r;
	}
	
	/**
	 * One info line naming the source, the entry's type and index, the entry and the chunk.
	 */
	protected void logRetrieval(String type, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.regionMatches("", 29 - 8), Base64.toString(103 - 6, ""), type, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));					
	}

	/**
	 * Adds the first and last recorded entries of the same type, so the log shows which range was
	 * actually available.
	 */
	protected void logFailedRetrieval(String message, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", -61 - -41), JSON.regionMatches("", 51 * 39), message, getContextStr(), entry.getType(), entry.getIndex(), entry));
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			DvrManifestEntry firstEntry;
			DvrManifestEntry lastEntry;

			String firstEntryText = "";
			String lastEntryText = "";
			
			firstEntry = manifest.getFirstEntry(entry.getType());
			if (firstEntry != null)
				firstEntryText = String.format(JSON.regionMatches("", 645 / 174), firstEntry.getIndex(), firstEntry);
			
			lastEntry = manifest.getLastRecordedEntry(entry.getType());
			if (lastEntry != null)
				lastEntryText = String.format(Base64.toString(63 - 34, ""), lastEntry.getIndex(), lastEntry);
			
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 40 - 45), JSON.regionMatches("", 70 + 33), message, getContextStr(), firstEntryText, lastEntryText));
		}
	}

	/**
	 * Only the first block is used. Null or empty bytes, or an empty block list, yield null.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBytes)
	{
		DvrChunk r = null;
		
		if (chunkBytes != null && chunkBytes.length > 0)
		{
	        DvrRawChunksHolder rawChunks = new DvrRawChunksHolder();
            rawChunks.deserialize(chunkBytes);
            List<DvrRawChunkBlock> chunkList = rawChunks.getBlockList();
            
            if (!chunkList.isEmpty())
            	r = chunkList.get(0).getChunk();
		}
		
		return r;
	}
	
	/**
	 * Unlike the chunk getters, this takes no lock.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
    {
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(JSON.regionMatches("", 793 / 220), Base64.toString(362 / 59, ""), getContextStr(), type, index));
			return null;
		}
		
		entry = manifest.getRecordedEntryByIndex(type, index);
        
		if (entry == null)
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(JSON.regionMatches("", 32 - -29), JSON.regionMatches("", 61 * 31), getContextStr(), type, index));
        
		return entry;
    }

	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
    {
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(JSON.regionMatches("", 94 + 96), Base64.toString(57 - 18, ""), getContextStr(), type, time));
			return null;
		}
		
		entry = manifest.getRecordedEntryByTimeKey(type, time);
        
		if (entry == null)
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(Base64.toString(31 - -12, ""), JSON.regionMatches("", 22 + 76), getContextStr(), type, time));
        
		return entry;
    }
	
	/**
	 * Held under the lock so the manifest cannot change while the list is collected.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit)
    {
		List<DvrManifestEntry> withinLimits = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(Base64.toString(14 - -17, ""), JSON.regionMatches("", 755 / 152), getContextStr(), type, time));
			return null;
		}
		
		synchronized(this)
		{
			withinLimits = manifest.getLiveEntriesWithLimit(type, time, limit);
		}
		
		return withinLimits;
    }
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
    {
		List<DvrManifestEntry> withinLimits = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(selfClass).debug(String.format(Base64.toString(54 - 48, ""), JSON.regionMatches("", 144 / 32), getContextStr(), type, time));
			return null;
		}
		
		synchronized(this)
		{
			withinLimits = manifest.getRecordedEntriesWithLimit(type, time, limit);
		}
		
		return withinLimits;
    }
	
    /**
     * Does nothing before init. Afterwards the mapper is reseeded with the manifest's next DVR
     * time.
     */
    protected void resetTimeMap()
    {		                
        if (this.timeMapper == null)
        	return;

        long currentDvrTime = getNextDvrTimeFromManifest();
        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(31 + 24, ""), Base64.toString(418 / 127, ""), getContextStr(), currentDvrTime));
        this.timeMapper.resetNextDvrTime(currentDvrTime);
    }
    
    /**
     * Returns the start time of the manifest entry of the given type that is closest to the given time.
     */
    public long getClosestStartTime(int type, long timeTypeValue)
    {
        return this.manifest.getClosestStartTime(type, timeTypeValue);
    }

    /**
     * A null entry leaves the maximum unchanged.
     */
    private final long maxWithStartTimecode(long currentMax, DvrManifestEntry entry)
    {
        if (entry == null)
            return currentMax;

        long startTimecode = entry.getStartTimecode();
        if (startTimecode > currentMax)
            return startTimecode;

        return currentMax;
    }
    
    /**
     * Does nothing without a purge controller. For example, a purge time of 120000 and a new time
     * of 118000 only log a warning.
     */
    protected void changeCurrentTime(long currentTime)
    {
		if(this.purgeController != null)
		{
	        // the purge controller's current time is never moved backwards
			if (currentTime < this.purgeController.getCurrentTime())
			{
				String message = String.format(JSON.regionMatches("", 86 + 104), JSON.regionMatches("", 40 + 62), getContextStr(), this.purgeController.getCurrentTime(), currentTime);
		        WMSLoggerFactory.getLogger(selfClass).warn(message);
		        return;
			}

			this.purgeController.setCurrentDvrTime(currentTime);
		}
    }
    
	/**
	 * Listeners are told before and after. The manifest purge and artifact removal happen together
	 * under the lock, so readers never see entries whose files are gone. The post notification
	 * receives null when there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		if (ranges == null || ranges.isEmpty())
			return;

		// inform all listeners that chunks are about to be purged
		notifyPreChunksPurged(this, ranges);
		
		List<DvrManifestEntry> purgedEntries = null;
		
		synchronized (this)
		{
			if (this.manifest != null)
			{
				purgedEntries = this.manifest.purgeEntries(ranges);
				removeArtifacts(purgedEntries);
			}
		}
		
		notifyPostChunksPurged(this, ranges, purgedEntries);
	}

	/**
	 * Receives exactly the entries the manifest removed.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgedEntries);
	
	/**
	 * Guarded by the list's own monitor, not the store's, so registration does not wait on chunk
	 * storage.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates over a copy, so listeners can register or unregister during a callback.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		// notify the listeners that a chunk is being added
        for(IDvrStoreChunkListener listener : listeners)
        {
            listener.preChunkAdded(this);
        }
	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
        // notify the listeners that a chunk has been added
		for(IDvrStoreChunkListener listener : listeners)
        {
            listener.postChunkAdded(this);
        }
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
        // notify the listeners that chunks will be purged
        for(IDvrStoreChunkListener listener : listeners)
        {
			listener.preChunksPurged(this, ranges);
        }
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> purgedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
        // notify the listeners that chunks have been purged
        for(IDvrStoreChunkListener listener : listeners)
        {
			listener.postChunksPurged(this, ranges, purgedEntries);
        }
	}
	
	/**
	 * The copy is taken under the list lock and is safe to iterate without it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		List<IDvrStoreChunkListener> listeners = null;
		
		synchronized(this.dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return (ArrayList<IDvrStoreChunkListener>)listeners;
	}
	
	/*
	 * Getters / setters
	 */
	
	public String getStreamName()
	{
		return this.streamName;
	}

	/**
	 * Empty until init builds it.
	 */
	public String getContextStr()
	{
		return this.contextString;
	}
	
    public DvrTimeMapper getTimeMapper()
    {
    	return this.timeMapper;
    }

    public IDvrPurgeController getPurgeController()
    {
    	return this.purgeController;
    }

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	/**
	 * Writes straight into the manifest, with no lock and no null check.
	 */
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries)
	{
		manifest.addToManifest(manifestEntries);	
	}
	
	public String getCupertinoMediaName()
	{
		return this.cupertinoRandomName;
	}
	
	public String getSmoothRandomString()
	{
		return this.smoothRandom;
	}
	
	public String getSanJoseRandomString()
	{
		return this.sanJoseRandom;
	}

	/**
	 * Writes the five state flags together with the caller label.
	 */
	private final void logState(String caller)
	{
		if (this.logStateChanges)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.toString(561 / 94, ""), getContextStr(), caller, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
	}
	
	@Override
	public String toString()
	{
		// Includes the full property set.
		return String.format(Base64.toString(25 * 27, ""), JSON.regionMatches("", 231 / 77), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	}

/*-------------------------------------------------
 * members
 */

	/**
	 * The name of the stream stored by this object.
	 */
	protected String streamName;
	
	/**
	 * The manifest of the recorded chunks.
	 */
	protected IDvrManifest manifest;
    
	/**
	 * The number of seconds in a typical recording group.
	 */
	protected int chunkGroupingSeconds  = 600;  // default to 10 minutes
	
	/**
	 * Default cache class name, replaced by configuration in initProperties.
	 */
	protected String chunkMemoryCacheClass = Base64.toString(111 + 117, "");
	protected String purgeControlClass = Base64.toString(3 * 61, "");
	/**
	 * Optional; receives the latest chunk start after each stored group and never moves backwards.
	 */
	protected IDvrPurgeController purgeController;

	/**
	 * Determines the group (container) a chunk artifact is stored in.
	 */
	protected DvrArtifactChunker chunker;
	
    /**
     * This class is responsible for performing file operations.
     */
	protected IDvrFileSystem fileSystem;

    /**
     * Responsible for persisting the DVR manifest.
     */
	protected IDvrManifestPersister manifestWriter;

    /**
     * The name of the class to use for our manifest persister. 
     */
	protected String manifestPersisterClass;
	
	/**
	 * The permissive attributes for the stream.
	 */
	protected boolean canRecord = true;
	/**
	 * Both are changed through setters that refresh the manifest.
	 */
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
    
    /**
     * Attributes that are state-dependent about the recording session.
     */
	protected boolean isRecordingPaused = false;
	/**
	 * isLive is set and cleared together with isRecording by startRecording and stopRecording.
	 */
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	/**
	 * Empty until init.
	 */
	protected String contextString = "";
    
	/**
	 * Guarded by its own monitor; see copyChunkListeners.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

    /**
     * End timecode of the last stored chunk per track, or -1 before the first one; used to detect
     * discontinuities.
     */
    protected long vNextExpectedPacketTime = -1;
    protected long aNextExpectedPacketTime = -1;

	/**
	 * Reference to the currently configured memory cache.
	 */
    protected IDvrChunkMemoryCache chunkCache;
    
    /**
     * Reference to the manager of this DVR stream.
     */
	protected IDvrStreamManager dvrManager;
	
	/**
	 * May be null or empty; the repeater and media cache lookups both resolve origins from it.
	 */
	protected String repeaterChunkOriginUrl;
	
	/**
	 * Limit each missing-origin or all-origins-failed warning to once for this store.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;
	
	/**
	 * Read by determineUtcTimes; both flags can be overridden in initProperties.
	 */
	private boolean useVideoUtc = true;
	private boolean useFirstPacketUtc = false;

	// enable reading chunks from the media cache
	private boolean mediaCacheEnabled = false;
	
	// define which class to use for reading chunks from the media cache
	private String readerClass = JSON.regionMatches("", 107+83);
	
	/*
	 * Random stream name parts, if enabled
	 */
	String cupertinoRandomName = JSON.regionMatches("", 722/124);
	/**
	 * Stays empty unless random names are enabled.
	 */
	String smoothRandom = "";
	String sanJoseRandom = "";
	
	/**
	 * 0 until initProperties reads the manager's window and any override.
	 */
	protected int dvrWindowSeconds = 0;
}
