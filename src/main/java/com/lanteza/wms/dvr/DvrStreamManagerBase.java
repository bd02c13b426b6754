/*
 * Manages the DVR stream stores of one live stream in an application instance. It keeps the stores
 * in a map keyed by version, picks which store records and which serves playback, and forwards
 * chunks and metadata to the recording store, starting a recording on demand. init gathers
 * configuration from the DVR context, the packetizer definition, the store definition and the DVR
 * properties, then sets up encryption and checks storage, in that order. Recording, creation,
 * loading and deletion of stores notify listeners from snapshot copies of the listener lists. For
 * repeaters, manifest and state changes are applied to the local store and also appended as
 * sequenced holders to repeaterItems, so a consumer can fetch what it has not yet seen.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager {
	
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * Static, so one setting applies to every manager instance; it gates the logging in the store
	 * notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Only set through setRecordingStreamStore, which accepts it only on recorders; stopRecording
	 * clears it, and checkTimeout also removes the DVR recorder when it is non-null.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used for playback and as the source of getInitialRepeaterItems; startRecording points
	 * it at the new recording store, and it survives stopRecording.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version parsed from each versioned stream name; being sorted, lastKey() gives
	 * the highest version, from which nextVersionedStreamName derives the next one.
	 */
	protected TreeMap<Integer,IDvrStreamStore> streams = new TreeMap<Integer,IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by synchronizing on the list itself; the notify methods
	 * iterate over copies taken under that lock.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	protected String dvrStorageDirectory = JSON.regionMatches("", 66 + 21);
	protected String archiveStrategy = Base64.toString(1545 / 225, "");
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties replaces this with the configured value and raises anything below 3 to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	
	/**
	 * These class-name values last only until initProperties, which sets each from properties with
	 * an empty-string fallback.
	 */
	protected String chunkReaderClass = Base64.toString(116 + 47, "");	
	protected String chunkWriterClass = Base64.toString(-66 - 10, "");
	protected String dvrFileSystemClass = Base64.toString(116 + 84, "");
	protected String manifestPersisterClass = Base64.toString(60 - -24, "");
	protected String manifestWriterClass = Base64.toString(17 * 39, "");
	protected String manifestReaderClass = Base64.toString(-59 - 11, "");
	protected String chunkMemoryCacheClass = Base64.toString(487 / 112, "");

	protected String dvrRecordingsLoaderClass = JSON.regionMatches("", 626 / 134);
	
	/**
	 * Decides whether startRecording reuses an existing store and which other stores are deleted
	 * once a recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards repeaterItems and the reset of the recording store; the store-map methods synchronize
	 * on this object instead.
	 */
	protected Object lock = new Object();
	
	/**
	 * Ordered log of repeater messages; each holder gets the next sequence number while lock is
	 * held, so the order of the log follows the sequence order.
	 */
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();
	
	/**
	 * Set in init from whether the application instance has a non-empty DVR recorder list; every
	 * recording call returns null or false when it is false.
	 */
	protected boolean isRecorder = false;
	protected DvrStoreItem dvrStoreItem = null;
	protected LiveStreamPacketizerItem packItem = null;
	protected String storeItemName = null;
	/**
	 * Computed by initStorage; loadArchivedStore refuses to load anything while it is false.
	 */
	protected boolean hasStorage = false;
	
	/**
	 * Passed to each DvrManifestReader in loadArchivedStore; properties can override the default
	 * of true.
	 */
	private boolean verifyArtifactsOnLoad = true;

	/**
	 * checkTimeout compares the elapsed milliseconds against these two values.
	 */
	public DvrStreamManagerBase() {
		streamTimeout = 300000; //5 minutes
		streamStartupTimeout = 60000; //1 minute
	}
	
	@Override
	public void init(String context, String leaseName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(19 * 39, ""),JSON.regionMatches("", 51 * 13),getContextStr(),context,leaseName,appInstance,packItem));
		
		// DVR properties go in before super.init so the inherited initialisation already sees
		// them; initProperties applies them again later.
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(context, leaseName, appInstance, packItem);
		
		IVHost vhost = appInstance.getVHost();
		
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
		
		Map<String, String> env = getEnvironmentVariables();

		String dvrStoreDir = dvrContext.getStorageDir();
		// Priority for the storage directory: the DVR context value, replaced by the property when
		// one is set, then expanded with the variables from getEnvironmentVariables.
		dvrStoreDir = properties.getPropertyStr(Base64.toString(925 / 249, ""), dvrStoreDir);
		dvrStoreDir = SystemUtils.expandEnvironmentVariables(dvrStoreDir, env);
		dvrStorageDirectory = dvrStoreDir;
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 68 - 57),JSON.regionMatches("", 38 - 40),getContextStr(),dvrStoreDir));
		
		storeItemName = dvrContext.getStoreName();
		// A store name with no matching definition only logs a warning; dvrStoreItem stays null
		// and initStorage then reports no storage.
		if (!StringUtils.isEmpty(storeItemName)) {
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null) {
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(56 - -29, ""),Base64.toString(12 - 46, ""),getContextStr(),storeItemName));
				}
			}
		}
		
		isRecorder = (!StringUtils.isEmpty(appInstance.getDvrRecorderList()));
		
		// The archive strategy and the window length each take the DVR context value first, and a
		// property replaces it when present.
		archiveStrategy = dvrContext.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(JSON.regionMatches("", 247 / 61), archiveStrategy);		
		dvrWindowSeconds = dvrContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(JSON.regionMatches("", 49 * 5), dvrWindowSeconds);
		
		// The packetizer definition is looked up on the vhost by lease name; the packItem argument
		// is passed to super.init only and does not set this field.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(leaseName);
		
		// Order matters: initProperties reads the encryption settings that initEncryption uses and
		// the file-system class that initStorage uses.
		initProperties();
		
		initEncryption();
		
		initStorage();
		
		if (repeaterItems != null) {
			repeaterItems.setLoggingContext(getContextStr());
			repeaterItems.setDebug(debugRepeater);
		}
	}
	
	/**
	 * Decides hasStorage. Without a store definition there is no storage. A recorder uses an
	 * existing file system or tries to create one, while a non-recorder only checks that one
	 * exists and never creates it.
	 */
	protected void initStorage() {
		hasStorage = false;
		
		if (dvrStoreItem == null) {
			hasStorage = false;
		} else {
			String contextStr = appInstance.getContextStr();
			// The file system is built from the configured class, the resolved storage directory
			// and the application instance context string.
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance,dvrFileSystemClass,dvrStorageDirectory,contextStr);			
			if (isRecorder) {
				if (dvrFileSystem.doesFileSystemExist()) {
					hasStorage = true;
				} else if ((hasStorage = dvrFileSystem.createFileSystem()) == false) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -34 - 61),Base64.toString(13 - 51, ""),getContextStr(),dvrFileSystem.getBasePath()));
				}
			} else {
				hasStorage = dvrFileSystem.doesFileSystemExist();
				if (!hasStorage) {
					WMSLoggerFactory.getLogger(logClass).log((isRecorder?Level.ERROR:Level.WARN), String.format(JSON.regionMatches("", 236 / 60),JSON.regionMatches("", -28 - 59),getContextStr(),dvrFileSystem.getBasePath(),dvrStoreItem.getName()));
				}
			}
		}
		
		// Logs the outcome for every path, including the one without a store definition.
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 3 + 60),Base64.toString(-62 - -47, ""),getContextStr(),storeItemName,isRecorder,hasStorage));
	}
	
	/*
	 * Initialize all stream manager properties from the application,
	 * dvr store and packetizer properties.
	 */
	protected void initProperties() {
		// Later putAll calls overwrite earlier keys. A key set by both the packetizer and the
		// store definition takes the store value, and the DVR properties of the application
		// override both.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.regionMatches("", 99 - 28),Base64.toString(21 - -30, ""),getContextStr(),properties));
		
		// The configured minimum is clamped from below: 2 logs a warning and becomes 3, while 5 is
		// kept as is.
		dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.regionMatches("", 37 * 63), 3);		
		if (dvrMinimumAvailableChunks < 3) {
			logger.warn(String.format(Base64.toString(101 + 68, ""),JSON.regionMatches("", 37 * 13),getContextStr(),dvrMinimumAvailableChunks,3));
			dvrMinimumAvailableChunks = 3;
		}
		
		//encryption
		String encryptionClass = properties.getPropertyStr(Base64.toString(63 * 63, ""), "");
		if (!StringUtils.isEmpty(encryptionClass)) {
			// Only a non-empty class name replaces the delegate created by the field initializer.
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionClass);
		}
		// Each default is the current field value, null or false, so unset properties leave
		// encryption off; initCupertinoEncryption reads these results.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.toString(10 - -31, ""), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.regionMatches("", 495 / 150), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.regionMatches("", 699 / 172), cupertinoEncryptionAPIBased);
		
		// A missing property yields an empty string, replacing the initial values of these fields.
		chunkReaderClass = properties.getPropertyStr(JSON.regionMatches("", 37 * 29),"");
		chunkWriterClass = properties.getPropertyStr(JSON.regionMatches("", 49 - -9),"");
		dvrFileSystemClass = properties.getPropertyStr(Base64.toString(24 - 33, ""),"");
		manifestPersisterClass = properties.getPropertyStr(Base64.toString(55 * 19, ""),"");
		manifestWriterClass = properties.getPropertyStr(Base64.toString(23 * 45, ""),"");
		manifestReaderClass = properties.getPropertyStr(JSON.regionMatches("", 1075 / 201),"");
		chunkMemoryCacheClass = properties.getPropertyStr(JSON.regionMatches("", 702 / 163),"");
		
		dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.regionMatches("", -3 - -43),"");
		
		verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.toString(4 + 60, ""), verifyArtifactsOnLoad);
		
		debugMethods = properties.getPropertyBoolean(JSON.regionMatches("", 782 / 207), false);
		debugRepeater = properties.getPropertyBoolean(Base64.toString(63 * 63, ""), debugRepeater);
	}
	
	/**
	 * Supplies the four values, from the vhost and the application instance, that init uses to
	 * expand variables in the storage directory path.
	 */
	private final Map<String,String> getEnvironmentVariables() {
		IVHost vhost = appInstance.getVHost();
		
		Map<String,String> map = new HashMap<String,String>();
		map.put(JSON.regionMatches("", 127 - 68), vhost.getName());
		map.put(Base64.toString(696 / 211, ""), vhost.getHomePath());
		map.put(JSON.regionMatches("", 600 / 105), appInstance.getApplication().getName());
		map.put(Base64.toString(112 + 33, ""), appInstance.getName());
		
		return map;
	}
	
	public String getStreamBaseName() {
		return streamName;
	}
	
	public String getPacketizerName() {
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore() {
		return recordingStore;
	}
	
	/**
	 * A non-recorder only gets a warning and keeps its current value, so recordingStore stays null
	 * on managers that cannot record.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore) {
		if (isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(49 * 9, ""),JSON.regionMatches("", 33 - -22),getContextStr()));
	}
	
	/**
	 * Accepts any value, including null, which removeStreamStore passes when the default store is
	 * removed.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore defaultStreamStore) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 3 - 17),Base64.toString(720 / 224, ""),getContextStr(),defaultStreamStore));
		this.streamingStore = defaultStreamStore;
	}
	
	public IDvrStreamStore getDefaultStreamingStore() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(1155 / 236, ""),JSON.regionMatches("", 12 - -6),getContextStr(),streamingStore));		
		return streamingStore;
	}
	
	/**
	 * Ignores null. A store whose name yields a negative version is rejected, and so is one whose
	 * version is already in the map, where the first store stays. A name parsing to version 2 is
	 * stored under key 2.
	 */
	protected void addStreamStore(IDvrStreamStore store) {
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -61 - -9),JSON.regionMatches("", 13 * 49),getContextStr(),version,streamName));
			return;
		}
		if (streams.containsKey(version)) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(76 + 4, ""),JSON.regionMatches("", 35 * 51),getContextStr(),streamName));
			return;
		}
		synchronized(streams) {
			streams.put(version, store);
		}
	}
	
	/**
	 * Removes the store by the version parsed from its name, then clears the recording and default
	 * streaming references that point at the same stream name, so later calls do not reach a
	 * removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore store) {
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-29 - -53, ""),Base64.toString(98 + 78, ""),getContextStr(),store));
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		synchronized(this) {
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 11 + 7),JSON.regionMatches("", 49 * 57),getContextStr(),streamName));
			if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName())) {
				setRecordingStreamStore(null);
			}
			if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName())) {
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers may change the list, as startRecording does, without touching the
	 * map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores() {
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	public synchronized IDvrStreamStore getHighestVersionedStore() {
		if (streams != null && !streams.isEmpty())
			return streams.get(streams.lastKey());
		return null;
	}
	
	/**
	 * Returns -1 when empty, so the first store created by nextVersionedStreamName gets version 0;
	 * with keys 0 and 2 the next version is 3.
	 */
	public synchronized int getHighestVersion() {
		if (streams != null && !streams.isEmpty())
			return streams.lastKey();
		return -1;
	}
	
	/**
	 * A null name returns null. The lookup also calls touch(), so reads count as activity. A name
	 * with no stored version returns null, as does one parsing to a negative version, since
	 * addStreamStore never stores those.
	 */
	public IDvrStreamStore getStreamStore(String streamName) {
		if (streamName == null)
			return null;
		synchronized(this) {
			touch();
			if (streams == null)
				return null;
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(streamVersion);
		}
	}
	
	/*
	 * Start a new recording.  If not already recording create a new store or continue to store to
	 * the current version, depending on the stream version handler.
	 * 
	 * To resume a recording and use the current recording store, call resumeRecording() on
	 * the stream manager.
	 */
	public IDvrStreamStore startRecording() {
		// Returns null without notifying listeners when the manager is not a recorder, when it is
		// already recording, when no store can be created, or when the store refuses to start.
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -27 - -5),JSON.regionMatches("", 99 - 93),getContextStr(),this));
		
		if (!isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(-12 - -20, ""),Base64.toString(108 - 86, ""),getContextStr()));
			return null;
		}
		
		if (isRecording()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(602 / 156, ""),JSON.regionMatches("", 427 / 65),getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		synchronized (this) {
			// Store choice: the current recording store first, then whatever the version handler
			// picks, and otherwise a new store with the next version number.
			store = getRecordingStreamStore();
			if (store == null) {
				store = getStreamVersionHandler().determineExistingStoreForRecording(this,streamName);
			}
			if (store == null) {
				String versionedStreamName = nextVersionedStreamName();
				if ((store = createStreamStore(versionedStreamName)) == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(91 + 30, ""),Base64.toString(6 + 4, ""),getContextStr(),versionedStreamName));
					return null;
				}
			}
			// A store created just above stays in the map even when it refuses to start.
			if (!store.startRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 62 + 36),Base64.toString(51 * 51, ""),getContextStr(),store.getStreamName()));
				return null;
			}
			// The recording store also becomes the default streaming store, so playback follows
			// the new recording.
			setRecordingStreamStore(store);
			setDefaultStreamingStore(store);
			
			store.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null) {
				// Every store other than the one now recording is offered to the version handler
				// for deletion; the list is a copy, so deleteArchivedStore may change the map
				// during the loop.
				List<IDvrStreamStore> eligibleForRemove = getStreamStores();
				eligibleForRemove.remove(store);
				removeStoresOnRecord(eligibleForRemove);
			}
		}
		// Listeners are notified outside the lock, and only after the store has started.
		notifyRecordingStarted(store);
		return store;
	}
	
	/**
	 * For each candidate the version handler approves, deleteArchivedStore removes it from the map
	 * and schedules deletion of its files.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamsToConsider) {
		if (streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore candidateStream : streamsToConsider) {
			String candidateStreamName = candidateStream.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, candidateStream)) {
				deleteArchivedStore(candidateStreamName);
			}
		}
	}
	
	private final String nextVersionedStreamName() {
		int version = getHighestVersion();
		// Builds the name from the base stream name and one more than the highest stored version.
		return String.format(JSON.regionMatches("", 326 / 50), streamName, version+1);
	}
	
	/*
	 * Stop recording and release the currently recording stream store.
	 */
	public IDvrStreamStore stopRecording() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 89 + 108),JSON.regionMatches("", -2 - -11),getContextStr(),this));
		// Returns null without notifying when the manager is not a recorder, when there is no
		// recording store, when it is not recording, or when the store refuses to stop.
		if (!isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 2 - 46),JSON.regionMatches("", 98 + 2),getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		synchronized (this) {
			store = getRecordingStreamStore();
			if (store == null)
				return null;
			
			if (!isRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1151 / 249),JSON.regionMatches("", 801 / 163),getContextStr()));
				return null;
			}
			
			if (!store.stopRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 67 - 33),Base64.toString(96 - 42, ""),getContextStr(),store.getStreamName()));
				return null;
			}
			// Only the recording reference is cleared; the default streaming store still points at
			// the stopped store, so playback can continue from it.
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(store);
		
		return store;
	}
	
	/**
	 * Unlike stopRecording this does not require isRecording() first; the store decides whether a
	 * pause is accepted. storeChunks and storeOnMetadata store nothing while isRecordingPaused()
	 * is true.
	 */
	public IDvrStreamStore pauseRecording() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(35 * 37, ""),Base64.toString(29 - -21, ""),getContextStr(),this));
		
		if (!isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(62 - 51, ""),Base64.toString(7 * 29, ""),getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		synchronized (this) {
			store = getRecordingStreamStore();
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(742 / 215, ""),Base64.toString(5 + 41, ""),getContextStr()));
				return null;
			}
			if (!store.pauseRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 581 / 85),JSON.regionMatches("", 41 * 5),getContextStr(),store.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(store);
		
		return store;
	}
	
	/**
	 * Mirrors pauseRecording: it needs a recording store, asks the store to resume, and notifies
	 * listeners only when the store accepts.
	 */
	public IDvrStreamStore resumeRecording() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 415 / 102),JSON.regionMatches("", -8 - -9),getContextStr(),this));
		
		if (!isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 24 - -61),JSON.regionMatches("", 21 * 45),getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		synchronized (this) {
			store = getRecordingStreamStore();
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(43 * 37, ""),JSON.regionMatches("", 45 * 43),getContextStr()));
				return null;
			}
			if (!store.resumeRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -3 - 59),JSON.regionMatches("", -25 - 43),getContextStr(),store.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(store);
		
		return store;
	}
	
	/**
	 * Recreates a store from its saved manifest. It needs storage, reads the record, play and
	 * encryption flags from the holder (false when absent), creates and registers the store,
	 * imports the manifest from the store's file system, and then applies the flags.
	 */
	public IDvrStreamStore loadArchivedStore(String versionedStreamName, DvrManifestHolder holder) {
		if (!hasStorage) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -60 - -13),Base64.toString(15 * 41, ""),getContextStr()));
			return null;
		}

		boolean canRecord = holder.getPropertyBoolean(JSON.regionMatches("", 61 + 46), false);
		boolean canPlay = holder.getPropertyBoolean(Base64.toString(55 * 17, ""), false);
		boolean hasEncryption = holder.getPropertyBoolean(Base64.toString(1376 / 222, ""), false);

		IDvrStreamStore store = null;
		synchronized (this) {
			store = createStreamStore(versionedStreamName);
			if (store != null) {
				IDvrManifest manifest = store.getManifest();
				// Manifest refresh stays disabled while the manifest loaded from disk is imported,
				// and is enabled again after the flags are set.
				if (manifest instanceof DvrManifestBase) {
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				}
				IDvrFileSystem fileSystem = store.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem,appInstance);
				
				manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);
				
				if (manifestReader.loadManifestFromFileSystem()) {
					IDvrManifest loadedManifest = manifestReader.getManifest();
					DvrManifestHolder mainHolder = manifestReader.getMainManifestInfo();
					manifest.importManifest(loadedManifest, false);				    
				    int chunkGroupDuration = mainHolder.getPropertyInt(Base64.toString(30 - 54, ""), 0);
				    // The chunk group duration from the main manifest is applied only when it is
				    // positive; zero or a missing value keeps the chunker's setting.
				    if (chunkGroupDuration > 0) {
				    	store.getChunker().setChunkGroupDuration(chunkGroupDuration);
				    }
				}
			    // The flags are applied even when the manifest fails to load, leaving a registered
			    // store with an empty manifest.
			    store.setCanRecord(canRecord);
			    store.setCanPlay(canPlay);
			    store.setHasEncryption(hasEncryption);
			    if (manifest != null && manifest instanceof DvrManifestBase) {
					((DvrManifestBase)manifest).disableManifestRefresh(false);
				}
			}
		}
		
		// The loaded notification goes out only when a store was created, and only after the lock
		// is released.
		if (store != null) {
			notifyDvrStreamStoreLoaded(store);
		}
		
		return store;
	}
	
	/**
	 * The store leaves the map first, so lookups stop finding it. Its folder is then renamed to a
	 * unique pending-delete name and deleted on the vhost handler thread pool; the caller does not
	 * wait for the deletion. store may be null when no store for that name is registered.
	 */
	public void deleteArchivedStore(String versionedStreamName) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 31 * 49),Base64.toString(3 * 61, ""),getContextStr(),versionedStreamName));
		IDvrStreamStore store = getStreamStore(versionedStreamName);
		if (store != null) {
			removeStreamStore(store);
		}
		
		try {
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance,getDvrFileSystemClass(),getDvrStorageDir(),contextStr);
			String finalVersionedStreamName = versionedStreamName;
			
			String versionedStreamNamePendingDelete = determineUniqueDeleteFolderName(dvrFileSystem,versionedStreamName);
			
			// After a successful rename the deletion targets the renamed folder; otherwise it
			// targets the original folder name.
			if (dvrFileSystem.rename(versionedStreamName, versionedStreamNamePendingDelete)) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(55 * 27, ""),JSON.regionMatches("", 15 + 33),getContextStr(),versionedStreamName,versionedStreamNamePendingDelete));
				finalVersionedStreamName = versionedStreamNamePendingDelete;
			}
			
			// The file system to delete is rooted at the application context string joined with
			// the folder name by the file-system separator.
			IDvrFileSystem dvrFileSystemToDelete = DvrFileSystemFactory.createInstance(appInstance,getDvrFileSystemClass(),getDvrStorageDir(),contextStr+IDvrFileSystem.separator+finalVersionedStreamName);
			
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store,dvrFileSystemToDelete));
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 339 / 107),JSON.regionMatches("", 50 - 22),getContextStr()));
		}
	}
	
	/**
	 * Tries the name with a fixed suffix first. If that exists, it tries the name plus a counter
	 * plus a suffix, starting at 0 and counting up. If the first two candidates exist, the one
	 * with counter 1 is returned. The loop ends only when a name is free.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String versionedStreamName) {
		String versionedStreamNamePendingDelete = versionedStreamName+JSON.regionMatches("", 108 + 48);
		if (!fileSystem.exists(versionedStreamNamePendingDelete))
			return versionedStreamNamePendingDelete;

		int pos = 0;
		while(true) {
			versionedStreamNamePendingDelete = versionedStreamName+""+pos+JSON.regionMatches("", -26 - -50);
			if (!fileSystem.exists(versionedStreamNamePendingDelete))
				return versionedStreamNamePendingDelete;
			pos++;
		}
	}
	
	/*
	 * Called when the stream manager needs to be reset.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(1011 / 251, ""),Base64.toString(49 - -11, ""),getContextStr(),stream));
		
		super.resetStream(stream);
	}	
	
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.toString(914 / 218, "")+getContextStr()+"");
		
		// Delegates to the no-argument resetStream, which resets only the recording store.
		resetStream();
	}	
	
	/**
	 * Resets the recording store while holding lock, the same lock the repeater methods use.
	 * Listeners are notified even when there is no recording store and then receive null.
	 */
	public void resetStream() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -6 - 35),Base64.toString(213 / 38, ""),getContextStr()));
		IDvrStreamStore store = getRecordingStreamStore();
		if (store != null) {
			synchronized(lock) {
				store.reset();
			}
		}
		
		notifyRecordingReset(store);
	}
	
	public boolean canRecord() {
		return isRecorder;
	}
	
	/**
	 * False for a non-recorder or without a recording store; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording() {
		if (!canRecord())
			return false;
		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
			return false;
		return recorder.isRecording();
	}

	public boolean isRecordingPaused() {
		if (!canRecord())
			return false;
		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder == null)
			return false;
		return recorder.isRecordingPaused();
	}
	
	/**
	 * Construction runs under the manager lock, and an exception turns into a warning and a null
	 * result. The create notification, the store's init and the init notification then run outside
	 * the lock, so listeners see the store both before and after it initialises.
	 */
	protected IDvrStreamStore createStreamStore(String versionedStreamName) {
		IDvrStreamStore store = null;
		synchronized(this) {
			try {
				store = constructStreamStore(versionedStreamName);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 19 * 51),JSON.regionMatches("", 13 * 37),getContextStr(),streamName,e.toString()));
			}
			if (store != null) {
				addStreamStore(store);
			}
		}
		if (store != null) {
			notifyDvrStreamStoreCreate(store);
			store.init();
			notifyDvrStreamStoreInit(store);
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 37 * 5),JSON.regionMatches("", 287 / 49),getContextStr(),store));
		}
		return store;
	}
	
	/**
	 * Subclasses build the concrete store for a versioned name; createStreamStore registers it and
	 * runs its init.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String versionedStreamName);

	/**
	 * Base shutdown runs first, then the recording store, then every other registered store.
	 * shutdownStore removes each from the map, which also clears the recording and default
	 * references.
	 */
	@Override
	public void shutdown() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(454 / 73, ""),Base64.toString(317 / 64, ""),getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore store = null;
		
		// close the recording stream store
		store = getRecordingStreamStore();
		if (store != null)
			shutdownStore(store);
		
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (!streamStores.isEmpty()) {
			for(IDvrStreamStore streamStore : streamStores) {
				if (streamStore == store)
					continue;
				shutdownStore(streamStore);
			}
		}
	}
	
	@Override
	protected void checkTimeout(long timeNow)
	{
		boolean timedOut = false;
		
		// Repeater and repeater-edge managers never time out here.
		if(isRepeater)
			return;

		if(isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			// With no update yet, the first call records the start time and a later call times out
			// once the startup limit passes. With the 60000 ms default, a start recorded at 1000
			// and a check at 62000 gives 61000 > 60000.
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
					lastStreamStartTime = timeNow;
				else if(timeNow - lastStreamStartTime > streamStartupTimeout)
					timedOut = true;
			}
			else if(timeNow - lastStreamUpdate > streamTimeout)
			{
				timedOut = true;
			}
		}

		// On timeout the DVR recorder is removed only while a recording store is set; the live
		// packetizer is removed in every timeout case.
		if(timedOut)
		{
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(21 * 61, ""),Base64.toString(39 - 59, ""),getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 8 + 61),JSON.regionMatches("", 872 / 193),getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Order: the store shuts down, leaves the map, and only then are listeners told it was
	 * destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore store) {
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}
	
	/**
	 * Pre-incremented in storeChunks, so the first stored batch gets id 1; it is passed to key
	 * rotation.
	 */
	protected int nextChunkId = 0;
	
	/**
	 * Stores one batch of packets into the recording store, starting a recording on demand. Every
	 * path that stores nothing returns the same result constructed with -1.
	 */
	public DvrChunkStorageInfo storeChunks(
		int	videoKeyFrameIndex,DvrPacketHolder videoPacketHolder,
		int audioKeyFrameIndex,DvrPacketHolder audioPacketHolder,
		int dataPacketIndex,DvrPacketHolder dataPacketHolder) {
		
		touch();
		
		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1L);
		
		if (isRecordingPaused()) {
			return chunkStorageInfo;
		}
		
		// A recorder that is not recording starts one here; the second check covers a failed start
		// or a non-recorder.
		if (!isRecording()) {
			startRecording();
		}
		if (!isRecording()) {
			return chunkStorageInfo;
		}
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 45 + 32),Base64.toString(916 / 169, ""),getContextStr()));
			return chunkStorageInfo;
		}
		
		// The chunk id advances only when a batch will actually be stored, and keys rotate before
		// the current encryptions are read, so the batch carries keys already rotated for it.
		final long chunkId = ++nextChunkId;
		rotateEncryptionKeys(chunkId);
		List<IDvrEncryptionInfo> encInfos = getCurrentEncryptions();
		// The same encryption list goes on the audio and video holders; a null holder is skipped,
		// and the data holder gets none.
		if (audioPacketHolder != null)
			audioPacketHolder.addEncryptions(encInfos);
		if (videoPacketHolder != null)
			videoPacketHolder.addEncryptions(encInfos);
		
		return store.storeChunks(videoKeyFrameIndex, videoPacketHolder, audioKeyFrameIndex, audioPacketHolder, dataPacketIndex, dataPacketHolder);
	}
	
	/**
	 * Follows storeChunks: pausing blocks storage without starting a recording, null metadata is
	 * rejected before any auto-start, and false covers every path that stores nothing.
	 */
	public boolean storeOnMetadata(long tc, long ts, AMFPacket metadata) {
		touch();
		
		if (isRecordingPaused())
			return false;
		
		if (metadata == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(29 * 61, ""),Base64.toString(456 / 115, ""),JSON.regionMatches("", 414 / 70),getContextStr()));
			return false;
		}
		
		if (!isRecording()) {
			startRecording();
		}
		if (!isRecording()) {
			return false;
		}
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(14 - -14, ""),Base64.toString(399 / 133, ""),JSON.regionMatches("", 400 / 87),getContextStr()));
			return false;
		}
		
		return store.storeOnMetadata(tc, ts, metadata);
	}
	
	/**
	 * The list allows duplicates, so a listener added twice is notified twice; remove drops one
	 * occurrence per call.
	 */
	public void addDvrRecordingListener(IDvrRecordingListener listener) {
		synchronized(dvrRecordingListeners) {
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener) {
		synchronized(dvrRecordingListeners) {
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copying under the list lock lets callbacks run without that lock and lets listeners add or
	 * remove themselves during a notification without a ConcurrentModificationException.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners() {
		List<IDvrRecordingListener> listeners = null;
		synchronized(dvrRecordingListeners) {
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return (ArrayList<IDvrRecordingListener>)listeners;
	}
	
	/**
	 * An exception thrown by one listener propagates to the caller, and the listeners after it are
	 * not called; every notify method behaves this way.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStore) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-65 - -43, ""),getContextStr(),dvrStreamStore));
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.recordingStarted(dvrStreamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStore) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 18 - -23),getContextStr(),dvrStreamStore));
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.recordingPaused(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStore) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 634 / 108),getContextStr(),dvrStreamStore));
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.recordingResumed(dvrStreamStore);
		}
	}	

	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStore) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-10 - 30, ""),getContextStr(),dvrStreamStore));
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.recordingReset(dvrStreamStore);
		}
	}	
	
	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStore) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(307 / 71, ""),getContextStr(),dvrStreamStore));
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.recordingStopped(dvrStreamStore);
		}
	}
	
	/**
	 * Passes the store, both time offsets and the record straight to every recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long previousTimeOffset, long timeOffset, TimeMapRecord is) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(121 / 32, ""),getContextStr(),timeOffset,previousTimeOffset,is));
		
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		for(IDvrRecordingListener listener : listeners) {
			listener.timeReset(dvrStreamStore,previousTimeOffset,timeOffset,is);
		}
	}
	
	public void addDvrStoreListener(IDvrStoreListener listener) {
		synchronized(dvrStoreListeners) {
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener) {
		synchronized(dvrStoreListeners) {
			dvrStoreListeners.remove(listener);
		}
	}
		
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.toString(-18 - 47, "")+dvrStreamStore);
		List<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners) {
			listener.dvrStreamStoreCreate(dvrStreamStore);
		}		
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.toString(121 + 101, "")+dvrStreamStore);
		List<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners) {
			listener.dvrStreamStoreInit(dvrStreamStore);
		}		
	}
		
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.toString(45 * 25, "")+dvrStreamStore);
		List<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners) {
			listener.dvrStreamStoreDestroy(dvrStreamStore);
		}		
	}
	
	/**
	 * Unlike the other store events, listeners also receive this manager alongside the store.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.toString(73 + 38, "")+dvrStreamStore);
		List<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners) {
			listener.dvrStreamStorageLoaded(this,dvrStreamStore);
		}		
	}
	
	/**
	 * Reports the result of a storage deletion with the store and the file system that was
	 * targeted.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystemToDelete, boolean success) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 662 / 117)+success+JSON.regionMatches("", 10 - -49)+dvrStreamStore+Base64.toString(-9 - -1, "")+dvrFileSystemToDelete);
		List<IDvrStoreListener> listeners = copyStoreListeners();
		for(IDvrStoreListener listener : listeners) {
			listener.dvrStreamStorageDeleted(dvrStreamStore,dvrFileSystemToDelete,success);
		}		
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners() {
		List<IDvrStoreListener> listeners = null;
		synchronized(dvrStoreListeners) {
			listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return (ArrayList<IDvrStoreListener>)listeners;
	}
	
	@Override
	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	public int getDvrStorageWindowSeconds() {
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks() {
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy() { 
			return archiveStrategy;
	}
	
	public String getDvrStorageDir() {
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler() {
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(
			IDvrStreamVersionHandler streamVersionHandler) {
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass() {
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass() {
		return chunkWriterClass;
	}
	
	public String getDvrFileSystemClass() {
		return dvrFileSystemClass;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}	
	
	/**
	 * Packets arriving here are not processed by this class; internalHandlePacket only marks
	 * activity.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(5 * 13, ""),JSON.regionMatches("", 8 - 7),getContextStr(),stream.getName()));		
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		touch();
	}
	
	/**
	 * Read under lock so it matches the sequence most recently handed out to a writer.
	 */
	@Override
	public long getRepeaterLastSeqence() {
		synchronized(lock) {
			return repeaterItems.getRepeaterLastSequence();
		}
	}
	
	/**
	 * Appends a heartbeat message with the next sequence number; like every holder except those
	 * from addManifestEntries, it is added with -1 in place of an AV index.
	 */
	public void addRepeaterHeartBeatItem() {
		touch();
		
		synchronized(lock) {
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterItems.getNextRepeaterSequence(),JSON.regionMatches("", 23 * 25));
			
			if(debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1331 / 219),JSON.regionMatches("", 37 * 3),getContextStr(),repeaterHolder));
			
			repeaterItems.addItem(-1L,repeaterHolder);
		}
	}
	
	/**
	 * Applies a state change: a repeater store takes its live flag from the state, and a state
	 * holder of type 7 is appended even when no store has that name.
	 */
	public void stateChange(String streamName, DvrStreamStoreState stateInfo) {
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(1077 / 184, ""),Base64.toString(-34 - 35, ""),getContextStr(),streamName,stateInfo));
		if (stateInfo == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -20 - 49),Base64.toString(200 / 49, ""),getContextStr()));
			return;
		}
		if (streamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(12 - -49, ""),JSON.regionMatches("", 10 - -29),getContextStr(),streamName));
			return;
		}
		
		synchronized(lock) {
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(5 * 33, ""),JSON.regionMatches("", 15 * 35),getContextStr(),streamName));
			} else {
				if (store != null && stateInfo != null && store instanceof DvrRepeaterStreamStore) {
					DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)store;
					repeaterStore.setIsLive(stateInfo.isLive());
				}
			}
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(7,seq,streamName,stateInfo);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-20 - -4, ""),Base64.toString(27 - -58, ""),getContextStr(),repeaterHolder));
			repeaterItems.addItem(-1L,repeaterHolder);
		}		
	}

	/**
	 * Starts a manifest for a stream: a missing store is created (recordable only on recorders,
	 * always playable, and made the default when none is set), while an existing one is reset. A
	 * type 4 holder carrying the manifest is then appended.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 29 * 59),Base64.toString(29 + 89, ""),getContextStr(),isRepeater));
		touch();
		synchronized(lock) {
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null) {
				// createStreamStore registers the new store, so the later repeater calls for this
				// name find it through getStreamStore.
				store = createStreamStore(streamName);
				store.setCanRecord(isRecorder);
				store.setCanPlay(true);
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(store);
			} else {
				store.reset();
			}
			long first = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4,first,streamName,manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(826 / 149, ""),Base64.toString(122 + 22, ""),getContextStr(),repeaterHolder));
			repeaterItems.addItem(-1L,repeaterHolder);
		}
	}
	
	/**
	 * Marks the store's manifest as loaded when it is a DvrStreamStoreBase and appends a type 8
	 * holder; the holder is appended even when no store matches.
	 */
	public void initialManifestEnd(String streamName) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(451 / 96, ""),JSON.regionMatches("", 101 - 91),getContextStr(),isRepeater));
		touch();
		synchronized(lock) {
			IDvrStreamStore store = getStreamStore(streamName);
			if (store instanceof DvrStreamStoreBase) {
				DvrStreamStoreBase base = (DvrStreamStoreBase)store;
				base.isManifestLoaded = true;
			}
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(8,seq,streamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(100 + 71, ""),Base64.toString(119 + 53, ""),getContextStr(),repeaterHolder));
			repeaterItems.addItem(-1L,repeaterHolder);
		}
	}
	
	/**
	 * Builds a catch-up snapshot for a new repeater consumer from the default streaming store. The
	 * parameter hides the field of the same name: here it is the caller's output list. The
	 * snapshot is a type 4 manifest holder, the recorded entries of six entry types, a type 7
	 * state holder and a type 8 end holder, all stamped with the last sequence handed out. This is
	 * the same type order as initialManifest, addManifestEntries, stateChange and
	 * initialManifestEnd.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems) {
		IDvrStreamStore store = getDefaultStreamingStore();
		if (store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 41 * 57),Base64.toString(37 * 21, ""),getContextStr(),store));
			return;
		}
		IDvrManifest manifest = store.getManifest();
		// Only the sequence read takes the lock; the snapshot is built outside it.
		long seq = getRepeaterLastSeqence();

		if (debugRepeater) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 31 * 39),Base64.toString(1 + 16, ""),getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.regionMatches("", -55 - 56),getContextStr()), manifest);
		}
		
		String streamName = store.getStreamName();
		
		repeaterItems.add(new DvrRepeaterHolder(4, seq,streamName, manifest));
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, repeaterItems, manifest.getRecordedEntries(18));
		
		DvrStreamStoreState state = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(),store.isLive(),store.canRecord(),store.canPlay());
		
		repeaterItems.add(new DvrRepeaterHolder(7, seq,streamName,state));
		repeaterItems.add(new DvrRepeaterHolder(8, seq,streamName));
	}
	
	/**
	 * Ignores empty input and null names. It purges the store when found, appends a type 6 purge
	 * holder in every case, and then has repeaterItems purge its buffered holders from the lowest
	 * AV index of the purged range.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeEntries) {
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(7 * 23, ""),JSON.regionMatches("", 461 / 76),getContextStr(),streamName));
		if (purgeEntries == null || purgeEntries.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -19 - -15),Base64.toString(-24 - -45, ""),getContextStr()));
			return;
		}
		
		if (streamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(11 * 51, ""),Base64.toString(43 - -6, ""),getContextStr(),streamName));
			return;
		}
		
		synchronized(lock) {
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 37 * 57),Base64.toString(1094 / 187, ""),getContextStr(),streamName));
			} else {
				store.purgeEntries(purgeEntries);
			}
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6,seq,streamName,purgeEntries);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(8 - 43, ""),JSON.regionMatches("", 5 + 46),getContextStr(),repeaterHolder));
			repeaterItems.addItem(-1L,repeaterHolder);
			
			long seqToSearch = DvrRepeaterItemsHolder.getLowestAVIndex(purgeEntries);
			repeaterItems.purgeItems(seqToSearch);
		}		
	}
	
	/**
	 * Adds entries to the store when found and appends a type 5 holder. It is the only writer that
	 * tags its holder with an AV index, the lowest one among the entries, which
	 * purgeManifestEntries later matches against.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries) {
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 48 - -12),JSON.regionMatches("", -43 - -19),getContextStr(),streamName,entries));		
		if (entries == null || entries.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(12 + 99, ""),JSON.regionMatches("", 574 / 170),getContextStr()));
			return;
		}
		
		if (streamName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 31 * 25),JSON.regionMatches("", 256 / 51),getContextStr(),streamName));
			return;
		}
		
		synchronized(lock) {
			IDvrStreamStore store = getStreamStore(streamName);
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(-37 - -27, ""),Base64.toString(45 * 45, ""),getContextStr(),streamName));
			} else {
				store.addManifestEntries(entries);
			}
			long seqToSearch = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5,seq,streamName,entries);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -61 - 10),Base64.toString(55 * 45, ""),getContextStr(),repeaterHolder));
			repeaterItems.addItem(seqToSearch,repeaterHolder);
		}
	}
	
	/**
	 * Copies buffered holders into itemsHolder according to lastSequence, under the same lock the
	 * writers use, so a reader never sees a holder that is only partly added.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> itemsHolder, long lastSequence) {
		synchronized(lock) {
			repeaterItems.getRepeaterItems(itemsHolder, lastSequence);
		}
	}
	
	/**
	 * Passes the current wall-clock time in milliseconds to the inherited touch(long).
	 */
	protected void touch() {
		long timeNow = System.currentTimeMillis();
		touch(timeNow);
	}
	
	@Override
	public String toString() {
		return String.format(Base64.toString(31 * 33, ""),JSON.regionMatches("", 51 * 11),streamName,streamingStore,recordingStore,streams, nextVersion);
	}

	/**
	 * Replaced in initProperties when an encryption delegate class is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	protected String dvrEncryptionRepeaterSharedSecret = null;
	/**
	 * Written under encLock; rotateCupertinoEncryptionKey may replace it once per stored chunk
	 * batch.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	protected Object encLock = new Object();
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		return encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret() {
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list on each call with up to two entries, HLS first and then PlayReady; it is
	 * empty when neither is set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions() {
		List<IDvrEncryptionInfo> encInfos = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null) {
			encInfos.add(cupertinoEncInfo);
		}
		if (playReadyKeyInfo != null) {
			encInfos.add(playReadyKeyInfo);
		}
		return encInfos;
	}
	
	protected void initEncryption() {
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key rotates; the PlayReady key stays as set during initialisation.
	 */
	protected void rotateEncryptionKeys(final long chunkId) {
		rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption() {
		return (hasCupertinoEncryption() || hasPlayReadyEncryption());
	}
	
	/**
	 * True as soon as API-based keys or a base URL are configured, even when no key was obtained.
	 */
	protected boolean hasCupertinoEncryption() {
		return (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null);
	}
	
	/**
	 * Chooses one of three sources. API-based mode lets a module fill a fresh info object, with
	 * chunk id -1, and keeps it only if valid. Base-URL mode takes the vhost key, tells modules,
	 * and builds internal info from the hex key, the key and a URL made from the base URL,
	 * application name, instance name and URL-encoded stream name. Otherwise the packetizer
	 * settings supply any info.
	 */
	private final void initCupertinoEncryption() {
		if (cupertinoEncryptionAPIBased) {
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			final long chunkId = -1;
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 1);
			synchronized(encLock) {
				if (encInfo.isValid()) {
					encInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = encInfo;
				}
			}
		} else if (cupertinoEncryptionBaseURL != null) {
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String cupertinoEncryptionBaseURL2 = cupertinoEncryptionBaseURL;
				if (!cupertinoEncryptionBaseURL2.endsWith("")) {
					cupertinoEncryptionBaseURL2 += "";
				}

				String encUrl = cupertinoEncryptionBaseURL2+appInstance.getApplication().getName()+""+
									appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+JSON.regionMatches("", 30 - -56);

				synchronized(encLock) {
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					cupertinoEncInfo.setInternal(true);
				}
			}
		} else {
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock) {
					cupertinoEncInfo = encInfo;
				}
			}
		}
		
		// A local copy taken under encLock lets the logging below run without holding the lock.
		CupertinoEncInfo encInfoLocalRef = null;
		
		synchronized(encLock) {
			encInfoLocalRef = cupertinoEncInfo;
		}

		if(encInfoLocalRef != null) {
			if(encInfoLocalRef.getEncKey()!=null && encInfoLocalRef.getEncUrl()!=null)
				WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 53 * 49)+getContextStr()+JSON.regionMatches("", 61 * 41)+encInfoLocalRef.getEncKey().substring(28)+Base64.toString(1030 / 191, "")+encInfoLocalRef.getEncUrl());
			else if(encInfoLocalRef.getEncMethod() == 100 ||
					encInfoLocalRef.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 617 / 107)+getContextStr()+Base64.toString(-20 - 33, "")+CupertinoEncInfo.encMethodToString(encInfoLocalRef.getEncMethod()));
		}
	}
	
	/**
	 * API-based mode only. The current info, or a new one, is cloned under encLock; the module
	 * call runs without the lock. The result replaces the current info only when it is valid and
	 * differs from it, so an unchanged key keeps the same object.
	 */
	private final void rotateCupertinoEncryptionKey(final long chunkId) {
		if (cupertinoEncryptionAPIBased) {
			CupertinoEncInfo encInfo = null;
			synchronized(encLock) {
				if (cupertinoEncInfo == null) {
					encInfo = new CupertinoEncInfo();
				} else {
					encInfo = cupertinoEncInfo.clone();
				}
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
			synchronized(encLock) {
				if (encInfo.isValid()) {
					encInfo.setEncMethodIfNotSet();
					if (!encInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo = encInfo;
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer's PlayReady settings, or an empty key info, and lets modules fill
	 * it. An incomplete result leaves playReadyKeyInfo null, so hasPlayReadyEncryption stays
	 * false.
	 */
	private final void initPlayReadyEncryption() {
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(this.appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		if (keyInfo != null)
		{
			playReadyKeyInfo = keyInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(898 / 209, "")+getContextStr()+Base64.toString(49 + 125, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.toString(126 + 91, "")+keyInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption() {
		return playReadyKeyInfo != null;
	}
}
