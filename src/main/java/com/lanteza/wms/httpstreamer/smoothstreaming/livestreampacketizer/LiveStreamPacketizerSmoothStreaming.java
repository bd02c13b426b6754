/*
 * Turns a live stream into smooth streaming fragments and keeps a cached manifest for readers.
 * internalHandlePacket passes each AMF packet to the packet handler, which calls back into the
 * per-track start, add-packet, end and set-header methods. Those methods collect samples in
 * pending fragments keyed by start timecode, move them into the audio, video or data fragment
 * stores, and record each step as a repeater holder. For a fragment, end must come before the
 * header call, because the header call removes the pending entry and copies its duration. Every
 * completed or cleared fragment runs updateISMCXML, which rebuilds the cached XML pieces under
 * ismcXMLLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Number of fragment timecode units per millisecond. Elsewhere the code applies the same
	 * factor as the literal 10000, for example when turning the DVR window or the manifest target
	 * into timecode units.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/*
	 * Properties
	 */
	protected int smoothBufferTargetDuration = 50000;
	/**
	 * Manifest window length in milliseconds. updateISMCXML multiplies it by 10000, so the default
	 * 24000 becomes 240,000,000 timecode units. It then widens the window to any longer span the
	 * fragment stores report.
	 */
	protected int smoothManifestTargetDuration = 24000;
	/**
	 * The minimum fragment counts are passed to all three fragment stores in init. The manifest
	 * count is also passed to getStartStopTimecodes and getTimeInfo when the manifest is built.
	 */
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestMinFragmentCount = 4;
	/**
	 * Repeater trim settings. They are applied only when a holder is added with trimOld set, which
	 * happens only at the end of a fragment.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	/**
	 * DVR window in milliseconds. The manifest header writes it multiplied by 10000.
	 */
	private long dvrWindowLength = 0;
	protected int readAheadSize = 2;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Controls the per-fragment info log in the set-header methods. A negative value disables it,
	 * 0 logs every fragment, and a positive value N logs only fragments with ids 0 through N. For
	 * example, 10 logs the first eleven fragments.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;

	protected boolean alignAudioWithVideo = false;
	/**
	 * Manifest version numbers. init reads them first from packetizer properties and then lets
	 * application instance properties override them.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/*
	 * Storage for Fragments Info (type 8 = audio, 9 = video, 18 = data)
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Pending fragments keyed by start timecode. A second start with the same timecode replaces
	 * the earlier pending entry, and any later call for that timecode reaches the newer one.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/*
	 * Caching ismc manifest xml for http packetizer cores
	 */
	protected String xmlISMC = JSON.regionMatches("", 40 - 43);
	/**
	 * Pieces of the last manifest build. updateISMCXML writes them together inside one block under
	 * ismcXMLLock. Each getter locks on its own, so a caller that needs several pieces from the
	 * same build should hold getManifestLock itself.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * The same lock is handed to dataTracks and returned by getManifestLock, so data track changes
	 * and manifest reads share one monitor.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced by a fresh instance in internalResetStream, so per-stream parsing state does not
	 * carry over to the next stream.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/*
	 * Repeater lists
	 */

	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every holder added to either repeater list. It only changes under reapeaterItemsLock,
	 * together with the list it belongs to.
	 */
	protected long repeaterSeq = 0;

	/**
	 * Both lists are built in the constructor with reapeaterItemsLock, so list contents and
	 * repeaterSeq change under the same monitor.
	 */
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	/**
	 * The key info and the two encryptors are replaced together under reapeaterItemsLock in
	 * setPlayReadKeyInfo. The manifest protection block is emitted only while the key info is
	 * non-null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	/**
	 * Fetched in init. updateISMCXML uses it to swap the video FourCC for the context's H.264
	 * codec id.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;

	/*
	 * Storage for Fragments Info data
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * The next id handed to a data fragment. Ids start at 0 and increase by one per added
	 * fragment.
	 */
	protected long nextFragmentIdData = 0;

	/**
	 * Per-track fragment ids. Each start call takes the current value and increments it, so the
	 * first fragment is 0. The ids label repeater holders and bound the per-fragment log.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/*
	 * data config
	 */

	protected boolean xmlIsLiveData = false;
	/**
	 * The application instance property is read after the packetizer property and overrides it.
	 * dataEventFrequency uses the same order.
	 */
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	/**
	 * When non-null, it supplies the track description that appendDataTrackInfo writes into the
	 * manifest. Without it, no data stream markup is produced even when data fragments exist.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Stays empty unless the random id option is on. It is inserted into the audio, video and data
	 * stream index markup.
	 */
	private String randomId = "";
	
    /**
     * Lets callers read several cached manifest pieces as one consistent set by synchronizing on
     * this object.
     */
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }

	/**
	 * The repeater lists cannot be created in field initializers alongside the lock, so they are
	 * built here with the shared lock and type codes 8 and 9.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String packetizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		// The base init runs first because getProperties and getContextStr, used below, come from
		// the base class.
		super.init(packetizerName, streamName, appInstance, liveStreamPacketizerItem);

		// The context is requested with the create flag set to true. It is cast to the smooth
		// streaming context later, when video markup is built.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.toString(1072 / 188, ""), true);

		contextStr = appInstance.getContextStr() + "" + packetizerName;

		WMSProperties packetizerProperties = getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();

		// Each setting is read from packetizer properties, with the current field value as the
		// default, so an absent property keeps the initializer value.
		readAheadSize = packetizerProperties.getPropertyInt(Base64.toString(48 - 42, ""), readAheadSize);
		smoothBufferTargetDuration = packetizerProperties.getPropertyInt(Base64.toString(74 - 46, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = packetizerProperties.getPropertyInt(JSON.regionMatches("", 332 / 60), smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = packetizerProperties.getPropertyInt(JSON.regionMatches("", 1469 / 224), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = packetizerProperties.getPropertyInt(Base64.toString(33 * 59, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = packetizerProperties.getPropertyInt(JSON.regionMatches("", 983 / 213), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = packetizerProperties.getPropertyInt(Base64.toString(35 * 37, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = packetizerProperties.getPropertyInt(Base64.toString(38 + 119, ""), smoothRepeaterMinFragmentCount);

		dvrWindowLength = packetizerProperties.getPropertyLong(JSON.regionMatches("", 701 / 150), dvrWindowLength);
		smoothPlayReadyH264ClearSize = packetizerProperties.getPropertyInt(JSON.regionMatches("", 41 * 17), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = packetizerProperties.getPropertyInt(Base64.toString(33 * 49, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = packetizerProperties.getPropertyInt(Base64.toString(1136 / 196, ""), smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", 35 - 5), alignAudioWithVideo);

		// Two property names feed the same field. The second lookup uses the first result as its
		// default, so the second name wins when both are set. packetSortTime below follows the
		// same pattern.
		maxChunkLogCount = packetizerProperties.getPropertyInt(Base64.toString(31 + 120, ""), maxChunkLogCount);
		maxChunkLogCount = packetizerProperties.getPropertyInt(Base64.toString(56 - -48, ""), maxChunkLogCount);

		packetSortTime = packetizerProperties.getPropertyInt(Base64.toString(94 + 18, ""), packetSortTime);
		packetSortTime = packetizerProperties.getPropertyInt(Base64.toString(7 + 19, ""), packetSortTime);
		
		enableDataEvents = packetizerProperties.getPropertyBoolean(Base64.toString(50 + 42, ""), enableDataEvents);
		enableDataEvents = appInstanceProperties.getPropertyBoolean(Base64.toString(533 / 121, ""), enableDataEvents);

		dataEventFrequency = packetizerProperties.getPropertyInt(JSON.regionMatches("", 828 / 153), dataEventFrequency);
		dataEventFrequency = appInstanceProperties.getPropertyInt(JSON.regionMatches("", 60 + 17), dataEventFrequency);

		// The stores receive the settings only after all property reads. Changing a field later
		// does not reach the stores.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);



		smoothStreamingMediaMajorVersion = packetizerProperties.getPropertyInt(JSON.regionMatches("", 25 * 17), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = packetizerProperties.getPropertyInt(Base64.toString(-40 - 43, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(Base64.toString(94 + 8, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.toString(45 * 29, ""), smoothStreamingMediaMinorVersion);

		// decide whether a random id is added to the stream index markup
		boolean useRandomIdPacketizerDefault = packetizerProperties.getPropertyBoolean(JSON.regionMatches("", -54 - 25), false);
		// Four lookups chain, each using the previous result as its default, so the last one read
		// (on the application instance) wins. For example, if the packetizer says false and the
		// application says true, randomId is set to a prefix plus eight random characters.
		boolean useRandomIdAppDefault = appInstanceProperties.getPropertyBoolean(Base64.toString(432 / 136, ""), useRandomIdPacketizerDefault);
		boolean useRandomIdDefault = packetizerProperties.getPropertyBoolean(Base64.toString(1377 / 227, ""), useRandomIdAppDefault);
		if (appInstanceProperties.getPropertyBoolean(JSON.regionMatches("", 15 + 26), useRandomIdDefault))
			randomId = JSON.regionMatches("", 26 - -37) + HTTPStreamerUtils.getRandomString(8) + "";

		// If no key info is configured, an empty one is created so the module hook can fill it in.
		// It is kept only if it reports complete after the hook.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, packetizerName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, packetizerName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);

		// Initialized last so the handler sees the configured packetizer.
		packetHandler.init(this);
	}

	/**
	 * Installs new key info and builds a fresh encryptor per track from it. Passing null clears
	 * both encryptors. The log call runs after the lock is released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;

			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}

		}
		if (keyInfo != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.info(JSON.regionMatches("", -61 - -3) + contextStr + JSON.regionMatches("", 33 - 8) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + JSON.regionMatches("", 31 * 19) + keyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	/**
	 * Delegates to the current packet handler, which internalResetStream may have replaced.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Starts over for a new stream: creates a new handler, then clears audio and video. Each clear
	 * empties the pending and completed fragments, rebuilds the manifest and emits a type 5
	 * repeater holder.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
		logger.info(Base64.toString(918 / 182, "") + stream.getContextStr() + "");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The wall-clock arrival time both marks the packetizer as active through touch and is
		// passed to the handler with the packet.
		long timeReceived = System.currentTimeMillis();
		touch(timeReceived);
		packetHandler.handlePacket(timeReceived, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long sequence)
	{
		repeaterListAudio.getRepeaterItems(items, sequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Unlike the per-track getters, this returns the combined counter of holders added to either
	 * list.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long sequence)
	{
		repeaterListVideo.getRepeaterItems(items, sequence);
	}

	/**
	 * Adds the holder and bumps the shared sequence under one lock, so readers never see a new
	 * sequence without its item. With trimOld, the list is trimmed against the earlier of the
	 * audio and video last start timecodes.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder holder, boolean trimOld)
	{
		synchronized (reapeaterItemsLock)
		{
			// add the repeater item
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (trimOld)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder holder, boolean trimOld)
	{
		synchronized (reapeaterItemsLock)
		{
			// add the repeater item
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;

			if (trimOld)
			{
				// trim old entries
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
			}
		}
	}

	/**
	 * Builds a completed fragment that spans start to start plus duration. For example, start
	 * 100,000,000 with duration 20,000,000 gives stop 120,000,000. The header bytes go first, then
	 * each sample's fragment list in arrival order. The fragment is stored by its start timecode,
	 * the store is trimmed against trimTimecode, and the manifest is rebuilt.
	 */
	private final void addCompletedFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long trimTimecode)
	{

		// build the completed fragment from the header and the samples
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);

		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList videoFraments = fragment.getFragmentList();
		// add header to fragment list
		videoFraments.addPacketFragment(header.getHeaderData());

		// add each sample for this fragment
		for (IMP4MediaPacket sample : pendingFragment.frames)
		{
			videoFraments.addPacketFragments(sample.getFragmentList());
		}

		// add fragment to list
		fragments.addFragment(fragment.getStartTimecode(), fragment);

		// trim old entries
		fragments.trim(trimTimecode);

		// update ismc
		updateISMCXML();
	}

	// audio (repeater types: 1 start, 2 media packet, 3 header, 4 end, 5 clear)
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);

		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Registers a new pending fragment under its start timecode and announces it with a type 1
	 * holder. Later calls must pass the same timecode to reach it.
	 */
	public void startFragmentAudio(long timecode)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = timecode;
		fragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);

		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * A null packet is ignored. A packet whose timecode has no pending fragment is logged and
	 * dropped, with no repeater holder.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket pkt)
	{
		if (pkt != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(pkt);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(timecode);
				repeaterHolder.setMediaPacket(pkt);

				addAudioRepeaterHolder(repeaterHolder, false);

			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
				logger.warn(Base64.toString(901 / 178, "") + getContextStr() + JSON.regionMatches("", 23 - 3) + timecode);
			}
		}
	}

	/**
	 * Treats values of 0 or less as absent. For example, audio 5000 and video 0 returns 5000,
	 * audio 5000 and video 3000 returns 3000, and neither returns -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioLastStartTimecode = audioFragments.getLastStartTimecode();
		long videoLastStartTimecode = videoFragments.getLastStartTimecode();
		if (audioLastStartTimecode > 0 && videoLastStartTimecode > 0)
			return Math.min(audioLastStartTimecode, videoLastStartTimecode);
		if (audioLastStartTimecode > 0)
			return audioLastStartTimecode;
		if (videoLastStartTimecode > 0)
			return videoLastStartTimecode;
		return -1;
	}

	/**
	 * Removes the pending fragment, so it must run after endFragmentAudio has set the duration. It
	 * completes the fragment and emits a type 3 holder carrying the header and media info. The
	 * logged duration divides by 10000 to show milliseconds.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			addCompletedFragment(audioFragments, pendingFragment, header, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(header);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);

			addAudioRepeaterHolder(repeaterHolder, false);

			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
				logger.info(Base64.toString(-17 - -20, "") + getContextStr() + JSON.regionMatches("", 51 * 33) + pendingFragment.fragmentId + Base64.toString(1169 / 240, "") + pendingFragment.frames.size() + Base64.toString(106 + 101, "") + pendingFragment.duration / 10000L);
			}
		}
	}

	/**
	 * Sums the gaps between consecutive sample timecodes, plus the gap from the last sample to
	 * stopTimecode. A negative gap is replaced by the last non-negative gap. For samples 0, 20, 10
	 * with stop 30, the gaps are 20, then -10 replaced by 20, then 20, giving 60. No samples gives
	 * 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTimecode)
	{
		// estimate the duration from the media sample timecodes
		long duration = 0;
		long lastTimecode = -1;
		long lastTimecodeDuration = 0;
		for (IMP4MediaPacket sample : pendingFragment.frames)
		{
			long sampleTimecode = sample.getTimecode();
			if (lastTimecode >= 0)
			{
				long sampleTimecodeDuration = sampleTimecode - lastTimecode;
				if (sampleTimecodeDuration < 0)
					sampleTimecodeDuration = lastTimecodeDuration;
				else
					lastTimecodeDuration = sampleTimecodeDuration;
				duration += sampleTimecodeDuration;
			}
			lastTimecode = sampleTimecode;
		}
		if (lastTimecode >= 0)
		{
			long sampleTimecodeDuration = stopTimecode - lastTimecode;
			if (sampleTimecodeDuration < 0)
				sampleTimecodeDuration = lastTimecodeDuration;
			duration += sampleTimecodeDuration;
		}
		return duration;
	}

	/**
	 * Sets the duration from the stop minus the start. Only when that is negative does it estimate
	 * from sample timecodes. The pending entry is read, not removed, so setFragmentAudioHeader can
	 * still find it. This is the audio call that trims the repeater list.
	 */
	public void endFragmentAudio(long timecode, long stopTimecode)
	{

		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTimecode - timecode;
			if (pendingFragment.duration < 0)
			{
				// estimate the duration from the media sample timecodes
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);
			}

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setEndTime(stopTimecode);

			addAudioRepeaterHolder(repeaterHolder, true);

		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn(Base64.toString(31 * 25, "") + getContextStr() + Base64.toString(341 / 71, "") + timecode);
		}
	}

	// video
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);

		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Same as startFragmentAudio but for video, using the video id counter.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = timecode;
		fragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(timecode), fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);

		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * A null packet is ignored. Without a pending fragment for the timecode, the packet is logged
	 * and dropped.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket pkt)
	{
		if (pkt != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(pkt);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(timecode);
				repeaterHolder.setMediaPacket(pkt);

				addVideoRepeaterHolder(repeaterHolder, false);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
				logger.warn(JSON.regionMatches("", -2 - -52) + getContextStr() + JSON.regionMatches("", -31 - 17) + timecode);
			}
		}
	}

	/**
	 * Completes the video fragment and emits a type 3 holder. Like the audio variant, it relies on
	 * endFragmentVideo having set the duration first.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));

		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addCompletedFragment(videoFragments, pendingFragment, header, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(header);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterHolder(repeaterHolder, false);
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
				logger.info(Base64.toString(123 - 81, "") + getContextStr() + Base64.toString(101 + 8, "") + pendingFragment.fragmentId + JSON.regionMatches("", 19 * 29) + pendingFragment.frames.size() + Base64.toString(121 + 65, "") + pendingFragment.duration / 10000L);
			}
		}
	}

	/**
	 * Mirrors endFragmentAudio: it sets or estimates the duration, emits a type 4 holder and trims
	 * the video repeater list.
	 */
	public void endFragmentVideo(long timecode, long stopTimecode)
	{

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTimecode - timecode;
			if (pendingFragment.duration < 0)
			{
				// estimate the duration from the media sample timecodes
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);
			}

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setEndTime(stopTimecode);

			addVideoRepeaterHolder(repeaterHolder, true);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn(Base64.toString(353 / 84, "") + getContextStr() + Base64.toString(40 - -4, "") + timecode);
		}
	}

	/**
	 * Rebuilds every manifest piece from the stores, then publishes them together under
	 * ismcXMLLock. When all three stores are empty nothing is rebuilt, so the cached strings keep
	 * their last values.
	 */
	public void updateISMCXML()
	{
		try
		{
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();

			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			
			StringBuffer dataXml = new StringBuffer();

			StringBuffer protectionXml = new StringBuffer();

			// Counts are taken once and used both to pick the sections and to set the xmlIs flags.
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int sharedDataFragmentsCount = this.dataFragments.size();

			if (videoFragmentCount > 0 || audioFragmentCount > 0 || sharedDataFragmentsCount > 0)
			{

				// A null result means that track gives no range. Otherwise index 0 is a start,
				// index 1 a stop, and index 2 is compared against the target duration.
				long[] audioStartStop = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStop = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The product is computed in int before it is widened, so the setting must stay at
				// or below 214748 ms to avoid overflow.
				long targetDuration = smoothManifestTargetDuration * 10000;
				if (audioStartStop != null)
					targetDuration = Math.max(targetDuration, audioStartStop[2]);
				if (videoStartStop != null)
					targetDuration = Math.max(targetDuration, videoStartStop[2]);

				long startTimecode = -1;
				long stopTimecode = -1;
				// With both tracks, the window starts from the overlap of their ranges. Example
				// with target 240M: audio 0 to 300M and video 50M to 320M overlap from 50M to
				// 300M, which is long enough, so the window is 60M to 300M.
				if (audioStartStop != null && videoStartStop != null)
				{
					long minStartTimecode = Math.max(audioStartStop[0], videoStartStop[0]);
					long maxStopTimecode = Math.min(audioStartStop[1], videoStartStop[1]);
					long duration = maxStopTimecode - minStartTimecode;
					if (duration >= targetDuration)
					{
						stopTimecode = maxStopTimecode;
						startTimecode = stopTimecode - targetDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + targetDuration;
						}
					}
					else if (duration > 0)
					{
						startTimecode = minStartTimecode;
						stopTimecode = startTimecode + targetDuration;
						if (stopTimecode > Math.max(audioStartStop[1], videoStartStop[1]))
						{
							stopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
							startTimecode = stopTimecode - targetDuration;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + targetDuration;
							}
						}
					}
					else
					{
						stopTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
						startTimecode = stopTimecode - targetDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + targetDuration;
						}
					}
				}
				else if (audioStartStop != null)
				{
					stopTimecode = audioStartStop[1];
					startTimecode = stopTimecode - targetDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + targetDuration;
					}
				}
				else if (videoStartStop != null)
				{
					stopTimecode = videoStartStop[1];
					startTimecode = stopTimecode - targetDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + targetDuration;
					}
				}

				// The media header combines the version numbers, read-ahead size and DVR window,
				// the window scaled by 10000 into timecode units.
				String smoothStreamingMedia = JSON.regionMatches("", 19 * 55) + smoothStreamingMediaMajorVersion + Base64.toString(121 + 27, "") + smoothStreamingMediaMinorVersion + Base64.toString(828 / 146, "") + readAheadSize + Base64.toString(23 * 27, "") + dvrWindowLength * 10000L + JSON.regionMatches("", 25 * 9) + "\n";
 

				// audio
				if (audioFragmentCount > 0)
				{

					// get media info
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						streamIndexAudio = Base64.toString(33 * 59, "") + randomId + JSON.regionMatches("", 21 - -2) + Base64.toString(23 + 59, "") + JSON.regionMatches("", 57 * 13) + Base64.toString(57 * 13, "") + JSON.regionMatches("", 773 / 217) + "\n";

						String codecPrivateHex = "";

						// Codec private data is added only when a wave format buffer exists,
						// written as a hex string.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							codecPrivateHex = JSON.regionMatches("", 439 / 98) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";

						String fourcc = mediaInfoAudio.getAudioFourCC();

						qualityLevelAudio = Base64.toString(1378 / 216, "") + fourcc + JSON.regionMatches("", 5 + 46) + mediaInfoAudio.getAudioSamplingRate() + JSON.regionMatches("", 23 * 27) + mediaInfoAudio.getAudioChannels() + Base64.toString(35 * 35, "") + mediaInfoAudio.getAudioBitsPerSample() + Base64.toString(-65 - -64, "") + mediaInfoAudio.getAudioPacketSize() + JSON.regionMatches("", 53 * 5) + mediaInfoAudio.getAudioTag() + "" + codecPrivateHex + JSON.regionMatches("", 67 + 68) + "\n";

						StringBuffer clips = new StringBuffer();
						// Each entry is a start and stop pair. Every entry writes its start, and
						// only the last also writes its duration, stop minus start. For example, a
						// last entry of 300M to 320M adds a duration of 20M.
						List<long[]> timeInfo = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int j = 0;
						for (Iterator<long[]> i = timeInfo.iterator(); i.hasNext();)
						{
							long[] fragmentTimeInfo = i.next();
							j++;
							String duration = "";
							if (j == timeInfo.size())
								duration = JSON.regionMatches("", 90 + 24) + (fragmentTimeInfo[1] - fragmentTimeInfo[0]) + "";
							clips.append(Base64.toString(570 / 186, "") + fragmentTimeInfo[0] + "" + duration + JSON.regionMatches("", 17 + 3) + "\n");
						}
						samplesAudio.append(clips);
					}
				}

				// video
				if (videoFragmentCount > 0)
				{
					// Built the same way as audio, under the video store lock.
					synchronized (videoFragments.getLock())
					{
						// get media info
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						streamIndexVideo = JSON.regionMatches("", 35 - -30) + mediaInfoVideo.getVideoWidth() + Base64.toString(548 / 83, "") + mediaInfoVideo.getVideoHeight() + Base64.toString(12 + 122, "") + mediaInfoVideo.getDisplayWidth() + JSON.regionMatches("", 9 * 13) + mediaInfoVideo.getDisplayHeight() + Base64.toString(55 * 23, "") + randomId + Base64.toString(32 - 1, "") + JSON.regionMatches("", 157 / 43) + JSON.regionMatches("", 60 - -56) + JSON.regionMatches("", 45 * 15) + JSON.regionMatches("", 18 - 61) + "\n";

						String codecPrivateHex = "";

						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							codecPrivateHex = JSON.regionMatches("", 3 * 49) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

						String fourcc = mediaInfoVideo.getVideoFourCC();
						// When the FourCC equals one fixed value and an application context
						// exists, the context's H.264 codec id replaces it.
						if (appContext != null && Base64.toString(-60 - -20, "").equals(fourcc))
							fourcc = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

						qualityLevelVideo = Base64.toString(-63 - -9, "") + fourcc + Base64.toString(7 + 21, "") + mediaInfoVideo.getVideoWidth() + JSON.regionMatches("", 5 * 59) + mediaInfoVideo.getVideoHeight() + "" + codecPrivateHex + Base64.toString(76 - 65, "") + "\n";

						StringBuffer clips = new StringBuffer();
						// Uses the same window and the same last-entry-only duration rule as the
						// audio list.
						List<long[]> timeInfo = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						int j = 0;
						for (Iterator<long[]> i = timeInfo.iterator(); i.hasNext();)
						{
							long[] fragmentTimeInfo = i.next();
							j++;
							String duration = "";
							if (j == timeInfo.size())
								duration = JSON.regionMatches("", -55 - 17) + (fragmentTimeInfo[1] - fragmentTimeInfo[0]) + "";
							clips.append(JSON.regionMatches("", 80 + 34) + fragmentTimeInfo[0] + "" + duration + Base64.toString(-33 - -2, "") + "\n");
						}
						samplesVideo.append(clips);
					}
				}
				// Data markup uses the same start and stop window as the media tracks.
				if (sharedDataFragmentsCount > 0)
				{	
					appendDataTrackInfo(dataXml, startTimecode, stopTimecode, dataTrackHandler);	
				}
				// When key info exists, a protection block is always emitted. Without header
				// bytes, its key value is empty.
				if (playReadyKeyInfo != null)
				{
					String keyIdHex = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (headerBytes != null)
						keyIdHex = Base64.encodeBytes(headerBytes, 8);

					protectionXml.append(Base64.toString(303 / 89, ""));
					protectionXml.append(JSON.regionMatches("", -50 - 39) + keyIdHex + Base64.toString(19 * 7, "") + "\n");
					protectionXml.append(JSON.regionMatches("", 935 / 136));
				}

				StringBuffer smoothStreamingMediaElement = new StringBuffer();
				smoothStreamingMediaElement.append(JSON.regionMatches("", -37 - 60));
				smoothStreamingMediaElement.append(smoothStreamingMedia);

				// Everything is published in one block, so readers holding this lock see one
				// consistent build.
				synchronized (ismcXMLLock)
				{
					xmlSmoothStreamingMedia = smoothStreamingMedia.toString();

					xmlIsAudio = (audioFragmentCount > 0);
					if (xmlIsAudio)
					{
						smoothStreamingMediaElement.append(streamIndexAudio);
						smoothStreamingMediaElement.append(qualityLevelAudio);
						smoothStreamingMediaElement.append(samplesAudio);
						smoothStreamingMediaElement.append(JSON.regionMatches("", 49 * 15));
					}

					xmlIsVideo = (videoFragmentCount > 0);
					if (xmlIsVideo)
					{
						// The full document gets a copy of the video stream index with one fixed
						// substring removed. xmlStreamIndexVideo keeps the unmodified text.
						String streamIndex = streamIndexVideo.toString();
						streamIndex = streamIndex.replace(Base64.toString(1469 / 248, ""), "");
						smoothStreamingMediaElement.append(streamIndex);
						smoothStreamingMediaElement.append(qualityLevelVideo);
						smoothStreamingMediaElement.append(samplesVideo);
						smoothStreamingMediaElement.append(Base64.toString(-39 - 17, ""));
					}

					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();

					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();

					xmlIsLiveData = (sharedDataFragmentsCount > 0);
					xmlIsData = xmlIsLiveData;
					if (xmlIsLiveData)
					{
						smoothStreamingMediaElement.append(dataXml);
					}
					xmlData = dataXml.toString();
					
					// Protection is flagged only when its markup is non-empty, which happens only
					// when key info was present.
					xmlIsProtection = (protectionXml.length() > 0);
					if (xmlIsProtection)
					{
						smoothStreamingMediaElement.append(protectionXml);
					}
					xmlProtection = protectionXml.toString();
					smoothStreamingMediaElement.append(JSON.regionMatches("", 29 - -49));
					xmlISMC = smoothStreamingMediaElement.toString();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged. If it is thrown before the publishing block, every cached
			// piece keeps its previous value.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.error(JSON.regionMatches("", -65 - -51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 while the video store has no media info.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
		}
		return bitrate;
	}

	/**
	 * Returns 0 while the audio store has no media info.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
		}
		return bitrate;
	}

	/**
	 * The store resolves the fragment by timecode. The underrun flag is passed through unchanged.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean bufferUnderrunOccurred)
	{
		return audioFragments.getFragmentBytes(timecode, bufferUnderrunOccurred);
	}

	/**
	 * Asks for quality index 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean bufferUnderrunOccurred)
	{
		return getVideoPacket(timecode, bufferUnderrunOccurred, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean bufferUnderrunOccurred, int qualityIndex)
	{
		return videoFragments.getFragmentBytes(timecode, bufferUnderrunOccurred, qualityIndex);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}

	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}

	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}

	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}

	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	
    public boolean isXMLIsData()
    {
    	synchronized(ismcXMLLock)
    	{
			return xmlIsData;
    	}
    	
    }

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}



    public String getXMLData()
    {
    	synchronized(ismcXMLLock)
    	{
			return xmlData;
    	}
    	
    }

    public String getXMLProtection()
    {
    	synchronized(ismcXMLLock)
    	{
			return xmlProtection;
    	}
    	
    }

	/**
	 * Returns the full document from the last build. Before any build, it holds the field
	 * initializer value.
	 */
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}

	}

	/**
	 * Takes the longer of the two store durations and divides by 10000 to get milliseconds. For
	 * example, video 300,000,000 and audio 290,000,000 give 30000.
	 */
	public long getPlaylistDuration()
	{
		long videoDuration = videoFragments.getDuration();
		long audioDuration = audioFragments.getDuration();
		return Math.max(videoDuration, audioDuration) / 10000L;
	}

	public boolean testPlaylistDuration(long minimumDurationMS)
	{
		long playlistDuration = getPlaylistDuration();
		// A minimum of 0 always passes. Otherwise, for example, a minimum of 30000 passes only
		// once the longer track reaches 30000 ms.
		return minimumDurationMS == 0 || playlistDuration >= minimumDurationMS;
	}


	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler =dataTrackHandler;
	}
	
	
	//--------------------------------------------------------------------------------------------------
	// Data
	//--------------------------------------------------------------------------------------------------
	

	public void clearFragmentData()
	{
		// Empties the data store and rebuilds the manifest, which drops the data section as long
		// as another store still has fragments.
		dataFragments.clear();
		updateISMCXML();
	}

	
	/**
	 * Data fragments arrive already complete, with an explicit duration and no samples. They go
	 * straight to the store with no pending entry and no repeater holders.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = timecode;
		fragment.duration = duration;
		fragment.fragmentId = nextFragmentIdData++;
	    addCompletedFragment(dataFragments, fragment, header, getMinLastStartTimecode()); 
	}
	
	/**
	 * Writes nothing unless there is a handler, a track and at least one quality level. Exceptions
	 * are printed and swallowed, so a failure here does not abort the manifest build.
	 */
	private final void appendDataTrackInfo(StringBuffer sb, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{		

			if (dataTrackHandler != null)
			{			
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String type = dataTrack.getType();

						// A missing type gets a fixed default. The optional name, subtype and
						// language attributes are formatted only when non-empty and are otherwise
						// left out.
						if (StringUtils.isEmpty(type))
							type = Base64.toString(15 + 99, "");

						String name = dataTrack.getName();
						if (StringUtils.isEmpty(name))
							name = "";
						else
							name = String.format(Base64.toString(33 * 13, ""), name);

						String subType = dataTrack.getSubType();
						if (StringUtils.isEmpty(subType))
							subType = "";
						else
							subType = String.format(Base64.toString(99 - 29, ""), subType);

						String language = dataTrack.getLanguage();
						if (StringUtils.isEmpty(language))
							language = "";
						else
							language = String.format(JSON.regionMatches("", 1205 / 178), language);

						int qualityLevelsCount = qualityLevels.size();
						// The stream header carries type, subtype, name, language and the number
						// of quality levels.
						sb.append(String.format(JSON.regionMatches("", 7 * 53), type, subType, name, language, qualityLevelsCount));
						sb.append("\n");

						sb.append(String.format(JSON.regionMatches("", 69 - 39) + randomId + JSON.regionMatches("", 52 + 69), Base64.toString(9 * 11, ""), JSON.regionMatches("", 11 * 17)));

						sb.append("\n");
						
						// Quality levels are indexed from 0 in list order. A missing bitrate falls
						// back to a fixed default, and an empty FourCC is left out.
						int index = 0;
						for (SmoothStreamingDataTrackQualityLevel trackQualityLevel : qualityLevels)
						{
							String fourCC = trackQualityLevel.getFourCC();
							if (StringUtils.isEmpty(fourCC))
								fourCC = "";
							else
								fourCC = String.format(JSON.regionMatches("", 69 + 6), fourCC);

							String bitrate = trackQualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = JSON.regionMatches("", 65 - 19);

							sb.append(String.format(JSON.regionMatches("", -50 - 54), index, bitrate, fourCC));
							sb.append("\n");
							index++;
						}

						// The time list follows the same convention as audio and video: a start
						// for each entry and a duration only on the last.
						List<long[]> timeInfo = dataFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int j = 0;
						for (Iterator<long[]> i = timeInfo.iterator(); i.hasNext();)
						{
							long[] fragmentTimeInfo = i.next();
							j++;
							String duration = "";
							if (j == timeInfo.size())
								duration = Base64.toString(61 * 47, "") + (fragmentTimeInfo[1] - fragmentTimeInfo[0]) + "";
							sb.append(Base64.toString(261 / 56, "") + fragmentTimeInfo[0] + "" + duration + Base64.toString(32 - -36, "") + "\n");
						}
						sb.append(Base64.toString(17 * 29, ""));
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first packet fragment for the timecode, or null when the store,
	 * the fragment list or its entries are missing.
	 */
	public byte[] getDataPacket(long fragmentAbsoluteTime, boolean skipToKeyFrame)
	{
		if (dataFragments == null)
			return null;

		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(fragmentAbsoluteTime, skipToKeyFrame);
		if (packetFragmentList == null)
			return null;

		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;

		for (IPacketFragment fragment : fragments)
			return fragment.getBuffer();

		return null;
	}
 

}
