package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class that provides specific implementations of the IDvrPlayerAdapter
 * interface methods that are commonly used in such an implementation.
 *  
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase>	logClass = DvrPlayerAdapterBase.class;
	private static final Object storeLogArg	= JSON.regionMatches("", 13 * 37);

	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	public DvrPlayerAdapterBase()
	{
	}

	/**
	 * Simple utility to determine if debug is enabled.
	 * 
	 * This will first check the provider properties, then the dvr properties, otherwise it will use the
	 *  default.
	 * @param inf
	 * @return boolean
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext inf){
		
		boolean debug = this.debug;
		
		if (inf != null){
			WMSProperties providerProperties = inf.getProperties();
			debug = providerProperties.getPropertyBoolean(JSON.regionMatches("", 47 * 55), debug);
			WMSProperties dvrProperties = inf.getAppInstance().getDvrProperties();
			debug = dvrProperties.getPropertyBoolean(JSON.regionMatches("", 61 * 45), debug);
		}
		
		return debug;
	}
	/**
	 * Simple utility to determine if debug is enabled for aligning/shifting the mbr records. This can be used to trace
	 * the details of the dvr versions and which entries were shifted and what the final shifted timecodes were mapped 
	 * to. This is useful when trying to track down issues when creating the dvr playlist. During steady state, this 
	 * should be disabled.
	 * 
	 * This will first check the provider properties, then the dvr properties, otherwise it will 
	 * use the default.
	 * @param inf
	 * @return boolean
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext inf){

		boolean debug = this.debugDvrShifted;
		
		if (inf != null){
			WMSProperties providerProperties = inf.getProperties();
			debug = providerProperties.getPropertyBoolean(JSON.regionMatches("", 1073 / 175), debug);
			WMSProperties dvrProperties = inf.getAppInstance().getDvrProperties();
			debug = dvrProperties.getPropertyBoolean(Base64.toString(17 + 31, ""), debug);
		}
		
		return debug;
	}
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext inf){

		boolean debug = this.debugOnEmptyDvrShifted;
		
		if (inf != null){
			WMSProperties providerProperties = inf.getProperties();
			debug = providerProperties.getPropertyBoolean(Base64.toString(29 * 39, ""), debug);
			WMSProperties dvrProperties = inf.getAppInstance().getDvrProperties();
			debug = dvrProperties.getPropertyBoolean(JSON.regionMatches("", -17 - 38), debug);
		}
		
		return debug;
	}
	
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext inf){

		boolean debug = this.debugDvrDetailsOnRecordDNE;
		
		if (inf != null){
			WMSProperties providerProperties = inf.getProperties();
			debug = providerProperties.getPropertyBoolean(Base64.toString(-56 - -28, ""), debug);
			WMSProperties dvrProperties = inf.getAppInstance().getDvrProperties();
			debug = dvrProperties.getPropertyBoolean(JSON.regionMatches("", -80 + 85), debug);
		}
		
		return debug;
	}	

	public String determineStreamVersion(IDvrStreamManager mgr, String streamName){
		String version = null;
		
		IDvrStreamStore store = null;
		
		if (mgr != null){
			// first check for a versioned stream name
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1){
				
				store = mgr.getStreamStore(streamName);
			}
			if (store == null){
				store = mgr.getDefaultStreamingStore();
			}
			if (store == null){
				store = mgr.getHighestVersionedStore();
			}
			if (store != null){
				version = store.getStreamName();
			}
		}
		return version;
	}
	
	/**
	 * Utility method to figure out what startTime was actually requested taking into account any window value set via the store or manager.
	 * If no window is specified, the specified start time (trimmedStartTime) is used, but it is adjusted to the very next timecode of the video start.
	 * @param trimmedStartTime
	 * @param store
	 * @return long
	 */
	protected long determineDvrStartTime(long trimmedStartTime, IDvrStreamStore store){
		
		if (store == null)
			return trimmedStartTime;
		
		// 9 is the video channel, 8 the audio channel
		int mediaType = 9;
		
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;
		
		return determineDvrStartTime(mediaType, trimmedStartTime, store);
	}
	/**
	 * Utility method to find the very next timecode of the video start.
	 * @param trimmedEndTime
	 * @param store
	 * @return long
	 */
	protected long determineDvrEndTime(long trimmedEndTime, IDvrStreamStore store){
		
		if (store == null)
			return trimmedEndTime;
		
		int mediaType = 9;
		
		if (!store.hasVideo() && store.hasAudio())
			mediaType = 8;
	
		return store.getClosestStartTime(mediaType, trimmedEndTime);
	}
	/**
	 * Utility method to figure out what startTime was actually requested taking into account any window value set via the store or manager.
	 * If no window is specified, the specified start time (trimmedStartTime) is used, but it is adjusted to the very next timecode of the video start.
	 * @param mediaType
	 * @param trimmedStartTime
	 * @param store
	 * @return long
	 */
	protected long determineDvrStartTime(int mediaType, long trimmedStartTime, IDvrStreamStore store){

	
		if (store == null)
			return trimmedStartTime;
		
		int windowSize = store.getDvrStorageWindowSeconds();

		if (windowSize > 0){
			long windowStart = (store.getPurgeController().getCurrentTime()/1000) - (windowSize*1000);
			if (windowStart < 0L)
				windowStart = 0L;
			if (trimmedStartTime < windowStart)
				trimmedStartTime = windowStart;
		}
	
		return store.getClosestStartTime(mediaType, trimmedStartTime);
	}
	
	/**
	 * Checks the dvr manifest to ensure it is ready to be used to generate playlists if there are entries to use for the playlist. This works with 
	 * both dvr recording or live streaming, or a mixture of the two.
	 * The manifest is retrieved and the dvr request is converted to the appropriate time scale. After determining
	 * the recorded file or live stream entries are available, the boolean value is returned stating whether the playlist has entries.
	 * @param dvrStore
	 * @param dvrRequest
	 * @return boolean
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest){

		int mediaType = 0;
		int entryCount = 0;
		long startTime = 0;
		long endTime = 0;
	
		if (dvrStore == null || !dvrStore.isLoaded())
			return false;

		if (dvrStore.getDvrManager() == null){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 41 * 17), storeLogArg, dvrStore));
			return false;
		}
		
		IDvrManifest manifest = dvrStore.getManifest();
		if (null==manifest){
			return false;
		}
		
		if (dvrRequest == null)
			dvrRequest = new DvrPlaylistRequest();

		// add in conversion to the time scale we need
		DvrPlaylistRequest dvrRequestConverted = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);
		
		if (dvrRequestConverted == null)
			dvrRequestConverted = new DvrPlaylistRequest();

		startTime = dvrRequestConverted.getPlaylistStart();
		endTime = dvrRequestConverted.getPlaylistEnd();
		
		// which channel do we care about - video or audio...
		mediaType = 8;
		if (dvrStore.hasVideo())
			mediaType = 9;
	
		if (dvrRequest.isLiveRequest())
			entryCount = manifest.getNumberLiveEntries(mediaType, startTime);
		else
			entryCount = manifest.getNumberRecordedEntries(mediaType, startTime, endTime);


		return (entryCount > 0);
	}
	

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request){
		
		if (CollectionUtils.isEmpty(dvrStores)) {
			return false;
		}
		for (IDvrStreamStore dvrStore : dvrStores){
			if (!this.isPlaylistReady(dvrStore, request)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Calculates the duration from the start of the first entry to the stop of the last entry. 
	 * @param shifted
	 * @return long
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shifted){
		
	
		long duration = 0L;
		if (shifted != null) {
			int size = shifted.size();
			if (size > 1) {
				duration = shifted.get(size-1).stop - shifted.get(0).start;
			}
		}
		return duration;
	}
	
	public  int calcBitrate(IDvrStreamStore store, int mediaType, long targetTime)
	{
		IDvrManifest dvrManifest = store.getManifest();
		List<DvrManifestEntry> dvrArtifactsManifestList = dvrManifest.getRecordedEntriesWithLimit(mediaType, targetTime, 5);
		return calcBitrate(dvrArtifactsManifestList);
	}
	
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int calculatedBitrateInKBps = 0;
		long totalDuration = 0;
		long totalFileSize = 0;
		
		if ( null != entries && false == entries.isEmpty() )
		{
			for (DvrManifestEntry manifestEntry : entries)
			{
				if ( manifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
					totalFileSize += chunkEntry.getDvrArtifact().size;
					totalDuration += chunkEntry.getDuration();
				}
			}
			if ( totalDuration > 0 )
			{
				calculatedBitrateInKBps = (int)(totalFileSize * 8 * 1000 / totalDuration);
			}
		}
		
		return calculatedBitrateInKBps;
	}
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest, boolean raw){
		int mediaType = 0;
		
		if (dvrStore == null)
			return null;
		
		// which channel do we care about - video or audio???
		if (dvrStore.hasVideo()){
			// track the video if it exists. No need to track the audio then...
			mediaType = 9;
			return this.getEntries(mediaType, dvrStore, dvrRequest, raw);
		}
		else if (dvrStore.hasAudio()){
			mediaType = 8;
			return this.getEntries(mediaType, dvrStore, dvrRequest, raw);
		}

		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest, boolean raw){
		
		if (dvrStore == null)
			return null;
		
		IDvrManifest manifest = dvrStore.getManifest();
		if (dvrRequest == null){
			long startTime = 0;
			return manifest.getLiveEntries(mediaType, startTime);
		}

		boolean isLiveRequest = dvrRequest.isLiveRequest() && dvrStore.isLive();
		// add in conversion to the time scale we need
		DvrPlaylistRequest dvrRequestConverted = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), dvrRequest);
		long startTime = dvrRequestConverted.getPlaylistStart();
		long endTime = startTime;
		
		if (raw)
			startTime = manifest.expandStartTime(mediaType, startTime);

		if (isLiveRequest){
			
			return manifest.getLiveEntries(mediaType, startTime);
		}
		else if (dvrRequestConverted.hasSpecifiedEnd()){
			
			endTime = dvrRequestConverted.getPlaylistEnd();

			if (raw)
				endTime = manifest.expandEndTime(mediaType, endTime);
			
			return manifest.getRecordedEntries(mediaType, startTime, endTime);
		}
		else{
			return manifest.getRecordedEntries(mediaType, startTime);
		}
		

	}	
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext inf){
		
		WMSProperties dvrProperties = new WMSProperties();
		if(null == inf){
			return dvrProperties;
		}
		IApplicationInstance appInstance = inf.getAppInstance();
		
		if (appInstance == null)
			return dvrProperties;
		
		dvrProperties = appInstance.getDvrProperties();
		
		if (dvrProperties == null){
			dvrProperties = new WMSProperties();
		}

		return dvrProperties;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext inf, IDvrStreamStore dvrStore, Map<String, String> queryAst){
		
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		
		WMSProperties props = this.getDvrProperties(inf);
			String formulaClass = props.getPropertyStr(JSON.regionMatches("", -27 - -6), "");

			if (!StringUtils.isEmpty(formulaClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(formulaClass);

		if (delegate != null)
			dvrRequest = delegate.getDvrPlaylistRequest(inf, dvrStore, queryAst);
		
		return dvrRequest;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext inf, List<IDvrStreamStore> dvrStores, Map<String, String> queryAst){
		
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		
		WMSProperties props = this.getDvrProperties(inf);

			String formulaClass = props.getPropertyStr(JSON.regionMatches("", 257 / 77), "");
	
			if (!StringUtils.isEmpty(formulaClass))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(formulaClass);
		
		if (delegate != null)
			dvrRequest = delegate.getDvrPlaylistRequest(inf, dvrStores, queryAst);
		

		return dvrRequest;
	}
	
	/**
	 * Returns a chunk encryption delegate, if one is set in the stream manager. Can return null otherwise.
	 * 
	 * @param store
	 * @return DvrBaseEncryptionInfoDelegate
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store){

		IDvrStreamManager manager = null;
		
		if (store == null)
			return null;
		
		manager = store.getDvrManager();
		if (manager != null){
			return manager.getEncryptionDelegate();
		}
		
		return null;
	}
	
	/**
	 * Creates a list of DvrMbrShiftedEntry elements that built in the versioning based upon the aligner items
	 * passed in. The aligner items can be obtained by retrieving a well known aligner key from the static holder.
	 * The time scale from the dvrPlaylistRequest if provided is respected.  
	 * @param inf
	 * @param dvrStore
	 * @param entries
	 * @param dvrRequest
	 * @param dvrPlaylistAlignment
	 * @return List<DvrMbrShiftedEntry>
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext inf, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment dvrPlaylistAlignment){
		return dvrEntriesToShiftedEntries(this.isMbrShiftDebug(inf), this.isDebugDetailsOnRecordDNE(inf), false, dvrStore, entries, dvrRequest, dvrPlaylistAlignment);
	}
	
	
	/**
	 * Creates a list of DvrMbrShiftedEntry elements that built in the versioning based upon the aligner items
	 * passed in. The aligner items can be obtained by retrieving a well known aligner key from the static holder.
	 * The time scale from the dvrPlaylistRequest if provided is respected.
	 *  
	 * 
	 * @param debug
	 * @param debugOnRecordDNE
	 * @param toConsole
	 * @param dvrStore
	 * @param entries
	 * @param dvrRequest
	 * @param dvrPlaylistAlignment
	 * @return List<DvrMbrShiftedEntry>
	 */
	
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugOnRecordDNE, boolean toConsole, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment dvrPlaylistAlignment){
		
		List<DvrMbrShiftedEntry> shifted = new ArrayList<DvrMbrShiftedEntry>();
		
		String contextStr = dvrStore == null ? JSON.regionMatches("", 796 / 190): dvrStore.getContextStr();
		
		int nEntries = entries.size();
		
		if (nEntries > 0){
			
			DvrManifestEntry entry = entries.get(0);
			int mediaType = entry.type;
			
			int firstPlaylistIndex = entry .getIndex();
			int lastPlaylistIndex = entries.get(nEntries-1).getIndex();
			
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistWindowStart = 0;
			
			if (dvrRequest != null){
				timeScale = dvrRequest.getTimeScale();
				playlistWindowStart = dvrRequest.getPlaylistStart();
			}
			
			
			if (dvrPlaylistAlignment != null){
				dvrPlaylistAlignment.recalculateHighwater();
				DvrPlaylistAlignmentEntry alignment = dvrPlaylistAlignment.get(dvrStore.getStreamName());
				
				if (alignment == null)
					return shifted;
				
				return dvrEntriesToShiftedEntries(debug, debugOnRecordDNE, toConsole, dvrStore, dvrRequest, contextStr, mediaType, firstPlaylistIndex, lastPlaylistIndex, timeScale, playlistWindowStart, alignment.getStoreItems());
				
			}
			else{
				
				DvrMbrShiftedEntry shiftedEntry = null;
							
				// first one in the list will be index 0
				long playlistIndex = 0;
				
				for (int i = 0; i < nEntries; i++){
					
					// the entry index should correspond to the i+1th entry in the list
					entry = entries.get(i);
					
					if (entry == null)
						continue;

					long start = entry.getStartTimecode();
					
					if (isEntryWithinWindow(timeScale, playlistWindowStart, entry) && isTimeWithinWindow(timeScale, playlistWindowStart, start)){

						
						long stop = entry.getStopTimecode();
						playlistIndex = entry.getIndex();
						shiftedEntry = new DvrMbrShiftedEntry(dvrStore, entry, playlistIndex, start, stop);
						shifted.add(shiftedEntry);
					}
				}					
				
			}
		}
		
		return shifted;
	}
	
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugOnRecordDNE, boolean toConsole, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest, String contextStr, 
			int mediaType, int firstPlaylistIndex, int lastPlaylistIndex, IDvrConstants.DvrTimeScale timeScale, long playlistWindowStart, List<DvrPlaylistAlignmentEntry.AlignerItem> items) {

			List<DvrMbrShiftedEntry> shifted = new ArrayList<DvrMbrShiftedEntry>();
			
			if (debug){
			
				String label = Base64.toString(1385 / 237, "") + contextStr + "";
				logLine(toConsole, String.format(JSON.regionMatches("", 1069 / 244), label, playlistWindowStart, timeScale, dvrRequest));
				logLine(toConsole, String.format(JSON.regionMatches("", 1 + 3), label, firstPlaylistIndex, lastPlaylistIndex));
				
				// log all of the aligner items
				logAlignerItems(toConsole, label, items);
			}

			int nItems = items.size();
			
			if (nItems > 0){
				
				int alternateStreamIndex = 0;
				
				// find out if the starting entry for the playlist is actually
				// before the entry
				// specified by alignerItems(0)...
				AlignerItem item = items.get(0);
				if (firstPlaylistIndex > item.storeIndex){

					// reverse engineer back to find the starting item for the
					// playlist...
					for (int k = nItems - 1; k > 0; k--) {
						item = items.get(k);
						if (item.storeIndex < 0L)
							continue;
						if (item.storeIndex < firstPlaylistIndex) {
							alternateStreamIndex = k;
							break;
						}

					}
				}
				
				if (debug){
					logLine(toConsole, String.format(Base64.toString(23 * 55, ""), contextStr, alternateStreamIndex, nItems));
				}
				
				DvrMbrAlternateEntry alternate = null;
				
				long dvrStart = 0;
				long dvrStop = 0;
				long playlistIndex = 0;
				
				// walk the aligner items, stop when the shift is complete.
				boolean done = false;
				
				for (int i = alternateStreamIndex; i < nItems && !done ; i++){
					
					item = items.get(i);
					
					if (item.altEntry != null){
						// a non-calculated dvr entry
						alternate = item.altEntry;
						dvrStart = item.dvrStart;
						
						if (!isEntryWithinWindow(timeScale, playlistWindowStart, alternate.entry) || !isTimeWithinWindow(timeScale, playlistWindowStart, dvrStart)){
							continue;
						}

						// look up the dvr entry...
						DvrManifestEntry manifestEntry = alternate.store.getRecordedEntryByIndex(mediaType, alternate.entry.getIndex());
						// add the entry to the shifted entry list
						if (manifestEntry != null){

							dvrStop = dvrStart + manifestEntry.getDuration();
							
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(alternate.store, manifestEntry, item.playlistIndex, dvrStart, dvrStop);
							
							if (debug)
								logShiftedEntry(toConsole, contextStr + Base64.toString(106 + 69, ""), shiftedEntry);
							shifted.add(shiftedEntry);
						}
						else{
							
							// dump all of the manifest details for the current item and aligner items.
							logLine(toConsole, String.format(Base64.toString(43 * 7, ""), contextStr, mediaType, alternate));	

							
							if (debugOnRecordDNE){
								logLine(toConsole, String.format(JSON.regionMatches("", 43 * 47), contextStr, dvrRequest));								
								logAlignerRecords(toConsole, items, alternate.store, alternate.entry.getIndex());
							}
						}

						
					}
					else if (i == nItems - 1){
						
						// we are at the last item, process what we have so far.
						long dvrStartTimeOffset = item.delta;
						long playlistIndexOffset = item.playlistIndex - item.storeIndex;
						
						for (int j = (int) Math.max(item.storeIndex, firstPlaylistIndex); j <= lastPlaylistIndex; j++){
							
							DvrManifestEntry manifestEntry = dvrStore.getRecordedEntryByIndex(mediaType, j);
							if (manifestEntry != null){

								dvrStart = manifestEntry.dvrStart + dvrStartTimeOffset;

								
								if (!isEntryWithinWindow(timeScale, playlistWindowStart, manifestEntry) || !isTimeWithinWindow(timeScale, playlistWindowStart, dvrStart)){
									continue;
								}

								dvrStop = dvrStart + manifestEntry.getDuration();
								
								playlistIndex = manifestEntry.getIndex() + playlistIndexOffset;

								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStore, manifestEntry, playlistIndex, dvrStart, dvrStop);
								
								if (debug)
									logShiftedEntry(toConsole, contextStr + Base64.toString(648 / 213, ""), shiftedEntry);
								shifted.add(shiftedEntry);
								
							}
															
						}
						
					}


					else{
						
						AlignerItem nextItem = items.get(i+1);
						long entryCount = nextItem .playlistIndex - item.playlistIndex;
								
						// we want everything before the next alignment.
						long dvrStartTimeOffset = item.delta;
						
						long playlistIndexOffset = item.playlistIndex - item.storeIndex;

						
						for (int j = 0; j < entryCount; j++){
							try{
								
								// start working with the entry index
								// normalized back to the manifest...
								playlistIndex = item.storeIndex + j;
	
								if (playlistIndex < firstPlaylistIndex)
									continue;
								
								if (playlistIndex > lastPlaylistIndex){
	
									// nothing else to process from this store at
									// this point...
									done = true;
									break;
								}
	
	
								DvrManifestEntry manifestEntry = dvrStore.getRecordedEntryByIndex(mediaType, (int) playlistIndex);
								
								if (manifestEntry != null){
	
									// need to apply the dvr offset time to the the
									// dvr start time
									
									dvrStart = manifestEntry.dvrStart + dvrStartTimeOffset;
									
									if (!isEntryWithinWindow(timeScale, playlistWindowStart, manifestEntry) || !isTimeWithinWindow(timeScale, playlistWindowStart, dvrStart)){
										continue;
									}
	
									
									dvrStop = dvrStart + manifestEntry.getDuration();
									
									// need to adjust back to the manifest entry
									// index
									
									playlistIndex = manifestEntry.getIndex()+playlistIndexOffset; 
	
									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStore, manifestEntry, playlistIndex, dvrStart, dvrStop);
									
									if (debug)
										logShiftedEntry(toConsole, contextStr + JSON.regionMatches("", 18 - 3), shiftedEntry);
	
									shifted.add(shiftedEntry);
								}
								
	
							}
							catch(Exception e){
								if (debug)
									logLine(toConsole, String.format(JSON.regionMatches("", -28 - -22), contextStr, e.toString(), DebugUtils.stackTraceToString(e)));
							}
						}
					}
				}
			}
			
			if (debug)
				logShiftedEntries(toConsole, contextStr, shifted);

			return shifted;
		}
	

	
	private static void logLine(boolean toConsole, String str){
		
		if (StringUtils.isEmpty(str))
			return;
		if (toConsole){
			System.out.println(str);
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(str);
	}

	
	protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrPlaylistAlignment){
		
		boolean logToConsole = false;
		logStoreDetails(logToConsole, dvrStore);
		logStoreRecords(logToConsole, entries);
		dvrEntriesToShiftedEntries(true, true, logToConsole, dvrStore, entries, dvrPlaylistRequest, dvrPlaylistAlignment);
	}
	
	private static void logAlignerRecords(boolean toConsole, List<AlignerItem> items,  IDvrStreamStore store, int index){
		
		try{
			DvrManifestEntry entryAudio = null;
			DvrManifestEntry entryVideo = null;
			
			WMSLoggerFactory.getLogger(logClass);

			entryAudio = store.getRecordedEntryByIndex(8, index);
			entryVideo = store.getRecordedEntryByIndex(9, index);
	
			
			logLine(toConsole, JSON.regionMatches("", 65 + 5));
			logLine(toConsole, String.format(JSON.regionMatches("", 5 * 61), index, entryAudio));
			logLine(toConsole, String.format(JSON.regionMatches("", 60 - 41), index, entryVideo));
			logStoreDetails(toConsole, store);
			logAlignerItems(toConsole, "", items);		
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	public static void logStoreDetails(boolean toConsole, IDvrStreamStore store){
		
		if (store.hasAudio())
			logStoreSummary(toConsole, store, 8);
		
		if (store.hasVideo())
			logStoreSummary(toConsole, store, 9);
		
	}
	public static void logStoreRecords(boolean toConsole, List<DvrManifestEntry> entries){
		
		try{
		for (DvrManifestEntry entry : entries){
			logLine(toConsole, entry.getManifestRepresentation());
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
	private static void logStoreSummary(boolean toConsole, IDvrStreamStore store, int mediaType){
		WMSLoggerFactory.getLogger(logClass);
		try{
			DvrManifestEntry first = store.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry last = store.getManifest().getLastRecordedEntry(mediaType);
			String name = store.getStreamName();
			logLine(toConsole, String.format(Base64.toString(11 * 21, ""), name, mediaType, first.getIndex(),last.getIndex()));
			logLine(toConsole, String.format(Base64.toString(56 - -38, ""), name, mediaType, first.getStartTimecode(),last.getStartTimecode()));
			logLine(toConsole, String.format(Base64.toString(34 + 2, ""), name, mediaType, first.getPacketStartTime(),last.getPacketStartTime()));
			logLine(toConsole, String.format(JSON.regionMatches("", 1353 / 244), name, mediaType, first.getUtcStartTime(),last.getUtcStartTime()));

			List<DvrManifestEntry> manifestEntries = store.getManifest().getRecordedEntries(mediaType);
			boolean ok = true;
			int i = -1;
			for (DvrManifestEntry entry : manifestEntries){
				int newIndex = entry.getIndex();
				if (i != -1){
					if (i+1 != newIndex){
						ok = false;
						logLine(toConsole, String.format(Base64.toString(606 / 101, ""), name, mediaType, i, newIndex));
					}				
				}
				i = newIndex;
			}
			
			if (ok){
				logLine(toConsole, String.format(Base64.toString(-52 - 39, ""), name));
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void logShiftedEntries(boolean toConsole, String contextStr, List<DvrMbrShiftedEntry> shifted){
		
		if (CollectionUtils.isEmpty(shifted)){
			logLine(toConsole, Base64.toString(1 + 30, "") + contextStr + Base64.toString(39 * 31, ""));
		}
		else{
		
			for (DvrMbrShiftedEntry entry : shifted){
				logLine(toConsole, Base64.toString(973 / 176, "") + contextStr + JSON.regionMatches("", 1281 / 216) +  entry);
			}
		}
	}
	private static void logShiftedEntry(boolean toConsole, String contextStr, DvrMbrShiftedEntry entry){

		logLine(toConsole, JSON.regionMatches("", 19 * 61) + contextStr + JSON.regionMatches("", 90 + 47) +  entry);

	}
	
	private static void logAlignerItems(boolean toConsole, String contextStr, List<AlignerItem> items){
		
		WMSLoggerFactory.getLogger(logClass);
		
		long counter = 0L;
		for (AlignerItem item : items){
			logLine(toConsole, contextStr + Base64.toString(1065 / 243, "") + counter + JSON.regionMatches("", 65 - 52) + item);
			counter++;
		}
		
	}
	
	private static boolean isTimeWithinWindow(IDvrConstants.DvrTimeScale timeScale, long windowStart, long time){
		boolean ok = true;
		
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME){
			if (time + 100L < windowStart)
				return false;
		}
		return ok;
	}
	
	
	private static boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale timeScale, long windowStart, DvrManifestEntry entry){
		
		if (entry == null)
			return false;
		
		// fudge a bit of a time factor to prevent slightly off timecodes
		// screwing us up.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME){
			if (entry.packetTime + 100L < windowStart)
				return false;	
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME){
			if (entry.utcTime + 1000L < windowStart)
				return false;
		}
		return true;
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session){
		
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		if (session == null)
			return dvrPlaylistAlignment;
		
		DvrSessionInfo sessionInfo = session.getDvrSessionInfo();
		if (sessionInfo == null)
			return dvrPlaylistAlignment;
		String alignmentId = sessionInfo.getPlaylistAlignmentId();

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignmentId);
	}
	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk){
	
		byte[] bytes = chunk.getBytes();
		
		if (bytes.length == 0)
			return null;
		
		// parse the container atom first, then look up the dvr header atom inside it
		IAtom containerAtom = new AtomBytesToTree().bytesToAtoms(bytes).getAtom(JSON.regionMatches("", 38 + 117));
		
		if (containerAtom == null)
			return null;
		IAtom headerAtom = containerAtom.getAtom(Base64.toString(51 - 25, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null)
			return null;

		return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}
}
