/*
 * Turns recorded DVR stream stores into Smooth Streaming client manifests and media fragments.
 * getAbsolutePlaylist writes a manifest for one store. getMultibitratePlaylist looks up one store
 * per bitrate of a live playlist, picks one store as the audio source and emits one video quality
 * level per store. Both share the private builders for stream indexes, quality levels and chunk
 * timelines, and all of them scale stored times by 10000 into ticks. The two fragment getters
 * fetch a chunk by aligned index or by time, PlayReady-encrypt its raw packets when key info is
 * present, rewrite its atom tree and return the whole chunk as one packet fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> adapterClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message written by this class.
	 */
	private static final Object logPrefix = Base64.toString(63 * 25, "");
	
	/**
	 * The base class result becomes the default for a boolean property read from the streamer
	 * context's properties, so the property overrides it when it is set. A null context keeps the
	 * base value unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
		boolean debug = super.isDebug(httpStreamerApplicationContext);
		
		if (httpStreamerApplicationContext != null)
		{
			WMSProperties props = httpStreamerApplicationContext.getProperties();
			debug = props.getPropertyBoolean(JSON.regionMatches("", 979 / 146), debug);
		}

		return debug;
	}

	/**
	 * Builds one manifest for a single store and returns its bytes in the platform default
	 * charset. Returns null when the store is null, has no video, yields no video entries or no
	 * shifted entries, or when any step throws. Video is required; audio is appended only when the
	 * store reports it, and the PlayReady header comes before the final closing string.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpStreamerApplicationContext);

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", 59 + 94),logPrefix,playlistRequest,dvrStreamStore.getContextStr()));
		
		DvrPlayerAdapterContextSmooth smoothContext = getSmoothContext(httpStreamerApplicationContext);

		try
		{
			long calcStart = 0;
			boolean isLiveRequest = true;
			
			if (playlistRequest != null)
			{
				// The converted request is used only to find calcStart, the time that picks the
				// codec entry; the rest of the method passes on the unconverted request. A null
				// conversion leaves calcStart at 0, so the codec entry for time 0 is used.
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (convertedPlaylistRequest != null)
					calcStart = convertedPlaylistRequest.getPlaylistStart();
				
				isLiveRequest = playlistRequest.isLiveRequest();
			}
			
			// The manifest is written as live only when the request asks for live and the store is
			// still live; a null request counts as a live request.
			boolean isLive = isLiveRequest && dvrStreamStore.isLive();
			// The manager's minimum available chunk count; the live header below emits this value
			// minus one, so 3 available chunks are written as 2.
			int lastAvailableOffset = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer sb = new StringBuffer();

			sb.append(Base64.toString(56 + 54, "")).append('\n');
			

			boolean hasVideo = dvrStreamStore.hasVideo();
			if (hasVideo == false)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", -59 - -32),logPrefix,dvrStreamStore));
				
				return null;
			}
			
			// track type 9 is video, 8 is audio
			List<DvrManifestEntry> videoEntries = getEntries(9, dvrStreamStore, playlistRequest, true);
			if (videoEntries == null || videoEntries.isEmpty())
				return null;

			IDvrManifest manifest = dvrStreamStore.getManifest();
			DvrManifestCodecEntry videoCodecEntry = manifest.getCodecEntryForTime(calcStart);

			// No alignment is passed here, so the entries are shifted for this store alone. An
			// empty result aborts with null, and details are logged only when the MBR debug flag
			// is set.
			List<DvrMbrShiftedEntry> alignedEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, dvrStreamStore, videoEntries, playlistRequest, null);
			if (CollectionUtils.isEmpty(alignedEntries))
			{
				boolean log = isMbrDebugOnEmptyShiftedEntries(httpStreamerApplicationContext);
				if (log)
					logDetailsWhenShiftingFails(dvrStreamStore, videoEntries, playlistRequest, null);

				return null;
			}
			
			// Calculate time duration based on the requested video timeline (aligned)
			long calculatedDuration = calculateDuration(alignedEntries);

			long storageWindow = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());

			// Scaling by 10000 maps the millisecond values onto the timescale of 10,000,000 ticks
			// per second declared below; a 60000 ms window becomes 600,000,000 ticks.
			long duration = calculatedDuration * 10000L;
			long actualWindow = storageWindow * 10000L;
			
			// Bitrate measured from the video entries; when it comes out zero or negative the
			// manifest falls back to 400000.
			int bitrateCalculated = calcBitrate(videoEntries);
			if (bitrateCalculated <= 0)
			{
				int defaultVideoBitrate = 100000 * 4;
				bitrateCalculated = defaultVideoBitrate;		
			}

			// This is the ticks per second
			long timeScale = 10000000L;

			// Live manifests carry the segment count, start index, timescale and two flag strings,
			// then the look-ahead count and the DVR window in ticks. The other branch carries the
			// duration in ticks instead, or 0 when enableLive is off.
			if (isLive)
			{
		        String islive = smoothContext.enableDvr?JSON.regionMatches("", 119 - 40):Base64.toString(39 * 39, "");
		        String canseek = smoothContext.enableSeek?Base64.toString(430 / 121, ""):Base64.toString(589 / 125, "");

		        sb.append(String.format(Base64.toString(-49 - 11, ""), smoothContext.segmentCount, smoothContext.startIndex, timeScale,islive,canseek));

		        sb.append(String.format(Base64.toString(953 / 232, ""),(lastAvailableOffset-1),actualWindow));
			}
			else
			{
		        String islive = smoothContext.enableAudio?JSON.regionMatches("", 68 + 45):Base64.toString(808 / 195, "");
		        String canseek = smoothContext.enableVideo?Base64.toString(39 * 47, ""):Base64.toString(16 - -60, "");
		        
		        sb.append(String.format(JSON.regionMatches("", 48 + 102), smoothContext.segmentCount, smoothContext.startIndex, timeScale,islive,canseek));
		        sb.append(String.format(Base64.toString(1386 / 225, ""),smoothContext.enableLive?duration:0L));
			}
			sb.append('\n');
			
			sb.append(buildVideoStreamIndex(dvrStreamStore, smoothContext, alignedEntries, videoCodecEntry, bitrateCalculated, null));					

			// Audio Streams
			boolean hasAudio = dvrStreamStore.hasAudio();
			if (hasAudio)
			{
				List<DvrManifestEntry> audioEntries = getEntries(8, dvrStreamStore, playlistRequest, true);
				// alignedEntries is reused for the audio list, so the PlayReady header below is
				// built from the first audio entry when audio exists and from the first video
				// entry otherwise.
				alignedEntries = dvrEntriesToShiftedEntries(httpStreamerApplicationContext, dvrStreamStore, audioEntries, playlistRequest, null);

				int audioBitrateCalculated = calcBitrate(audioEntries);
				if (audioBitrateCalculated <= 0)
				{
					// Fallback audio bitrate of 12500, used when the audio entries give no
					// measured rate.
					int defaultAudioBitrate = 50*250;
					audioBitrateCalculated = defaultAudioBitrate;		
				}

				// The audio codec info is read from the same codec entry that was chosen for video
				// at calcStart.
				sb.append(buildAudioStreamIndex(dvrStreamStore, smoothContext, alignedEntries, videoCodecEntry, audioBitrateCalculated, null));
			}

			// An empty string comes back when no encryption delegate or no PlayReady key info
			// applies, and then nothing is appended.
			String headers = buildPlayReadyHeader(httpStreamerApplicationContext, dvrStreamStore, alignedEntries);
			if (!StringUtils.isEmpty(headers) )
				sb.append(headers);
						
			sb.append(JSON.regionMatches("", -16 - 58));
			if (debug)
				WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.toString(331 / 58, ""),logPrefix, dvrStreamStore.getContextStr(), sb.toString()));
			
			return sb.toString().getBytes();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(-24 - 36, ""),logPrefix,dvrStreamStore.getContextStr()),e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Passed as the last argument of PlayReadyUtils.encryptVideo for every video packet in both
	 * fragment getters; audio packets do not use it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Asks the store's encryption delegate for type 2 info keyed by the first shifted entry's
	 * manifest index. A header is written only when that info is a PlayReadyKeyInfo. Its
	 * protection header bytes are Base64 encoded with option 8 and wrapped in three format
	 * strings; if the bytes are null, the wrapper is still written around an empty value. On an
	 * exception, whatever was already appended is returned and the error is logged while the
	 * shared error limit allows it.
	 */
	private final String buildPlayReadyHeader(IHTTPStreamerApplicationContext h, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> alignedEntries)
	{
		StringBuffer sb = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate decryptionDelegate = getChunkEncryptionDelegate(streamStore);
		if (decryptionDelegate == null || alignedEntries.isEmpty())
			return sb.toString();

		DvrMbrShiftedEntry manifest = alignedEntries.get(0);
		DvrManifestEntry entry = manifest.entry;
		// The manifest index is narrowed to int when it is handed to the delegate.
		long entryIndex = entry.getIndex();
		
		// encryption type 2 is PlayReady
		IDvrEncryptionInfo encryptionInfo = decryptionDelegate.getEncryptionInfo(2, (int)entryIndex, entry, h, streamStore);
		if (encryptionInfo == null)
			return sb.toString();

		if (!(encryptionInfo instanceof PlayReadyKeyInfo))
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 11 * 57),logPrefix,encryptionInfo));
			
			return sb.toString();
		}

		PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
		String protectionHeader = "";
		
		try
		{
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();	
			if (protectionHeaderBytes != null)
				protectionHeader = Base64.encodeBytes(protectionHeaderBytes,8);

			sb.append(Base64.toString(-18 - -60, ""));
			sb.append(JSON.regionMatches("", 1727 / 249) + protectionHeader + JSON.regionMatches("", -64 - 11) + "\n");
			sb.append(JSON.regionMatches("", 305 / 61));
		}
		catch(Exception e)
		{
			if (encryptionErrorCount < 8)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(-35 - 2, ""),logPrefix,streamStore.getContextStr(),entryIndex,encryptionInfo,e.getMessage(),entry),e);
				encryptionErrorCount++;
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}

	/**
	 * Converts a window given in seconds to milliseconds, for example 60 gives 60000. Zero or
	 * negative input means no window and yields 0.
	 */
	protected long determineDvrWindowDuration(int dvrWindowDuration)
	{
		long sw = 0;
		if (dvrWindowDuration > 0)
			sw = dvrWindowDuration*1000;
		
		return sw;
	}

	/**
	 * Builds the manifest for a multi-bitrate live playlist: one audio stream index from a single
	 * chosen store, then one video stream index whose quality levels come from each bitrate store
	 * with video entries, in bitrate list order. Stores are found through the session's DVR
	 * manager id and the version picked by determineStreamVersion. Bitrates whose manager or store
	 * is missing are logged and skipped. Any exception is logged and an empty string is returned.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext h, Map<String, String> queryStr, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String requestFile, boolean isOptions,
		SmoothStreamingLivePlaylist smPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			StringBuffer sbCollector = new StringBuffer();			

			boolean debug = isDebug(h);
			
			if (debug)
				WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", 3 * 49),logPrefix,playlistRequest,appInstance.getName(), sessionInfo, requestFile));

			String dvrManagerId = sessionInfo.getDvrManagerId();

			DvrPlayerAdapterContextSmooth smoothContext = getSmoothContext(h);

			String videoStreamName = null;
			int defaultAudioBitrate = 50*250;
			
			// In the loop below, the first entry with a stream name supplies
			// transcodeFirstStreamName, and its bitrate becomes the audio bitrate fallback. The
			// entry whose stream name equals the playlist's audio stream name becomes the store
			// searched for audio; without a match, the first named entry is used.
			String transcodeAudioStreamName = smPlaylist.getAudioStreamName();
			String transcodeFirstStreamName = null;
			int transcodeAudioBitrate = defaultAudioBitrate;

			// Find the audio store name
			for(String MBRLonger: smPlaylist.getBitrates())
			{				
				// Each bitrate key must parse as an integer, or the method drops into the catch
				// block and returns an empty string.
				int bitrateInt = Integer.parseInt(MBRLonger);
				
				SmoothStreamingLivePlaylistEntry ssMPlaylistEntry = smPlaylist.get(MBRLonger);
				String streamName = ssMPlaylistEntry.getStreamName();
				if (streamName == null)
					continue;
				
				if (transcodeFirstStreamName == null)
				{
					transcodeFirstStreamName = streamName;
					transcodeAudioBitrate = bitrateInt;
				}
				
				if (streamName.equals(transcodeAudioStreamName) )
					videoStreamName = streamName;
			}
			
			if (videoStreamName == null)
				videoStreamName = transcodeFirstStreamName;
			
			// recordStreamStore is the audio source. If the named stream yields no store, it is
			// filled later from the first bitrate store that reports audio.
			IDvrStreamStore recordStreamStore = null;
			
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, videoStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", -38 - -2),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),videoStreamName));
			}
			else
			{		
				String streamName = determineStreamVersion(streamManager, videoStreamName);
				recordStreamStore = streamManager.getStreamStore(streamName);
				if (recordStreamStore == null )
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(119 + 54, ""),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),videoStreamName,streamName));
				}
			}

			// Maps each bitrate key to its resolved store. Its size becomes the quality level
			// count in the video stream header, even if some of these stores later produce no
			// video entries.
			Map<String,IDvrStreamStore> dvrStreamStoreMap = new HashMap<String,IDvrStreamStore>();
			List<String> smPlaylistMBRBitrates = smPlaylist.getBitrates();

			boolean isLive = true;
			
			for(String MBRLonger: smPlaylistMBRBitrates)
			{
				SmoothStreamingLivePlaylistEntry ssMPlaylistEntry = smPlaylist.get(MBRLonger);
				
				IDvrStreamStore dvrStreamStore = null;
				
				String streamName = ssMPlaylistEntry.getStreamName();
				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(1331 / 211, ""),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),streamName));
					continue;
				}

				String storeName = determineStreamVersion(streamManager, streamName);
				dvrStreamStore = streamManager.getStreamStore(storeName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", -12 + 117),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),streamName,storeName));
					continue;
				}
				dvrStreamStoreMap.put(MBRLonger, dvrStreamStore);
				
				// A single non-live store makes the whole manifest non-live, and a non-null
				// request that is not a live request also turns it off.
				if (!dvrStreamStore.isLive())
					isLive = false;
				
				if (recordStreamStore == null && dvrStreamStore.hasAudio())
					recordStreamStore = dvrStreamStore;
			}
			
			if (playlistRequest != null)
				isLive = isLive && playlistRequest.isLiveRequest();
			
			long storageWindow = 0;
			
			int lastAvailableOffset = -1;
			
			long calculatedDuration = 0;

			// This is the ticks per second
			long timeScale = 10000000L;

			int bitrateCalculated = 0;
			String audioStreams = "";
			
			if (recordStreamStore != null && recordStreamStore.hasAudio() )
			{
				IDvrManifest recordDvrManifest = recordStreamStore.getManifest();
				// The converted request is dereferenced directly on the next line, so the
				// conversion must return non-null here.
				DvrPlaylistRequest audioRequest = DvrTimeScaleUtils.convertToDvrTimeScale(recordDvrManifest.getTimeMap(), playlistRequest);
				
				DvrManifestCodecEntry manifestCodecEntry = recordDvrManifest.getCodecEntryForTime(audioRequest.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
					videoCodecEntry = manifestCodecEntry;

				// lastAvailableOffset is taken from the first store consulted: the audio store if
				// there is one, otherwise the first bitrate store with a resolved store.
				if (lastAvailableOffset == -1)
					lastAvailableOffset = recordStreamStore.getDvrManager().getMinimumAvailableChunks();				
				
				List<DvrManifestEntry> entries = getEntries(8, recordStreamStore, audioRequest, false);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 57 * 21),logPrefix,recordStreamStore.getContextStr()));
				}
				else
				{
					// Options requests use the rate measured from the entries and fall back to
					// this value. Other requests use the playlist entry's audio bitrate when it is
					// positive, else the parsed playlist audio bitrate string, else the first
					// stream's bitrate. For example, a configured 64000 wins over any measured
					// rate outside options requests.
					int audioBitrateCalculate = transcodeAudioBitrate;
					if (!isOptions)
					{
						if (smPlaylist.getEntryBitrateAudio() > 0)
							audioBitrateCalculate = smPlaylist.getEntryBitrateAudio();
						else
							if (smPlaylist.getAudioBitrate() != null)
								audioBitrateCalculate = Integer.parseInt(smPlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry alignedAudioEntry = null;
					
					if (playlistAlignment != null)
						alignedAudioEntry = playlistAlignment.get(recordStreamStore.getStreamName());

					// Shifted against the playlist alignment, like the video entries below. An
					// empty result is only logged and is still passed to buildAudioStreamIndex,
					// which then writes nothing.
					List<DvrMbrShiftedEntry> alignedEntries = dvrEntriesToShiftedEntries(h, recordStreamStore, entries, playlistRequest, playlistAlignment);
					if (CollectionUtils.isEmpty(alignedEntries))
					{
						boolean log = isMbrDebugOnEmptyShiftedEntries(h);
						if (log)
							logDetailsWhenShiftingFails(recordStreamStore, entries, playlistRequest, playlistAlignment);
					}

					if (isOptions)
					{
						bitrateCalculated = calcBitrate(entries);
						if (bitrateCalculated <= 0)
							bitrateCalculated = audioBitrateCalculate;
					}
					else
					{
						bitrateCalculated = audioBitrateCalculate;
					}

					audioStreams = buildAudioStreamIndex(recordStreamStore, smoothContext, alignedEntries, videoCodecEntry, bitrateCalculated, alignedAudioEntry);				
				}				
			}

			long chunkEntryBytesReceived = 0;
			long chunksSentSeconds = 0;

			String playReadyHeader = "";
			String multiLavelString = "";
			
			// index counts only stores that produced entries, so skipped stores leave no gap in
			// quality level numbering: bitrates A, B and C with B empty give levels 0 and 1.
			int index = 0;
			long firstVideoChunkIndexFromManifestEntry = -1;

			for(String MBRLonger: smPlaylistMBRBitrates)
			{
				int bitrateInt = Integer.parseInt(MBRLonger);
				
				IDvrStreamStore dvrStreamStore = dvrStreamStoreMap.get(MBRLonger);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 31 * 63),logPrefix,appInstance == null ? "" : appInstance.getContextStr(),MBRLonger));
					continue;
				}
				
				if (lastAvailableOffset == -1)
					lastAvailableOffset = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest manifest = dvrStreamStore.getManifest();
				// Each store converts the request through its own time map before its entries and
				// its codec entry are selected.
				DvrPlaylistRequest playlistRequestIS = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				List<DvrManifestEntry> entries = getEntries(9, dvrStreamStore, playlistRequestIS, false);

				DvrManifestCodecEntry manifestCodecEntry = manifest.getCodecEntryForTime(playlistRequestIS.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
					videoCodecEntry = manifestCodecEntry;
				
				if (entries.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignedEntry = null;

					if (playlistAlignment != null)
						alignedEntry = playlistAlignment.get(dvrStreamStore.getStreamName());

					List<DvrMbrShiftedEntry> chunkEntries = dvrEntriesToShiftedEntries(h, dvrStreamStore, entries, playlistRequest, playlistAlignment);

					// The first chunk index of the first store with shifted entries is recorded on
					// the session; later stores do not change it.
					if (firstVideoChunkIndexFromManifestEntry == -1 && !CollectionUtils.isEmpty(chunkEntries))
					{
						firstVideoChunkIndexFromManifestEntry = getFirstChunkIndex(chunkEntries);
						sessionInfo.setFirstChunkIndex(firstVideoChunkIndexFromManifestEntry);
					}

					// The first store with entries defines the PlayReady header, the stream
					// header, the duration, the storage window and the single chunk timeline.
					// Every other store only adds a quality level.
					if (index == 0)
					{
						playReadyHeader = buildPlayReadyHeader(h, dvrStreamStore, chunkEntries);
						
						sbCollector.append(buildVideoStreamHeader(dvrStreamStore, dvrStreamStoreMap.size(), chunkEntries, videoCodecEntry));
						sbCollector.append('\n');
						
						chunkEntryBytesReceived = calculateDuration(chunkEntries);
						storageWindow = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						multiLavelString = buildChunkTimeline(smoothContext,chunkEntries);
					}
					
					sbCollector.append(buildVideoQualityLevel(smoothContext, index, chunkEntries, videoCodecEntry, bitrateInt));
					sbCollector.append('\n');
					
					index++;					
				}
			}

			// The timeline and a closing string follow all quality levels, so they are written
			// only when at least one store had entries.
			if (!StringUtils.isEmpty(multiLavelString))
			{
				sbCollector.append(multiLavelString);
				sbCollector.append(JSON.regionMatches("", 900 / 172));
				sbCollector.append('\n');
			}
			
			chunksSentSeconds = chunkEntryBytesReceived;
			
			// The first store's millisecond duration becomes ticks, for example 30000 gives
			// 300,000,000.
			long duration = chunksSentSeconds * 10000L;
			long actualWindow = storageWindow * 10000L;
			
			if (isLive)
			{
		        String islive = smoothContext.enableDvr?JSON.regionMatches("", -8 - -49):Base64.toString(232 / 49, "");
		        String canseek = smoothContext.enableSeek?Base64.toString(41 * 45, ""):Base64.toString(73 - 64, "");
		        sb.append(String.format(JSON.regionMatches("", 227 / 39), smoothContext.segmentCount, smoothContext.startIndex, timeScale,islive,canseek));
		        sb.append(String.format(Base64.toString(23 + 85, ""),(lastAvailableOffset-1),actualWindow));
			}
			else
			{
		        String islive = smoothContext.enableAudio?Base64.toString(122 + 62, ""):Base64.toString(25 * 13, "");
		        String canseek = smoothContext.enableVideo?JSON.regionMatches("", 755 / 195):JSON.regionMatches("", 55 * 59);
		        
		        sb.append(String.format(JSON.regionMatches("", 37 * 49), smoothContext.segmentCount, smoothContext.startIndex, timeScale,islive,canseek));
		        sb.append(String.format(Base64.toString(43 * 19, ""),smoothContext.enableLive?duration:0L));
			}
			sb.append('\n');
			
			// Output order is the header, the audio stream index, the video stream header with its
			// quality levels and timeline, the optional PlayReady header, then the closing string.
			sb.append(audioStreams);
			sb.append(sbCollector);			
	
			if (!StringUtils.isEmpty(playReadyHeader))
				sb.append(playReadyHeader);
			
			sb.append(Base64.toString(53 - 23, ""));
			if (debug)
				WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", 573 / 94),logPrefix,sb.toString()));
			
			return sb.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(JSON.regionMatches("", -66 - -41),logPrefix,requestFile),e);
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Writes a complete single-quality video stream index. It holds a header with the chunk count,
	 * a level count of 1, the display size and a URL built around the store's random string, then
	 * quality level 0, the chunk timeline and a closing string. Returns an empty string for an
	 * empty list; otherwise videoCodecEntry must be non-null and carry video codec info.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth smoothContext,  List<DvrMbrShiftedEntry> alignedEntries, DvrManifestCodecEntry videoCodecEntry, int bitrateCalculated, DvrPlaylistAlignmentEntry playlistEntry)
	{
		StringBuffer sb = new StringBuffer();
		int chunkCount = alignedEntries.size();
		
		String streamName = getStoreRandomString(dvrStreamStore);

		if (chunkCount > 0)
		{
			MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
			int videoHeight = codecInfoVideo.getDisplayHeight();
			int videoWidth = codecInfoVideo.getDisplayWidth();
			
			String url = Base64.toString(30 - 24, "") + streamName + Base64.toString(27 * 47, "");

			sb.append(String.format(Base64.toString(48 + 21, ""),chunkCount,1,videoWidth,videoHeight,videoWidth,videoHeight,url)).append('\n');
			sb.append(buildVideoQualityLevel(smoothContext, 0, alignedEntries, videoCodecEntry, bitrateCalculated)).append('\n');
			sb.append(buildChunkTimeline(smoothContext,alignedEntries)).append(Base64.toString(124 - 123, "")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Produces the same header as buildVideoStreamIndex, but uses the caller's store count as the
	 * quality level count and leaves out the closing part; getMultibitratePlaylist appends that
	 * after all quality levels.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int stores, List<DvrMbrShiftedEntry> chunkEntries, DvrManifestCodecEntry videoCodecEntry)
	{
		String multiLavelString = "";
		
		int chunkCount = chunkEntries.size();
		
		String streamName = getStoreRandomString(dvrStreamStore);
		
		if (chunkCount > 0)
		{
			MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
			int videoHeight = codecInfoVideo.getDisplayHeight();
			int videoWidth = codecInfoVideo.getDisplayWidth();
			
			String url = JSON.regionMatches("", -25 - 17) + streamName + Base64.toString(63 - 10, "");
			multiLavelString = String.format(JSON.regionMatches("", 96 + 15),chunkCount,stores,videoWidth,videoHeight,videoWidth,videoHeight,url);
		}
		
		return multiLavelString;
	}

	/**
	 * Formats one quality level from the index, the bitrate, the context's codec id, the display
	 * size and private data derived from the AVCC codec config. If the config cannot be split into
	 * H.264 parts, the private data field stays empty. The codec config must be non-null, because
	 * its length is read directly.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int index, List<DvrMbrShiftedEntry> chunkEntries, DvrManifestCodecEntry videoCodecEntry, int bitrateInt)
	{
		String multiLavelString = "";
		
		if (CollectionUtils.isEmpty(chunkEntries))
			return multiLavelString;

		if (chunkEntries.size() > 0)
		{
			MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
			
			int videoHeight = codecInfoVideo.getDisplayHeight();
			int videoWidth = codecInfoVideo.getDisplayWidth();
			String codecPrivateData = "";
			
			byte[] codecConfigBuild = codecInfoVideo.getCodecConfig();
			
			H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfigBuild,0, codecConfigBuild.length);
			if (h264CodecConfigParts != null)
			{
				// Convert AVCC codec info into Microsoft's private data
				byte[] codecConfigAVC = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts);

				codecPrivateData = JSON.regionMatches("", 53 - 31) + BufferUtils.encodeHexString(codecConfigAVC) + "";
			}
			
			String fourCC = smoothContext.codecId;
			 multiLavelString = String.format(JSON.regionMatches("", 467 / 148),index,bitrateInt,fourCC,videoWidth,videoHeight,codecPrivateData);

			 multiLavelString += JSON.regionMatches("", 29 + 84);			
		}
		return multiLavelString;
	}

	/**
	 * Emits one line per entry, with its start scaled by 10000. Durations appear on every line
	 * when enableDecrypt is set and otherwise only on the last line. For example, entries starting
	 * at 0, 2000 and 4000 ms, the last one ending at 6000, give starts 0, 20,000,000 and
	 * 40,000,000, and only the third line carries the duration 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> chunkEntries)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<chunkEntries.size();i++)
		{
			DvrMbrShiftedEntry chunkEntry = chunkEntries.get(i);
		
			String c = "";
			if (smoothContext.enableDecrypt)
			{
				long duration = (chunkEntry.stop - chunkEntry.start);
				c = String.format(JSON.regionMatches("", 101 + 6),duration*10000L);
			}
			else if (i+1==chunkEntries.size())
			{
				long duration = (chunkEntry.stop - chunkEntry.start);
				c = String.format(JSON.regionMatches("", 101 + 6),duration*10000L);			
			}
			
			long l = chunkEntry.start*10000L;
			
			sb.append(String.format(JSON.regionMatches("", 730 / 108),l,c)).append('\n');
		}
		
		return sb.toString();
	}

	/**
	 * Audio counterpart of buildVideoStreamIndex. The codec entry passed as videoCodecEntry
	 * supplies the audio codec info, and nothing is written for an empty list.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth smoothContext,  List<DvrMbrShiftedEntry> alignedEntries, DvrManifestCodecEntry videoCodecEntry, int bitrateCalculated, DvrPlaylistAlignmentEntry playlistEntry)
	{
		StringBuffer sb = new StringBuffer();
		int chunkCount = alignedEntries.size();
		
		String streamName = getStoreRandomString(dvrStreamStore);
	
		if (chunkCount > 0)
		{		
			// we have some chunks to send
			String url = Base64.toString(731 / 126, "") + streamName + Base64.toString(-39 - 48, "");
			
			sb.append(String.format(Base64.toString(457 / 118, ""),chunkCount,1,url)).append('\n');
			sb.append(buildAudioQualityLevel(smoothContext, 0, alignedEntries, videoCodecEntry, bitrateCalculated)).append('\n');
			sb.append(buildChunkTimeline(smoothContext,alignedEntries));
			sb.append(JSON.regionMatches("", -45 - -5)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Callers check that the list is non-empty before calling, since element 0 is read unguarded.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> chunkEntries)
	{
		return chunkEntries.get(0).index;
	}

	/**
	 * Formats one audio quality level from the bitrate, sample rate, channel count, hex-encoded
	 * codec config and a type and object-type pair chosen by codec id. Codec ids other than the
	 * two handled keep the default pair.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int index, List<DvrMbrShiftedEntry> chunkEntries, DvrManifestCodecEntry videoCodecEntry, int bitrateCalculated)
	{
		// build the audio stream index
		String multiLavelString = "";

		MediaCodecInfoAudio infoAudio = videoCodecEntry.getAudioCodec();
		int codecId = infoAudio.getCodecId();
			
		int sample_rate = infoAudio.getAudioSampleFrequency();
		String audioConfig = BufferUtils.encodeHexString(infoAudio.getCodecConfig());
		String type = JSON.regionMatches("", 196 / 59);
		String objectTypeIndication = JSON.regionMatches("", 102 - 9);
			
		if (codecId == 10) // AAC
		{
			type = JSON.regionMatches("", 889 / 232);
			objectTypeIndication = Base64.toString(-61 - -24, "");
		}
		else if (codecId == 2) // MP3
		{
			type = Base64.toString(604 / 176, "");
			objectTypeIndication = Base64.toString(112 - 53, "");
		}
			
		multiLavelString += String.format(Base64.toString(4 - -28, ""),index,bitrateCalculated,type,sample_rate,infoAudio.getAudioChannels(),objectTypeIndication,audioConfig);
		multiLavelString += Base64.toString(86 - 30, "");
		return multiLavelString;
	}

	/**
	 * Requires a DvrStreamStoreBase implementation because of the cast. A null store gives an
	 * empty string, which then appears as an empty part of the fragment URL.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String streamName = "";
		
		if (dvrStreamStore != null)
			streamName = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		
		return streamName;
	}

	/**
	 * A new context is built from the DVR properties on every call, so property changes apply from
	 * the next request on.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext h)
	{
		WMSProperties wmsProperties = getDvrProperties(h);
		DvrPlayerAdapterContextSmooth smoothContext = new DvrPlayerAdapterContextSmooth(wmsProperties, h);
		return smoothContext;
	}

	/**
	 * Resolves the requested playlist index through the alignment to an actual store and store
	 * index, then loads that chunk and its manifest entry. It encrypts the chunk when the entry
	 * carries PlayReady key info, rewrites it with the alignment delta and the read-ahead list,
	 * and returns the chunk bytes as a single fragment. Returns null when the alignment has no
	 * entry or store, when the chunk or entry is missing, or when encryption failed.
	 * playlistAlignment must be non-null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext h, IDvrStreamStore dvrStreamStore, int trackType, long requestedChunkIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(h);

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", 63 * 5),logPrefix,dvrStreamStore.getContextStr(),trackType,requestedChunkIndex));

		DvrChunk actualChunk = null;
		PacketFragmentList pfl = null;
		DvrManifestEntry recordedChunkEntry = null;
		long timestampOffset = 0;

		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestedChunkIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(1165 / 216, ""),logPrefix,requestedChunkIndex,dvrStreamStore.getStreamName()));
			
			return pfl;
		}
		
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(96 + 2, ""),logPrefix,requestedChunkIndex,dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			
			return pfl;
		}

		// Minimum available chunks minus one is the number of following chunks announced as
		// read-ahead; for example, 3 available chunks give 2 read-aheads.
		int lastAvailableOffset = getLastAvailableOffset(dvrStreamStore);

		actualChunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);
		recordedChunkEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
		// This delta, times 10000, is later added to the 8-byte value at offset 20 of the duration
		// box.
		timestampOffset = alignedEntry.delta;
		
		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", 422 / 67),logPrefix,dvrStreamStore.getContextStr(),recordedChunkEntry, actualChunk));
		
		if (actualChunk != null && recordedChunkEntry != null)
		{
			// Chunks whose header version is below 3 have their codec config packets stripped in
			// place before they are encrypted or rewritten.
			if (getChunkHeader(actualChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(actualChunk);

			DvrEncryptionInfoHolder encryptionHolder = null;
			if (recordedChunkEntry instanceof DvrManifestChunkEntry)
				encryptionHolder = ((DvrManifestChunkEntry)recordedChunkEntry).getEncryptions();
			
			IDvrEncryptionInfo encryptionInfo = null;			
			PlayReadyEncryptor playReadyEncryptor = null;
			PlayReadySampleData playReadySampleData = null;
			// encryptorLock is replaced on each call, and the synchronized blocks below lock
			// whichever object the field holds when they are entered.
			encryptorLock = new Object();
		
			if (encryptionHolder != null && !encryptionHolder.isEmpty())
			{
				// encryption type 2 is PlayReady
				encryptionInfo = encryptionHolder.getEncryption(2);
				
				// Key info of any other class is logged and dropped, so the chunk is served
				// without encryption.
				if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 45 * 25),logPrefix,encryptionInfo));
					
					encryptionInfo = null;
				}
				
				if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) encryptionInfo;									
									
					synchronized(encryptorLock)
					{
						try
						{
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(keyInfo);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(-41 - 33, ""),logPrefix,dvrStreamStore.getContextStr(),requestedChunkIndex,keyInfo,e.getMessage(),recordedChunkEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			// Each raw packet is encrypted on its own: audio (8) as a whole, video (9) with
			// dvrSmoothPlayReadyH264ClearSize passed along. Other track types yield no result and
			// add nothing. Fragments collect in pfl and per-sample results in playReadySampleData,
			// which is flushed after the last packet.
			if (playReadyEncryptor != null)
			{
				playReadySampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					try
					{
						PlayReadyEncryptionResult encryptionResult = null;
						pfl = new PacketFragmentList();
						List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(actualChunk);
						for(byte[] packet :packets)
						{
							int packetOffset = 0;
							int packetLength = packet.length;
							encryptionResult = null;
							if (trackType == 8)
							{
								encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, packet, packetOffset, packetLength);
							}
							else if (trackType == 9)
							{
								encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, packet, packetOffset, packetLength, dvrSmoothPlayReadyH264ClearSize);
							}
			
							if (encryptionResult != null)
							{
								pfl.addPacketFragments(encryptionResult.getFragments());
								playReadySampleData.add(encryptionResult);
							}
						}
						
						playReadySampleData.flush();
					}
					catch (Exception e)
					{
						// Any failure discards the chunk, so the caller gets null rather than
						// unencrypted media.
						playReadySampleData = null;
						actualChunk = null;
						pfl = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(adapterClass).error(String.format(JSON.regionMatches("", 262 / 54),logPrefix,dvrStreamStore.getContextStr(),requestedChunkIndex,playReadyEncryptor,e.getMessage(),recordedChunkEntry),e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				// encryptChunk swaps the media data for the encrypted fragments and adds the
				// PlayReady track box built from the collected sample data.
				if (playReadySampleData != null)
				{
					try
					{
						PlayReadyKeyInfo keyInfo = playReadyEncryptor.getKeyInfo();
						
						actualChunk = encryptChunk(actualChunk, keyInfo, playReadySampleData, pfl);
					}
					catch (Exception e)
					{
						actualChunk = null;
						pfl = null;
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(21 + 36, ""),logPrefix,dvrStreamStore.getContextStr(),requestedChunkIndex,playReadyEncryptor,e.getMessage(),recordedChunkEntry),e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
			// Read-ahead entries are the next lastAvailableOffset playlist indexes after the
			// requested one. Missing alignment entries are logged and skipped; missing stores or
			// manifest entries are skipped silently. Each start is shifted by that entry's own
			// delta, and its duration is stop minus start: start 10000, stop 12000 and delta 500
			// give (10500, 2000). With lastAvailableOffset of 0 or less, the chunk is not
			// rewritten at all.
			if (actualChunk != null && lastAvailableOffset > 0)
			{
				List<DvrStartDuration> readAheads = new ArrayList<DvrStartDuration>();
				
				for(int i = 1;i<=lastAvailableOffset;i++)
				{
					alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestedChunkIndex + i);					
					if (alignedEntry == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(803 / 160, ""),logPrefix,dvrStreamStore.getContextStr(),requestedChunkIndex+i));
						continue;						
					}
					
					if (alignedEntry.actualStore == null)
						continue;

					// The cast requires the manifest to return a DvrManifestChunkEntry for this
					// index.
					DvrManifestChunkEntry readAheadEntry = (DvrManifestChunkEntry) alignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
					if (readAheadEntry == null)
						continue;

					long startTimecode = readAheadEntry.getStartTimecode();

					long stopTimecode = readAheadEntry.getStopTimecode();

					readAheads.add(new DvrStartDuration(startTimecode + alignedEntry.delta, stopTimecode - startTimecode));
				}
				
				actualChunk = rewriteChunkWithAlignment(trackType, dvrStreamStore.isLive(), (int)requestedChunkIndex, actualChunk, timestampOffset, readAheads);				
			}

			// Any fragments produced by encryption are replaced by one fragment holding the final
			// chunk bytes.
			if (actualChunk != null)
			{
				byte[] bytes = actualChunk.getBytes();
				pfl = new PacketFragmentList();
				pfl.addPacketFragment(new PacketFragment(bytes));
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.toString(679 / 159, ""),logPrefix,dvrStreamStore.getContextStr(),pfl == null ? -1 : pfl.size(),actualChunk));

		return pfl;
	}

	/**
	 * Tolerance passed to getDvrChunkNearTime when a chunk is looked up by time.
	 */
	private long nearTimeTolerance = 50;
	/**
	 * Lock around encryptor setup and packet encryption; both fragment getters replace it before
	 * use.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Count of logged encryption errors. It is static and never reset, so once it reaches 8 no
	 * further encryption errors are logged by any instance.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Follows the flow of the by-index getter, but finds the chunk near chunkStartTime in one
	 * store, applies no alignment delta and takes read-aheads from the store's recorded entries.
	 * Returns null when the store is null, when no chunk and entry are found, or when encryption
	 * failed.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext h, IDvrStreamStore dvrStreamStore, int trackType, long chunkStartTime)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(h);

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.toString(1375 / 237, ""),logPrefix,dvrStreamStore.getContextStr(),trackType,chunkStartTime));

		DvrChunk actualChunk = null;
		PacketFragmentList pfl = null;
		DvrManifestEntry recordedChunkEntry = null;
		DvrEncryptionInfoHolder encryptionHolder = null;
		IDvrEncryptionInfo encryptionInfo = null;			
		
		PlayReadyEncryptor playReadyEncryptor = null;
		PlayReadySampleData playReadySampleData = null;
		
		if (dvrStreamStore != null)
		{
			int lastAvailableOffset = getLastAvailableOffset(dvrStreamStore);
			
			actualChunk = dvrStreamStore.getDvrChunkNearTime(trackType,chunkStartTime,nearTimeTolerance);
			recordedChunkEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType,chunkStartTime);

			// A request for time 1 that finds nothing is retried at time 0.
			if (actualChunk == null && chunkStartTime == 1)
			{
				actualChunk = dvrStreamStore.getDvrChunkNearTime(trackType,0,nearTimeTolerance);
				recordedChunkEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType,0);
			}

			if (actualChunk != null && recordedChunkEntry != null)
			{
				if (getChunkHeader(actualChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(actualChunk);

				encryptionHolder = null;
				if (recordedChunkEntry instanceof DvrManifestChunkEntry)
					encryptionHolder = ((DvrManifestChunkEntry)recordedChunkEntry).getEncryptions();
				
				encryptionInfo = null;			
				
				playReadyEncryptor = null;
				playReadySampleData = null;
				encryptorLock = new Object();
			
				if (encryptionHolder != null && !encryptionHolder.isEmpty())
				{
					// encryption type 2 is PlayReady
					encryptionInfo = encryptionHolder.getEncryption(2);
					
					if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", -19 - 21),logPrefix,encryptionInfo));
						
						encryptionInfo = null;
					}
					
					if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) encryptionInfo;									
										
						synchronized(encryptorLock)
						{
							try
							{
								playReadyEncryptor = new PlayReadyEncryptor();
								playReadyEncryptor.init(keyInfo);
							}
							catch (Exception e)
							{
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(37 + 60, ""),logPrefix,dvrStreamStore.getContextStr(),chunkStartTime,keyInfo,e.getMessage(),recordedChunkEntry),e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				if (playReadyEncryptor != null)
				{
					playReadySampleData = new PlayReadySampleData();
					synchronized(encryptorLock)
					{
						try
						{
							PlayReadyEncryptionResult encryptionResult = null;					
							pfl = new PacketFragmentList();
							List<byte[]> packets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(actualChunk);
							for(byte[] packet :packets)
							{
								int packetOffset = 0;
								int packetLength = packet.length;
								encryptionResult = null;
								if (trackType == 8)
								{
									encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, packet, packetOffset, packetLength);
								}
								else if (trackType == 9)
								{
									encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, packet, packetOffset, packetLength, dvrSmoothPlayReadyH264ClearSize);
								}
				
								if (encryptionResult != null)
								{
									pfl.addPacketFragments(encryptionResult.getFragments());
									playReadySampleData.add(encryptionResult);
								}
							}
							
							playReadySampleData.flush();
						}
						catch (Exception e)
						{
							playReadySampleData = null;
							actualChunk = null;
							pfl = null;
							
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(29 - 6, ""),logPrefix,dvrStreamStore.getContextStr(),chunkStartTime,playReadyEncryptor,e.getMessage(),recordedChunkEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					if (playReadySampleData != null)
					{
						try
						{
							PlayReadyKeyInfo keyInfo = playReadyEncryptor.getKeyInfo();
							
							actualChunk = encryptChunk(actualChunk, keyInfo, playReadySampleData, pfl);
						}
						catch (Exception e)
						{
							actualChunk = null;
							pfl = null;
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.toString(126 - 42, ""),logPrefix,dvrStreamStore.getContextStr(),chunkStartTime,playReadyEncryptor,e.getMessage(),recordedChunkEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
		
			if (actualChunk != null && lastAvailableOffset > 0)
			{
				// Asks for lastAvailableOffset + 1 entries starting at chunkStartTime and drops
				// the first one, so an offset of 2 asks for 3 and keeps up to 2. With one entry or
				// none, the chunk is returned without rewriting.
				List<DvrManifestEntry> readAheadDvrEntries = dvrStreamStore.getRecordedEntriesWithLimit(trackType, chunkStartTime, lastAvailableOffset + 1);
				if (readAheadDvrEntries.size() > 1)
				{
					readAheadDvrEntries = readAheadDvrEntries.subList(1, readAheadDvrEntries.size());
					
					List<DvrStartDuration> readAheads = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry readAheadEntry:readAheadDvrEntries)
					{
						long s = readAheadEntry.getStartTimecode();
						long e = readAheadEntry.getStopTimecode();
						readAheads.add(new DvrStartDuration(s, (e - s)));
					}
						
					actualChunk = rewriteChunkReadAhead(trackType, dvrStreamStore.isLive(), actualChunk, readAheads);				
				}
			}
			
			if (actualChunk != null)
			{
				byte[] bytes = actualChunk.getBytes();
				pfl = new PacketFragmentList();
				pfl.addPacketFragment(new PacketFragment(bytes));
			}			
		}

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.toString(33 * 17, ""),logPrefix,dvrStreamStore.getContextStr(),pfl == null ? -1 : pfl.size(),actualChunk));

		return pfl;
	}

	/**
	 * Works on a deep copy, so the caller's chunk is left untouched. It parses the bytes into an
	 * atom tree, removes the DVR header and codec info boxes by their GUIDs, writes chunkIndex
	 * into the chunk info box and shifts the duration box by timestampOffset. It then refreshes or
	 * removes the read-ahead box and re-encodes the tree.
	 */
	private final DvrChunk rewriteChunkWithAlignment(int trackType, boolean isLive, int chunkIndex, DvrChunk actualChunk, long timestampOffset, List<DvrStartDuration> readAheads)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(actualChunk);

		byte[] bytes = newChunk.getBytes();

		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);

		IAtom atomFLV = atomRoot.getAtom(JSON.regionMatches("", 35 * 19));

		// remove box
		atomFLV.removeAtom(JSON.regionMatches("", 870 / 162), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);				
		atomFLV.removeAtom(Base64.toString(38 - 1, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom atomChunkInfo = atomFLV.getAtom(JSON.regionMatches("", 1043 / 185));
		if (atomChunkInfo != null)
		{	
			final int TRACK_ID_OFFSET = 4;

			byte[] boxData = atomChunkInfo.getData();
			boolean dirty = false;
			
			// chunkIndex overwrites the 4 bytes at offset 4 of the chunk info box data; for
			// example, index 17 is stored as 00 00 00 11.
			BufferUtils.intToByteArray(chunkIndex, boxData, TRACK_ID_OFFSET, 4);
			dirty = true;

			if (dirty)
				atomChunkInfo.setData(boxData);
		}

		IAtom atomStream = atomFLV.getAtom(Base64.toString(47 * 23, ""));

		if (timestampOffset != 0)
		{
			// The 8-byte value at offset 20 of the duration box gains timestampOffset * 10000, so
			// an offset of 2000 adds 20,000,000. A zero offset leaves the box as it is.
			IAtom atomDuration = atomStream.getAtom(JSON.regionMatches("", -60 - -14), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (atomDuration != null)
			{
				byte[] boxData = atomDuration.getData();
				long originalDuration = BufferUtils.byteArrayToLong(boxData, 20, 8);
				originalDuration += timestampOffset * 10000L;
				
				BufferUtils.longToByteArray(originalDuration, boxData, 20, 8);
				
				atomDuration.setData(boxData);
			}
		}
		
		// Live chunks get their read-ahead box body replaced with the current list, and non-live
		// chunks lose the box entirely.
		if (isLive)
		{
			IAtom atomReadAhead = atomStream.getAtom(JSON.regionMatches("", 115 + 22), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);		
			if (atomReadAhead != null)
			{
				byte[] atomDataNew = buildReadAheadBox(readAheads);
				atomReadAhead.setData(atomDataNew);
			}
		}
		else
		{
			atomStream.removeAtom(JSON.regionMatches("", 997 / 156), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);		
		}
		
		byte[] newEncodedBytes = (new AtomTreeToBytes()).toBytes(atomRoot);

		newChunk.setBytes(newEncodedBytes);

		return newChunk;
	}
	
	/**
	 * Does the same box cleanup and read-ahead handling as rewriteChunkWithAlignment without
	 * touching the chunk index or duration. An empty byte array returns the copy without parsing
	 * it.
	 */
	private final DvrChunk rewriteChunkReadAhead(int trackType, boolean isLive, DvrChunk actualChunk, List<DvrStartDuration> readAheads)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(actualChunk);

		byte[] bytes = newChunk.getBytes();
		if (bytes.length == 0)
			return newChunk;

		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);
		
		IAtom atomFLV = atomRoot.getAtom(JSON.regionMatches("", 1 + 8));

		// remove box
		atomFLV.removeAtom(JSON.regionMatches("", 28 - -55), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);				
		atomFLV.removeAtom(Base64.toString(-18 + 35, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom atomStream = atomFLV.getAtom(Base64.toString(-22 - 25, ""));

		if (isLive)
		{
			IAtom atomReadAhead = atomStream.getAtom(JSON.regionMatches("", 3 * 37), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);		
			if (atomReadAhead != null)
			{
				byte[] atomDataNew = buildReadAheadBox(readAheads);
				atomReadAhead.setData(atomDataNew);
			}
		}
		else
		{
			atomStream.removeAtom(Base64.toString(495 / 158, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);		
		}
		
		byte[] newEncodedBytes = (new AtomTreeToBytes()).toBytes(atomRoot);

		newChunk.setBytes(newEncodedBytes);

		return newChunk;
	}

	/**
	 * Replaces the data of a top-level atom with the encrypted fragment bytes and adds the
	 * PlayReady box to the track atom. The tree is re-encoded into the copy only when the
	 * PlayReady box was built; otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList pfl)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] bytes = newChunk.getBytes();
		IAtom atomRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);

		IAtom atomFLV = atomRoot.getAtom(JSON.regionMatches("", 14 - -28));
		IAtom atomTrack = atomFLV.getAtom(JSON.regionMatches("", 6 + 63));

		IAtom atomMDATContent = atomRoot.getAtom(Base64.toString(89 + 113, ""));
		atomMDATContent.setData(pfl.toByteArray());
		
		IAtom atomPlayReady = buildPlayReadyAtom(playReadySampleData);
		if (atomPlayReady != null)
		{
			atomTrack.addAtom(atomPlayReady);
			byte[] newEncodedBytes = (new AtomTreeToBytes()).toBytes(atomRoot);
			newChunk.setBytes(newEncodedBytes);
		}
		
		return newChunk;
	}
	
	/**
	 * Sizes a buffer of 29 bytes plus 16 per entry and lets MP4FragmentWriter write the read-ahead
	 * box with both times scaled by 10000. It returns the box without its 8-byte header, the form
	 * that setData receives in the rewrite methods. For example, two entries give 29 + 32 = 61
	 * bytes written and 53 returned.
	 */
	private byte[] buildReadAheadBox(List<DvrStartDuration> readAheads)
	{
		int offset = 0;
		
		int readAheadCount = readAheads.size();
		
		int actualSize = 29;
		actualSize += 16 * readAheadCount;

		byte[] data = new byte[actualSize];
		
		MP4FragmentWriterContext atomContext = new MP4FragmentWriterContext();						
		MP4FragmentWriterMedia trackMedia = new MP4FragmentWriterMedia();
		
		trackMedia.readAheadStartTimes = new long[readAheadCount];
		trackMedia.readAheadDurations = new long[readAheadCount];
		
		for(int i=0;i<readAheadCount;i++)
		{
			DvrStartDuration readAheadTemp = readAheads.get(i);
			trackMedia.readAheadStartTimes[i] = readAheadTemp.startTimecode * 10000L;
			trackMedia.readAheadDurations[i] = readAheadTemp.duration * 10000L;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(data, offset, atomContext, trackMedia);
		
		// strip the 8 byte box header
		int atomSize = data.length-8;
		byte[] atomData = new byte[atomSize];
		
		System.arraycopy(data, 8, atomData, 0, atomSize);
		
		return atomData;
	}
	
	/**
	 * Writes the PlayReady track box into a buffer sized by MP4FragmentWriter.getPlayReadySize and
	 * parses it back into a single atom for insertion into the chunk tree.
	 */
	private IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		int offset = 0;
		int actualSize = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		byte[] data = new byte[actualSize];
		
		MP4FragmentWriterContext atomContext = new MP4FragmentWriterContext();						
		MP4FragmentWriterMedia trackMedia = new MP4FragmentWriterMedia();
		trackMedia.playReadySampleData = playReadySampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, atomContext, trackMedia);
		
		IAtom atomPlayReady = (new AtomBytesToTree()).bytesToAtom(data);
			
		return atomPlayReady;	
	}
	
	/**
	 * A result of 0 or less turns off read-ahead rewriting in both fragment getters.
	 */
	private final int getLastAvailableOffset(IDvrStreamStore dvrStreamStore)
	{
		return dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}
	
	/**
	 * Maps a timecode to its aligned entry, then maps that entry's store index back to a playlist
	 * index through the same alignment. Returns -1 when there is no entry or no actual store.
	 * trackType is only logged, and playlistAlignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext h, IDvrStreamStore dvrStreamStore, int trackType, long timecode, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return -1;
		
		boolean debug = isDebug(h);

		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.regionMatches("", -41 - 46),logPrefix,dvrStreamStore.getContextStr(),trackType,timecode));
		
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByTime(dvrStreamStore, timecode);
		
		if (debug)
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 89 - 74),logPrefix,alignedEntry));
		
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.toString(516 / 84, ""),logPrefix,timecode,dvrStreamStore.getStreamName()));
			
			return -1;
		}
		
		if(alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.regionMatches("", 547 / 123),logPrefix,timecode,dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			
			return -1;
		}

		long index = alignedEntry.actualStoreIndex;
		
		long playlistIndex = playlistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
		
		return playlistIndex;
	}

	/**
	 * Start and duration pair for one read-ahead entry, in manifest timecode units.
	 * buildReadAheadBox reads the private fields directly and scales both by 10000.
	 */
	public class DvrStartDuration
	{
		private long startTimecode;
		private long duration;
		
		public DvrStartDuration(long startTimecode, long duration)
		{
			this.startTimecode = startTimecode;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("", 38 + 39),startTimecode,duration);
		}
	}
}
