package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * DvrMbrAlignmentResolver is responsible for collaborating with the 
 * IDvrMbrPlaylistAlignment to create the playlist (.m3u8) most similiar to the 
 * originally existing playlist.
 *
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private int  minimumGapSize;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	
	private boolean	logSpans		  = false;
	private boolean	logAlignment	  = false;
	private boolean	logGapMatching	  = false;
	private boolean	logToSystem		  = false;
	
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	private  int maxTimeDelta = 1000;
	
	/**
	 * Initialize this instance of the AlignmentResolver.  The created alignment 
	 * is accessed through the IDvrMbrPlaylistAlignment interface.  
	 * 
	 * @param currentAlignment - The alignment for the stream.  Contains all stores 
	 * and alignments
	 */
	public DvrMbrAlignmentResolver(final IDvrMbrPlaylistAlignment currentAlignment)
	{
		this.playlistAlignment = currentAlignment;
		this.minimumGapSize    = currentAlignment.getMinimumGapSize();
		
		WMSProperties props				    = currentAlignment.getProperties();
		this.logSpans					    = props.getPropertyBoolean(Base64.toString(118 - 101, ""), this.logSpans);
		this.logAlignment				    = props.getPropertyBoolean(Base64.toString(25 * 37, ""), this.logAlignment);
		this.logGapMatching				    = props.getPropertyBoolean(Base64.toString(174 / 54, ""), this.logGapMatching);
		this.logToSystem				    = props.getPropertyBoolean(Base64.toString(696 / 179, ""), this.logToSystem);
		this.maxTimeDelta					= props.getPropertyInt(JSON.regionMatches("", 79 - 5), this.maxTimeDelta);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Set the log options manually.  
	 * 
	 * @param enabled - if true, log to System.out else log to the Logger
	 * @param spans - if true, log the memory model of the stores at various 
	 * points in the algorithm.
	 * @param resolution - if true, log details of the algorithm
	 * @param matching - if true, log details of gap processing
	 */
	public void setLogging(boolean enabled, boolean spans, boolean resolution, boolean matching)
	{
		logToSystem			= enabled;
		logSpans	        = spans;
		logAlignment 		= resolution;
		logGapMatching		= matching;
	}
	
	/**
	 * Create the initial alignment for this stream.  
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpans();
		
		// idenrify discontinuities within the chunks
		deduceInteriorGaps(storeSpans);
		
		// identify exterior gaps
		deduceExteriorGaps(storeSpans);
		
		// if multiple chunks, find overlapping gaps
		removeDuplicateGaps(storeSpans);
		
		// create index playlist
		createPlaylistMap(storeSpans);
	}

	/**
	 * Once initialized, perform an incremental update of the alignment based on
	 * the existing alignment entries.  This is used for a live stream
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		
		// idenrify discontinuities within the chunks
		deduceInteriorGaps(storeSpans);
		
		// identify exterior gaps
		deduceExteriorGaps(storeSpans);
		
		// if multiple chunks, find overlapping gaps
		removeDuplicateGaps(storeSpans);
		
		// create index playlist
		updatePlaylistMap(storeSpans);
	}
	
	/**
	 * Access the stores within the alignment and collect the spans of all of them.
	 * For each Store, create a DvrChunkSpans instance.  If any gaps are 
	 * discovered by this method, the Spans instance will contain them.
	 * 
	 * @return An array of Spans for each store contained within this alignment
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> sortedBitrates = playlistAlignment.getBitRates();
		int i = 0;
		DvrChunkSpans[] storeSpan = new DvrChunkSpans[sortedBitrates.size()];

		for (Long bw : sortedBitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bw);
			if (store == null)
				continue;
			
			storeSpan[i] = buildSpans(store, playlistAlignment.getAlignmentType());
			storeSpan[i].setBitrate(bw);
			
			if (logSpans)
				logSpanEntries(JSON.regionMatches("", -94 + 95) + store.getContextStr(), storeSpan[i]);
			
			i++;
		}
		
		if (logSpans)
		{
			i = 0;
			for (Long bw : sortedBitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bw);
				if (store == null)
					continue;

				logSpanEntries(JSON.regionMatches("", 40 - -56) + store.getContextStr(), storeSpan[i]);
				i++;
			}
		}
		
		return storeSpan;
	}
	
	/**
	 * Access the stores within the alignment and collect the spans of all of them.
	 * For each Store, create a DvrChunkSpans instance.  If any gaps are 
	 * discovered by this method, the Spans instance will contain them.
	 * 
	 * @return An array of Spans for each store contained within this alignment
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> sortedBitrates = playlistAlignment.getBitRates();
		int i = 0;
		DvrChunkSpans[] storeSpan = new DvrChunkSpans[sortedBitrates.size()];

		for (Long bw : sortedBitrates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bw);
			IDvrStreamStore store = playlistAlignment.getStore(bw);
			if (store == null)
				continue;
			
			storeSpan[i] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());
			storeSpan[i].setBitrate(bw);
			
			if (logSpans)
				logSpanEntries(JSON.regionMatches("", -19 - -12) + store.getContextStr(), storeSpan[i]);
			
			i++;
		}
		
		if (logSpans)
		{
			i = 0;
			for (Long bw : sortedBitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bw);
				if (store == null)
					continue;

				logSpanEntries(JSON.regionMatches("", 29 * 11) + store.getContextStr(), storeSpan[i]);
				i++;
			}
		}
		
		return storeSpan;
	}
	
	/*
	 * LOGGING methods -- used for internal logging 
	 */
	private final void logSpanEntries(String label, DvrChunkSpans spans)
	{
		int cnt = spans.size();
		for (int i = 0; i < cnt; i++)
		{
			DvrChunkSpan tmr = (DvrChunkSpan)spans.get(i);
			log(String.format(Base64.toString(108 + 116, ""), label, spans.identifier, i, tmr));
		}
		TreeSet<DvrSpanGap> gaps = (TreeSet<DvrSpanGap>)spans.gaps;
		logGaps(label + " " + spans.identifier, gaps);
	}

	private final void logGaps(String label, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gi : gaps)
		{
			log(String.format(JSON.regionMatches("", -63 - 39), label, gi));
		}
	}

	/**
	 * Create the chunk spans for the store provided. 
	 * @param store - The store to examine
	 * @return DvrChunkSpans created from the store
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			IDvrTimeMap tm = manifest.getTimeMap();
			DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry) tm.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			List rangeEntries = tm.getRecordedEntriesInRange(tme.getIndex(), ((DvrManifestTimeMapEntry) tm.getLastRecordedEntry()).getIndex());
			int cnt = rangeEntries.size();
			long[] ds  = new long[cnt];
			long[] fti = new long[cnt + 1];
			long lastTime = firstEntry.getStartTimecode();
			fti[0] = firstEntry.getIndex();
			
			for (int j = 1; j < cnt; j++)
			{
				DvrManifestTimeMapEntry dvrte = (DvrManifestTimeMapEntry) rangeEntries.get(j);
				TimeMapRecord tmr = dvrte.getTimeMapping();
				long time = tmr.dvrTime;
				int indx = dvrte.getChunkIndex();
				DvrManifestEntry e = manifest.getRecordedEntryByIndex(alignmentType, indx);
				
				if (logAlignment)
					log(String.format(JSON.regionMatches("", 43 * 59), JSON.regionMatches("", 277 / 43), tmr, e));
				
				if (e != null)
				{
					fti[j] = indx;
					ds[j - 1] = time - lastTime;
					lastTime = time;
				}
			}
			
			ds[cnt - 1] = lastEntry.getStopTimecode() - lastTime;
			
			fti[cnt] = lastEntry.getIndex() + 1;
			
			for (int j = 0; j < cnt; j++)
			{
				DvrManifestTimeMapEntry dvrte = (DvrManifestTimeMapEntry) rangeEntries.get(j);
				TimeMapRecord tmr = dvrte.getTimeMapping();
				DvrChunkSpan found = DvrChunkSpan.create(tmr);

				found.duration = ds[j];
				found.startIndex = fti[j];
				found.endIndex = fti[j + 1] - 1;

				if (j == 0)
				{
					found.dvrTime 		 = Math.max(found.dvrTime, firstEntry.getStartTimecode());
					found.utcTimecode 	 = Math.max(found.utcTimecode, firstEntry.getUtcStartTime());
					found.packetTimecode = Math.max(found.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(found);
			}

			return spans;
		}
		
	}

	/**
	 * Create the chunk spans for the store provided.  An alignment was provided to 
	 * limit the scope of the spans to ones after the current alignment.
	 * @param store - The store to examine
	 * @return DvrChunkSpans created from the store
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			
			// fall back to the first entry if it lies after the last aligned index
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(alignmentType);
				if (firstEntry != null && firstEntry.getIndex() <= alignmentEntry.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			IDvrTimeMap tm = manifest.getTimeMap();
			DvrManifestTimeMapEntry tme;
			tme = (DvrManifestTimeMapEntry) tm.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			List rangeEntries = tm.getRecordedEntriesInRange(tme.getIndex(), ((DvrManifestTimeMapEntry) tm.getLastRecordedEntry()).getIndex());
			int cnt = rangeEntries.size();
			long[] ds  = new long[cnt];
			long[] fti = new long[cnt + 1];
			long lastTime = firstEntry.getStartTimecode();
			fti[0] = firstEntry.getIndex();
			
			for (int j = 1; j < cnt; j++)
			{
				DvrManifestTimeMapEntry dvrte = (DvrManifestTimeMapEntry) rangeEntries.get(j);
				TimeMapRecord tmr = dvrte.getTimeMapping();
				long time = tmr.dvrTime;
				int indx = dvrte.getChunkIndex();
				DvrManifestEntry e = manifest.getRecordedEntryByIndex(alignmentType, indx);
				
				if (logAlignment)
					log(String.format(Base64.toString(-28 - 60, ""), Base64.toString(11 * 37, ""), tmr, e));
				
				if (e != null)
				{
					fti[j] = indx;
					ds[j - 1] = time - lastTime;
					lastTime = time;
				}
			}
			
			ds[cnt - 1] = lastEntry.getStopTimecode() - lastTime;
			
			fti[cnt] = lastEntry.getIndex() + 1;
			
			for (int j = 0; j < cnt; j++)
			{
				DvrManifestTimeMapEntry dvrte = (DvrManifestTimeMapEntry) rangeEntries.get(j);
				TimeMapRecord tmr = dvrte.getTimeMapping();
				DvrChunkSpan found = DvrChunkSpan.create(tmr);

				found.duration = ds[j];
				found.startIndex = fti[j];
				found.endIndex = fti[j + 1] - 1;

				if (j == 0)
				{
					found.dvrTime 		 = Math.max(found.dvrTime, firstEntry.getStartTimecode());
					found.utcTimecode 	 = Math.max(found.utcTimecode, firstEntry.getUtcStartTime());
					found.packetTimecode = Math.max(found.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(found);
			}

			return spans;
		}
		
	}
	
	/**
	 * Find an entry in an alternate store whose time is closest to the dvr time 
	 * param.   Alternate stores are prefered even if their timestamp somewhat 
	 * differs from the time input.
	 * This method is called when trying to find an entry to fill a gap. The 
	 * store is by definition missing at least one chunk which makes the 
	 * alignment unique.  This method is used to find an alternate chunk to 
	 * represent the content in the current store. It is not necessary that the 
	 * chunk from the alternate stream match the timecode gap exactly but the store
	 * must contain wallclock timecodes
	 * 
	 * @param dvrTimeParam The time within the dvr chunk
	 * @param timeScaleParam The scaling applied to the input time parameter
	 * @return A DvrMbrAlternateEntry containing a manifest entry found at the 
	 * time or null if not found
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore findForStore, int alignmentType, long dvrTimeParam, final IDvrConstants.DvrTimeScale timeScaleParam, Long findForBitrate)
	{
		DvrMbrAlternateEntry best = null;
		if (logAlignment)
			log(JSON.regionMatches("", -32 - -42) + dvrTimeParam + Base64.toString(463 / 134, "") + timeScaleParam + JSON.regionMatches("", 711 / 123) + findForBitrate);

		long bestTimeDiff = Long.MAX_VALUE;

		// if alignment has audio and this one doesn't, require audio
		boolean requireAudio = false;
		if (findForStore.hasAudio())
			requireAudio = true;

		// if alignment has video and this one doesn't, require video
		boolean requireVideo = false;
		if (findForStore.hasVideo())
			requireVideo = true;
		
		Set<Long> lowerBws = playlistAlignment.getLowerBitRates(findForBitrate);
		if (CollectionUtils.isEmpty(lowerBws) == false)
		{
			String prefix = Base64.toString(-35 - 10, "");
			
			Long[] lowerArray = lowerBws.toArray(new Long[0]);
			for (int i = lowerArray.length -1; i >= 0; i--)
			{
				IDvrStreamStore tmpStore = playlistAlignment.getStore(lowerArray[i]);
				if (requireAudio && tmpStore.hasAudio() == false)
					continue;
				
				if (requireVideo && tmpStore.hasVideo() == false)
					continue;
				
				DvrManifestEntry e = findClosestEntry(alignmentType, dvrTimeParam, timeScaleParam, tmpStore);
				if (e != null)
				{
					DvrMbrAlternateEntry dmae = new DvrMbrAlternateEntry(e, tmpStore);
					long time;
					
					if (timeScaleParam == IDvrConstants.DvrTimeScale.PACKET_TIME)
						time = Math.abs(e.getPacketStartTime() - dvrTimeParam);
					else if (timeScaleParam == IDvrConstants.DvrTimeScale.UTC_TIME)
						time = Math.abs(e.getUtcStartTime() - dvrTimeParam);
					else
						time = Math.abs(e.getStartTimecode() - dvrTimeParam);
					
					if (time < maxTimeDelta)
					{
						if (logAlignment)
							log(String.format(JSON.regionMatches("", -60 - -4), JSON.regionMatches("", 57 - 41), prefix, findForBitrate, tmpStore.getStreamName(), e));
						
						return dmae;
					}
					
					if (time < bestTimeDiff) 
					{
						if (logAlignment)
							log(String.format(Base64.toString(483 / 100, ""), JSON.regionMatches("", 29 * 31), prefix, findForBitrate, time, tmpStore.getStreamName(), e));

						best = dmae;
						bestTimeDiff = time;
					}
				}
			}
		}
		
		Set<Long> higherBws = playlistAlignment.getHigherBitRates(findForBitrate);
		if (CollectionUtils.isEmpty(higherBws) == false)
		{
			String prefix = Base64.toString(47 * 5, "");
			Iterator<Long> i = higherBws.iterator();
			while (i.hasNext())
			{
				Long key = i.next();
				IDvrStreamStore tmpStore = playlistAlignment.getStore(key);
				if (requireAudio && tmpStore.hasAudio() == false)
					continue;
				
				if (requireVideo && tmpStore.hasVideo() == false)
					continue;
				
				DvrManifestEntry e = findClosestEntry(alignmentType, dvrTimeParam, timeScaleParam, tmpStore);
				if (e != null)
				{
					DvrMbrAlternateEntry dmae = new DvrMbrAlternateEntry(e, tmpStore);
					long time;
					
					if (timeScaleParam == IDvrConstants.DvrTimeScale.PACKET_TIME)
						time = Math.abs(e.getPacketStartTime() - dvrTimeParam);
					else if (timeScaleParam == IDvrConstants.DvrTimeScale.UTC_TIME)
						time = Math.abs(e.getUtcStartTime() - dvrTimeParam);
					else
						time = Math.abs(e.getStartTimecode() - dvrTimeParam);
					
					if (time < maxTimeDelta)
					{
						if (logAlignment)
							log(String.format(JSON.regionMatches("", -4 - -59), JSON.regionMatches("", 688 / 213), prefix, findForBitrate, tmpStore.getStreamName(), e));
						
						return dmae;
					}
					
					if (time < bestTimeDiff) 
					{
						if (logAlignment)
							log(String.format(JSON.regionMatches("", -8 - 61), Base64.toString(59 - 32, ""), prefix, findForBitrate, time, tmpStore.getStreamName(), e));

						best = dmae;
						bestTimeDiff = time;
					}
				}
			}
		}

		if (logAlignment && best == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 57 - 12), JSON.regionMatches("", 5 - -11)));

		return best;
	}
	
	private final DvrManifestEntry findClosestEntry(int alignmentType, long dvrTimeParam, final IDvrConstants.DvrTimeScale timeScaleParam, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap tm = manifest.getTimeMap();
		
		// validate this entry can be found having a time within the requested time window
		if (!tm.containsTime(dvrTimeParam, timeScaleParam))
			return null;

		long dvrTime = tm.toDvr(dvrTimeParam, timeScaleParam);
		long closestTime = manifest.getClosestStartTime(alignmentType, dvrTime);
		if (Math.abs(closestTime - dvrTime) > maxTimeDelta)
			return null;
		
		return manifest.getRecordedEntryByTimeKey(alignmentType, closestTime);
	}

	/**
	 * Using an array of Spans (one for each available bandwidth), find the 
	 * internal gaps on each. "Internal" in this case means the start and end 
	 * points of each Span within the Spans
	 * 
	 * @param spans - An array of spans to build from
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		IDvrConstants.DvrTimeScale dts = playlistAlignment.getTimeScale();
		int minimumGap = playlistAlignment.getMinimumGapSize();
		long tStart = 0;
		long tEnd = 0;
		long pcThen = 0, utcThen = 0, pcNow = 0, utcNow = 0, durThen = 0;
		long timeThen = 0, timeNow = 0;
		int indx = 0;
		TimeMapRecord tmrThen, tmrNow;
		
		for (DvrChunkSpans currentSpans : spans)
		{
			if (currentSpans == null)
				continue;
			
			// if the span contains no data, how do we know if it was really missing.
			int cnt = currentSpans.size();
			if (cnt == 0)
				continue;
			
			// loop through the sorted list, set end  for each entry (* if data available *) and 
			//			compare the earlier entry end request to this entry start
			//			if something is in the middle, createYieldGap
			
			
			// prime the loop with the first entry
			tmrThen = currentSpans.get(0);
			pcThen = tmrThen.packetTimecode;
			utcThen = tmrThen.utcTimecode;
			DvrChunkSpan found = (DvrChunkSpan) tmrThen;
			durThen = found.duration;
			
			for (int j = 1; j < cnt; j++)
			{
				tmrNow = currentSpans.get(j);
				found = (DvrChunkSpan) tmrNow;
				
				if (logAlignment)
					log(String.format(Base64.toString(21 - -19, ""), Base64.toString(25 * 19, ""), indx, j, found, dts));
				
				if (found == null)
					continue;
				
				pcNow = found.packetTimecode;
				utcNow = found.utcTimecode;
				
				if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					timeThen = pcThen + durThen;
					timeNow = pcNow;
					if (Math.abs(timeThen - timeNow) > minimumGap)
					{
						if (timeNow > timeThen)
						{
							DvrSpanGap yg = new DvrSpanGap(dts, timeThen, timeNow);
							currentSpans.addGap(yg);
							
							if (logAlignment)
								log(String.format(Base64.toString(484 / 82, ""), Base64.toString(27 * 27, ""), yg));
						}
						else if (logAlignment)
						{
							String fmt = JSON.regionMatches("", 5 - 45);
							log(String.format(fmt, Base64.toString(19 - -55, ""), timeThen, timeNow));
						}
					}
				}
				else
				{
					timeThen = utcThen + durThen;
					timeNow = utcNow;
					if (Math.abs(timeThen - timeNow) > minimumGap)
					{
						if (timeNow > timeThen)
						{
							DvrSpanGap yg = new DvrSpanGap(dts, timeThen, timeNow);
							currentSpans.addGap(yg);
							
							if (logAlignment)
								log(String.format(Base64.toString(-59 - 7, ""), Base64.toString(-46 - 7, ""), yg));
						}
						else if (logAlignment)
						{
							String fmt = JSON.regionMatches("", -61 - -38);
							log(String.format(fmt, JSON.regionMatches("", 55 * 15), timeThen, timeNow));
						}
					}
				}
				 
				pcThen = pcNow;
				utcThen = utcNow;
				durThen = found.duration;
			}
			indx++;
		}
	}
	
	/**
	 * Calculate if a gap exists between the current bitrate's and the start 
	 * and/or the end of the Span.  Exterior in this case means at the start 
	 * of the Spans.
	 * 
	 * @param spans - The array of Spans to build from
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spans)
	{
		IDvrConstants.DvrTimeScale dts = playlistAlignment.getTimeScale();
		int minimumGap = playlistAlignment.getMinimumGapSize();
		long earliestStart = -1;					// find earliest start of any entry
		long latestEnd = -1;						// find latest end of any entry
		boolean atleastOneHasSpans = false;
		TimeMapRecord tmrFirst;
		DvrChunkSpan tmrLast;
		
		// find earliest start and latest end
		for (DvrChunkSpans currentSpans : spans)
		{
			long endCandidate = 0;
			
			if (currentSpans == null)
				continue;
			
			// if the span contains no data, how do we know if it was really missing.  Check alignment, if is, adjust start
			int cnt = currentSpans.size();
			if (cnt == 0)
			{
				// this is a fake check to see if we have an alignment
				long bw = currentSpans.getBitrate();
				DvrPlaylistAlignmentEntry pae = playlistAlignment.getAlignmentByBitrate(bw);
				if (pae != null)
				{
					DvrChunkSpan tmr = pae.getLastSpan();
					if (tmr != null)
					{
						long dur = tmr.duration;
						if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
							endCandidate = tmr.getPacketTimecode() + dur;
						else if (dts == IDvrConstants.DvrTimeScale.UTC_TIME)
							endCandidate = tmr.getUtcTimecode() + dur;
						else
							endCandidate = tmr.getDvrTime() + dur;
						
						if (latestEnd == -1)
							latestEnd = endCandidate;
						else
							latestEnd = Math.max(latestEnd, endCandidate);
					}
				}
				continue;
			}
			else
				atleastOneHasSpans = true;

			long time = 0;
			tmrFirst = currentSpans.getFirstSpan();
			tmrLast = currentSpans.getLastSpan();
			if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				time = tmrFirst.packetTimecode;
				endCandidate = tmrLast.packetTimecode + tmrLast.duration;
			}
			else if (dts == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				time = tmrFirst.utcTimecode;
				endCandidate = tmrLast.utcTimecode + tmrLast.duration;
			}
			else
			{
				time = tmrFirst.dvrTime;
				endCandidate = tmrLast.dvrTime + tmrLast.duration;
			}

			if (earliestStart == -1)
				earliestStart = time;
			else
				earliestStart = Math.min(earliestStart, time);
			
			if (latestEnd == -1)
				latestEnd = endCandidate;
			else
				latestEnd = Math.max(latestEnd, endCandidate);
			
		}
		
		if (atleastOneHasSpans == false)
			return;
		
		// now have earliest start and latest end, for each store that has at 
		//		least one entry, create a yieldGap from (E)arliest to (A) the store and 
		//		Create gap from (Z) the store to (l)atest, if necessary
		for (DvrChunkSpans currentSpans : spans)
		{
			long alignmentStart = 0, alignmentEnd = 0;
			
			if (currentSpans == null)
				continue;
			
			long bw = currentSpans.getBitrate();
			alignmentStart = alignmentEnd = -1;
			DvrPlaylistAlignmentEntry pae = playlistAlignment.getAlignmentByBitrate(bw);
			if (pae != null)
			{
				DvrChunkSpan tmr = pae.getLastSpan();
				if (tmr != null)
				{
					long dur = tmr.duration;

					if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
						alignmentEnd = Math.max(tmr.getPacketTimecode() + dur, alignmentEnd);
					else if (dts == IDvrConstants.DvrTimeScale.UTC_TIME)
						alignmentEnd = Math.max(tmr.getUtcTimecode() + dur, alignmentEnd);
					else
						alignmentEnd = Math.max(tmr.getDvrTime() + dur, alignmentEnd);
				}
			}
			if (alignmentEnd == -1)
				alignmentEnd = earliestStart;
			alignmentStart = alignmentEnd;
			
			
			// if the span contains no data, how do we know if it was really missing
			int cnt = currentSpans.size();
			if (cnt == 0)
			{
				if (Math.abs(alignmentEnd - latestEnd) > minimumGap)
				{
					DvrSpanGap yg = new DvrSpanGap(dts, alignmentEnd, latestEnd);
					currentSpans.addGap(yg);
				}
				continue;
			}

			// has entries.
			TimeMapRecord tmr = currentSpans.get(0);
			long tmrPc = tmr.packetTimecode;
			long tmrUtc = tmr.utcTimecode;
			
			// compare earliest to first entry start
			if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(alignmentEnd - tmrPc) > minimumGap)
				{
					DvrSpanGap yg = new DvrSpanGap(dts, alignmentEnd, tmrPc);
					currentSpans.addGap(yg);
				}
			}
			else
			{
				if (Math.abs(alignmentEnd - tmrUtc) > minimumGap)
				{
					DvrSpanGap yg = new DvrSpanGap(dts, alignmentEnd, tmrUtc);
					currentSpans.addGap(yg);
				}
			}
			
			// compare latest to last entry end
			tmrLast = currentSpans.getLastSpan();
			long time;
			if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				time = tmrLast.packetTimecode + tmrLast.duration;
				if (Math.abs(time - latestEnd) > minimumGap)
				{
					DvrSpanGap yg = new DvrSpanGap(dts, time, latestEnd);
					currentSpans.addGap(yg);
				}
			}
			else
			{
				time = tmrLast.utcTimecode + tmrLast.duration;
				if (Math.abs(time  - latestEnd) > minimumGap)
				{
					DvrSpanGap yg = new DvrSpanGap(dts, time, latestEnd);
					currentSpans.addGap(yg);
				}
			}
		}
	}
	
	/**
	 * Remove all duplicate gaps.
	 * @param spans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spans)
	{
		if (spans == null || spans.length == 0)
			return;
		
		if (logAlignment)
		{
			String prefix = String.format(JSON.regionMatches("", 574 / 86), JSON.regionMatches("", -40 - -46));
			for (DvrChunkSpans es : spans)
			{
				logSpanEntries(prefix, es);
			}
		}
		
		TreeSet<DvrSpanGap> resultant;
		if (spans.length == 1)
		{
			// single entry.  no point in wasting time here.  Presumably we have
			//		a single rendition or we have stores that have no alignment
			// 		Change to this method. If there a single bitrate & no alignment, 
			//		clear out the gap
			DvrChunkSpans es = spans[0];
			if (es != null)
				spans[0].getGaps().clear();
		}
		else
		{
			DvrChunkSpans es = spans[0];
			resultant = (TreeSet<DvrSpanGap>) es.getGaps();
			
			for (int i = 1; i < spans.length; i++)
			{
				TreeSet<DvrSpanGap> one;
				TreeSet<DvrSpanGap> two;
				one = new TreeSet<DvrSpanGap>();
				one.addAll(resultant);
				two = spans[i].getGaps();
				resultant = intersectGapSets(one, two);
			}
			if (logSpans)
				logGaps(Base64.toString(33 * 5, ""), resultant);
			
			// 		for (each gap in resultant)
			//     		find containing (or overlapping) gap in (other) spans
			//  		if found, create new Yield as requested (overlap) and extra gaps (belonging to other)
			
			for (DvrSpanGap gapFound : resultant)
			{
				for (DvrChunkSpans currentSpans : spans)
				{
    				if (logAlignment)
    					log(String.format(Base64.toString(51 - 14, ""), currentSpans.identifier));
					
					TreeSet<DvrSpanGap> contained = currentSpans.getGaps();
					TreeSet<DvrSpanGap> containedCopy = new TreeSet<DvrSpanGap>();
					containedCopy.addAll(contained);
					for (DvrSpanGap gapContained : containedCopy)
					{
						if (logAlignment)
							log(String.format(Base64.toString(9 * 7, ""), gapFound, gapContained));
						
						if (gapsOverlap(gapFound, gapContained))
						{
    						if (logAlignment)
    							log(String.format(Base64.toString(433 / 83, ""), Base64.toString(29 * 63, "")));
							
    						// yes.  They overlap.
							contained.remove(gapContained);
							List<DvrSpanGap> result = subtractGap(gapContained, gapFound);
							if (CollectionUtils.isEmpty(result) == false)
							{
    							if (logAlignment)
    								log(String.format(Base64.toString(943 / 188, ""), result));
								contained.addAll(result);
							}
						}
						else if (logAlignment)
    						log(String.format(JSON.regionMatches("", 588 / 91), Base64.toString(259 / 57, "")));
					}
				}
			}

		}
		
		if (logSpans)
		{
			String prefix = String.format(JSON.regionMatches("", 33 * 63), Base64.toString(3 - -20, ""));
			for (DvrChunkSpans es : spans)
			{
				logSpanEntries(prefix, es);
			}
		}
	}
	
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> setOne, TreeSet<DvrSpanGap> setTwo)
	{
		TreeSet<DvrSpanGap> result;
		
		result = new TreeSet<DvrSpanGap>();
		for (DvrSpanGap content : setOne)
			for (DvrSpanGap overlap : findOverlappingGaps(content, setTwo))
			{
				DvrSpanGap intersected = intersectGaps(overlap, content);
				if (intersected == null)
					continue;
				result.add(intersected);
			}
		
		if (logAlignment)
		{
			log(String.format(JSON.regionMatches("", 1761 / 254), setOne));
			log(String.format(Base64.toString(55 * 13, ""), setTwo));
			log(String.format(JSON.regionMatches("", 21 * 5), result));
		}
		
		return result;
	}
	
	private final DvrSpanGap intersectGaps(DvrSpanGap one, DvrSpanGap two)
	{
		if (logGapMatching)
			log(String.format(JSON.regionMatches("", 160 / 34), one, two));
		
		DvrSpanGap yg = null;

		if (one == null || two == null)
			return null;
		
		if (!gapsOverlap(one, two))
			yg = null;
		else
		{
			long s = Math.max(one.startTime, two.startTime);
			long e = Math.min(one.endTime, two.endTime);
			
			yg = new DvrSpanGap(one.timeScale, s, e);
		}
		
		if (logGapMatching)
			log(String.format(JSON.regionMatches("", 31 * 29), one, two, yg));
		
		return yg;
	}
	
	private final List<DvrSpanGap> subtractGap(DvrSpanGap original, DvrSpanGap toSubtract)
	{
		if (logAlignment)
			log(String.format(JSON.regionMatches("", 5 * 31), original, toSubtract));
		
		List<DvrSpanGap> adjusted = new ArrayList<DvrSpanGap>();
		
		if (toSubtract == null)
			return adjusted;
		
		if (!gapsOverlap(original, toSubtract))
        { 
    		if (logAlignment)
    			log(String.format(Base64.toString(16 - -32, ""), original));
			adjusted.add(original);
			return adjusted;
		}
		
		// subtract
		// COnsider this pseudo set method.   (D-U) means everything from original that toSubtract doesn't overlap
		// Here G=original H= toSubtract

		if (toSubtract.startTime == original.startTime && toSubtract.endTime == original.endTime)
		{
			// identical.  Remove original
			// original will be excluded in caller
			if (logAlignment)
				log(String.format(JSON.regionMatches("", 838 / 170), JSON.regionMatches("", 1438 / 219)));
			
			return adjusted;
		}
		else if (toSubtract.startTime <= original.startTime && toSubtract.endTime >= original.startTime)
		{
			// H overlaps on the beginning of G  (D-G)
			DvrSpanGap copy = new DvrSpanGap(original.timeScale, toSubtract.endTime, original.endTime);
			if (logAlignment)
        		log(String.format(JSON.regionMatches("", 1226 / 231), copy));
			if (isGapSignificant(original.timeScale, copy))
				adjusted.add(copy);
			else if (logAlignment)
        		log(String.format(JSON.regionMatches("", 28 + 30), copy));

		}
		else if (toSubtract.startTime <= original.endTime && toSubtract.endTime >= original.endTime)
		{
    		// H overlaps on the end of G (G-H)
			DvrSpanGap copy = new DvrSpanGap(original.timeScale, original.startTime, toSubtract.startTime);
    		if (logAlignment)
    			log(String.format(Base64.toString(6 - 50, ""), copy));
			if (isGapSignificant(original.timeScale, copy))
				adjusted.add(copy);
			else if (logAlignment)
        		log(String.format(JSON.regionMatches("", -16 - 51), copy));

		}
		else if (toSubtract.startTime <= original.startTime && toSubtract.endTime >= original.endTime)
		{
    		// H contains G, (null)
			// H starts before G and ends after G (so G is contained within H).  (nothing)
    		if (logAlignment)
    			log(String.format(JSON.regionMatches("", 17 * 19), JSON.regionMatches("", -2 - -28)));
		}
		else if (toSubtract.startTime >= original.startTime && toSubtract.endTime <= original.endTime)
		{
			// G contains H, G-H part1 (begin->H) and G-H part2 (end->H)
			// Basically if H starts after G and end before G (G is bigger than H)
			//		break G into G-H part1 (G beginning->H) and G-H part2 (H end->G end)
			// Add both
			DvrSpanGap part1 = new DvrSpanGap(original.timeScale, original.startTime, toSubtract.startTime);
			DvrSpanGap part2 = new DvrSpanGap(original.timeScale, toSubtract.endTime, original.endTime);
			if (logAlignment)
        		log(String.format(JSON.regionMatches("", 118 + 112), part1, part2));
			
			if (isGapSignificant(original.timeScale, part1))
				adjusted.add(part1);
			else if (logAlignment)
				log(String.format(JSON.regionMatches("", 1089 / 231), part1));
			
			if (isGapSignificant(original.timeScale, part2))
				adjusted.add(part2);
			else if (logAlignment)
				log(String.format(JSON.regionMatches("", 19 + 90), part2));
			
		}
		
		return adjusted;
	}
	
	private final boolean isGapSignificant(final IDvrConstants.DvrTimeScale dts, DvrSpanGap original)
	{
		if (dts == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (original.endTime - original.startTime > minimumGapSize)
				return true;
		}
		else if (dts == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (original.endTime - original.startTime > minimumGapSize)
				return true;
		}
		return false;
	}
	
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap containedGap, TreeSet<DvrSpanGap> allGapsInOverlap)
	{
		ArrayList<DvrSpanGap> possibilities = new ArrayList<DvrSpanGap>();
		// for each possible overlap
		for (DvrSpanGap possibleOverlap : allGapsInOverlap)
		{
			// do they overlap?
			if (gapsOverlap(containedGap, possibleOverlap))
				possibilities.add(possibleOverlap);
		}
		
		if (logGapMatching)
			log(String.format(Base64.toString(-56 - -46, ""), containedGap, allGapsInOverlap, possibilities));
		return possibilities;
	}
	
	private final boolean gapsOverlap(final DvrSpanGap containedGap, final DvrSpanGap possibleOverlap)
	{
		boolean overlap = true;
		
		if (containedGap.endTime <= possibleOverlap.startTime)
			overlap = false;
		else 
			overlap = (possibleOverlap.endTime > containedGap.startTime);
		
		if (logGapMatching)
			log(String.format(JSON.regionMatches("", -12 - 62), containedGap, overlap ? Base64.toString(29 + 34, "") : JSON.regionMatches("", 55 * 9), possibleOverlap));
		
		return overlap;
	}

	/**
	 * Creates the playlist map for the stores provided by the alignment's bitrates.
	 * 
	 * @param storeSpans the DvrChunkSpans created for the stores provided in the
	 * alignment
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		final String prefix = JSON.regionMatches("", 59 + 30);
		Set<Long> bandwidths = playlistAlignment.getBitRates();		// use tree structure since probably sorted for us
		
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bandwidths))
			return;
		
		boolean lastWasFilledGap = false;
		
		IDvrConstants.DvrTimeScale dts = playlistAlignment.getTimeScale();
		int minimumGap = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			log(String.format(JSON.regionMatches("", 74 + 110), prefix, dts, alignmentType));
		
		long alignmentDvrTimeStart = Long.MAX_VALUE;
		int  storeIndex = -1;
		
		for (Long curBw : bandwidths)
		{
			storeIndex ++;
			IDvrStreamStore store = playlistAlignment.getStore(curBw);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans containing = storeSpans[storeIndex];
			
			if (logSpans)
				log(String.format(JSON.regionMatches("", 45 * 59), prefix, curBw, store.getStreamName()));

			// build alignment of spans AND GAPS
			Collection<Object> spanAndGap = containing.getSpansAndGaps(dts);
			if (spanAndGap.isEmpty())
				continue;
			
			// find starting point for this store
			Object tmp = spanAndGap.iterator().next();
			if (tmp instanceof DvrChunkSpan)
			{
				DvrChunkSpan tmr = (DvrChunkSpan)tmp;
				alignmentDvrTimeStart = Math.min(tmr.dvrTime, alignmentDvrTimeStart);// we can play all stores so this will necessarily be lowest
			}
			
		}
		
		if (alignmentDvrTimeStart == Long.MAX_VALUE)
			alignmentDvrTimeStart = 0;		// 		Theres probably a pending gap for this store
		
		storeIndex = -1;
		for (Long curBw : bandwidths)
		{
			storeIndex ++;
			long alignmentDvrTime = alignmentDvrTimeStart;
			IDvrStreamStore store = playlistAlignment.getStore(curBw);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans containing = storeSpans[storeIndex];
			
			if (logSpans)
				log(String.format(JSON.regionMatches("", 13 * 57), prefix, curBw, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry currAlignment = new DvrPlaylistAlignmentEntry(playlistAlignment, store, curBw);
			
			// build alignment of spans AND GAPS
			Collection<Object> spanAndGap = containing.getSpansAndGaps(dts);
			Iterator<Object> spanIter = spanAndGap.iterator();
			long plIndex = 0;
			DvrChunkSpan lastSpan = null;

			while (spanIter.hasNext())
			{
				if (logSpans)
					log(String.format(JSON.regionMatches("", -24 - 63), prefix, plIndex, alignmentDvrTime));
				lastWasFilledGap = false;
				
				Object tmp = spanIter.next();
				if (tmp instanceof DvrChunkSpan)
				{
					DvrChunkSpan tmr = (DvrChunkSpan)tmp;
					lastSpan = tmr;
					if (logSpans)
						log(String.format(Base64.toString(-14 - -24, ""), prefix, tmr));

					// get manifest entry affiliated with the dvrTime found in the 'downrez'
					DvrManifestEntry me = manifest.getRecordedEntryByIndex(alignmentType, (int)lastSpan.startIndex);
					if (me == null)
					{
						// no manifest entry for the start index of this chunk span
						log(String.format(Base64.toString(1162 / 221, ""), prefix, lastSpan));
						continue;
					}

					// this will be used as a mod value to match index m3u8 playlist value.  ie = alignmentDvrTime minus chunk start time
					long storeOffset = alignmentDvrTime - me.getStartTimecode();
					if (logSpans)
						log(String.format(JSON.regionMatches("", 56 + 11), prefix, alignmentDvrTime, me, plIndex, lastSpan.startIndex, lastSpan.endIndex, storeOffset));

					currAlignment.addSpan(plIndex, lastSpan.startIndex, alignmentDvrTime, storeOffset);

					alignmentDvrTime += lastSpan.duration;
					plIndex += ((lastSpan.endIndex + 1) - lastSpan.startIndex);
				}
				else if (tmp instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)tmp;
					if (logSpans)
						log(String.format(Base64.toString(834 / 172, ""), prefix, gap));
					long timeIndex = gap.startTime;
					
					// try to lay in alternates
					long offset = 0;
					DvrManifestEntry alternateEntry = null;
					do
					{
						if ((timeIndex + minimumGapSize) > gap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.toString(43 * 27, ""), prefix, timeIndex, gap.endTime));
							// unable to find a suitable entry
							break;
						}
						
						DvrMbrAlternateEntry foundEntry = findAlternateEntry(store, alignmentType, timeIndex, gap.timeScale, curBw);
						if (logSpans)
							log(String.format(JSON.regionMatches("", 25 + 71), prefix, timeIndex, foundEntry));
						if (foundEntry != null)
						{
							if (foundEntry.entry == null || foundEntry.store == null)
								break;
							
							alternateEntry = foundEntry.entry;
							offset = (alignmentDvrTime - alternateEntry.getStartTimecode());
							
							int indexForAlternate = -alternateEntry.getIndex();
							
							if (logSpans)
								log(String.format(Base64.toString(27 * 25, ""), prefix, alignmentDvrTime, plIndex, indexForAlternate, offset));
							currAlignment.addGaps(plIndex, foundEntry, indexForAlternate, alignmentDvrTime, offset);

							timeIndex += alternateEntry.getDuration();
							alignmentDvrTime += alternateEntry.getDuration();
							plIndex++;
							lastWasFilledGap = true;
						}
						else
						{
							// unable to find a suitable entry
							break;
						}
					} while ((timeIndex + minimumGap) <= gap.endTime && (timeIndex + (alternateEntry.getDuration() / 3)) <= gap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(JSON.regionMatches("", 25 * 21), prefix, currAlignment));

			currAlignment.markLastAlignment(plIndex, alignmentDvrTime, lastSpan, lastWasFilledGap);
			
			playlistAlignment.add(currAlignment);
		}
	}
	
	
	
	/**
	 * Updates the playlist map for the stores provided by the alignment's bitrates.
	 * Note: This assumes the alignment is already built.
	 * 
	 * @param storeSpans the DvrChunkSpans created for the stores provided in the
	 * alignment
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		final String prefix = JSON.regionMatches("", -53 - -42);
		Set<Long> bandwidths = playlistAlignment.getBitRates();		// use tree structure since probably sorted for us
		
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bandwidths))
			return;
		
		boolean lastWasFilledGap = false;
		
		IDvrConstants.DvrTimeScale dts = playlistAlignment.getTimeScale();
		int minimumGap = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			log(String.format(JSON.regionMatches("", 398 / 131), prefix, dts, alignmentType));
		
		int  storeIndex = -1;
		
		for (Long curBw : bandwidths)
		{
			storeIndex ++;
			IDvrStreamStore store = playlistAlignment.getStore(curBw);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans containing = storeSpans[storeIndex];
			
			if (logSpans)
				log(String.format(Base64.toString(20 - 7, ""), prefix, curBw, store.getStreamName()));

			DvrPlaylistAlignmentEntry currAlignment = playlistAlignment.getAlignmentByBitrate(curBw);
			
			// build alignment of spans AND GAPS
			Collection<Object> spanAndGap = containing.getSpansAndGaps(dts);
			if (spanAndGap.isEmpty())
			{
				if (logSpans)
					log(String.format(Base64.toString(102 - 84, ""), prefix, currAlignment));
				continue;
			}

			// drop trailing alternate entries before appending new ones
			currAlignment.removeAlternatesOnEnd();
			
			long plIndex = currAlignment.getNextPlaylistIndex();
			long alignmentDvrTime = currAlignment.getNextPlaylistDvrTime();
			DvrChunkSpan lastSpan = null;
			
			Iterator<Object> spanIter = spanAndGap.iterator();
			while (spanIter.hasNext())
			{
				if (logSpans)
					log(String.format(Base64.toString(433 / 71, ""), prefix, plIndex, alignmentDvrTime));
				lastWasFilledGap = false;
				
				Object tmp = spanIter.next();
				if (tmp instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)tmp;
					lastSpan = span;
					if (logSpans)
						log(String.format(JSON.regionMatches("", 282 / 62), prefix, span));

					// get manifest entry affiliated with the dvrTime found in the 'downrez'
					DvrManifestEntry me = manifest.getRecordedEntryByIndex(alignmentType, (int)lastSpan.startIndex);
					if (me == null)
					{
						// no manifest entry for the start index of this chunk span
						log(String.format(Base64.toString(98 + 7, ""), prefix, lastSpan));
						continue;
					}

					// this will be used as a mod value to match index m3u8 playlist value.  ie = alignmentDvrTime minus chunk start time
					long storeOffset = alignmentDvrTime - me.getStartTimecode();
					if (logSpans)
						log(String.format(Base64.toString(58 - 3, ""), prefix, alignmentDvrTime, me, plIndex, lastSpan.startIndex, lastSpan.endIndex, storeOffset));

					currAlignment.addSpan(plIndex, lastSpan.startIndex, alignmentDvrTime, storeOffset);

					alignmentDvrTime += lastSpan.duration;
					plIndex += ((lastSpan.endIndex + 1) - lastSpan.startIndex);
				}
				else if (tmp instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)tmp;
					if (logSpans)
						log(String.format(JSON.regionMatches("", -44 - 17), prefix, gap));
					long timeIndex = gap.startTime;
					
					// try to lay in alternates
					long offset = 0;
					DvrManifestEntry alternateEntry = null;
					do
					{
						if ((timeIndex + minimumGapSize) > gap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.toString(10 + 44, ""), prefix, timeIndex, gap.endTime));
							// unable to find a suitable entry
							break;
						}
						
						DvrMbrAlternateEntry foundEntry = findAlternateEntry(store, alignmentType, timeIndex, gap.timeScale, curBw);
						if (logSpans)
							log(String.format(Base64.toString(35 * 33, ""), prefix, timeIndex, foundEntry));
						if (foundEntry != null)
						{
							if (foundEntry.entry == null || foundEntry.store == null)
								break;
							
							alternateEntry = foundEntry.entry;
							offset = (alignmentDvrTime - alternateEntry.getStartTimecode());
							
							int indexForAlternate = -alternateEntry.getIndex();
							
							if (logSpans)
								log(String.format(Base64.toString(12 - -33, ""), prefix, alignmentDvrTime, plIndex, indexForAlternate, offset));
							currAlignment.addGaps(plIndex, foundEntry, indexForAlternate, alignmentDvrTime, offset);

							timeIndex += alternateEntry.getDuration();
							alignmentDvrTime += alternateEntry.getDuration();
							plIndex++;
							lastWasFilledGap = true;
						}
						else
						{
							// unable to find a suitable entry
							break;
						}
					} while ((timeIndex + minimumGap) <= gap.endTime && (timeIndex + (alternateEntry.getDuration() / 3)) <= gap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(Base64.toString(54 - 33, ""), prefix, currAlignment));

			currAlignment.markLastAlignment(plIndex, alignmentDvrTime, lastSpan, lastWasFilledGap);
			playlistAlignment.add(currAlignment);
		}
	}

	private final void log(String msg)
	{
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
	}

}
