/*
 * Builds the default DvrPlaylistRequest for a DVR playlist, from either one stream store or a list
 * of them. Each public entry point first fixes a time scale: DVR time for a single store, and for
 * a list packet time unless some store's packet times are not increasing, in which case it uses
 * UTC. It then branches on liveness. Live requests get only a start time, while recorded requests
 * get both a start and an end. The start comes from the first manifest entry and the end from the
 * last recorded entry, both read in the chosen scale, with -1 meaning no value, in which case that
 * bound is left unset. Info logging is switched by a boolean DVR property of the application
 * instance.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
    private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

    //May return null!
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, final IDvrStreamStore store, final Map<String, String> dvrParams)
    {
        // A single store always uses the DVR timecode scale, and dvrParams is not read. A null
        // store or a store without a manifest makes the result null.
        DvrPlaylistRequest dvrRequest = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);
        
        if (isDvrLogEnabled(appContext))
    	{
			// This runs only when the DVR logging property is on; the message carries the store's
			// context string and the request's own string form.
			WMSLoggerFactory.getLogger(DvrBasePlaylistRequestDelegate.logClass).info(String.format(JSON.regionMatches("",100+34),
					            Base64.toString(51*51,""), store.getContextStr(), dvrRequest));
    	}
        return dvrRequest;
    }
    
	/**
	 * getDvrProperties never returns null, so the property read needs no null check; a missing
	 * property counts as false.
	 */
	private final boolean isDvrLogEnabled(IHTTPStreamerApplicationContext appContext)
    {
		WMSProperties props = getDvrProperties(appContext);
		return props.getPropertyBoolean(JSON.regionMatches("",634/112), false);
    }

    //Default implementation assumes an LBR configuration.  However
    //will determine initial tracks like audio and video if necessary
    //May return null!
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> dvrParams)
    {
        // The scale has to be known before the request is built, because every start and end time
        // is read from the manifests in that scale.
        DvrTimeScale timeScale = chooseTimeScale(stores);
        DvrPlaylistRequest dvrRequest = getDefaultPlaylistRequest(timeScale, stores);
        if (isDvrLogEnabled(appContext))
    	{
        	String registering = Base64.toString(12+40,"");
			WMSLoggerFactory.getLogger(DvrBasePlaylistRequestDelegate.logClass).info(String.format(Base64.toString(31+40,""),
					                                                              registering, describeStores(stores), dvrRequest));
    	}

        return dvrRequest;
    }

	/**
	 * Used only for the log line: each store's context string is followed by a separator string,
	 * in list order.
	 */
	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		String details = "";
		for (IDvrStreamStore store : stores)
		{
			details += store.getContextStr() + Base64.toString(18- -63,"");
		}
		
		details += "";
		return details;
	}        

    //May return null!
    protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
    {
        if (store == null)
            return null;
        // A null store has already returned above, so this picks live or recorded purely from the
        // store's own flag.
        if (isStoreLive(store))
        {
            return getDefaultLivePlaylistRequest(timeScale, store);
        }
        else
        {
            return getDefaultRecordedPlaylistRequest(timeScale, store);
        }
    }
    //May return null!
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
    {
        // Only a start time is set on the live path; no end is read from the manifest.
        if (store == null)
            return null;
        int type = chooseManifestType(store);
        IDvrManifest manifest = store.getManifest();
        if (manifest == null)
            return null;
        // -1 means the manifest has no first entry for this type, and then no start is set on the
        // request.
        long earliestStart = getFirstEntryTime(timeScale, type, manifest);
        DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(timeScale);
        if (earliestStart != -1)
        {
            dvrRequest.setPlaylistStart(earliestStart);
        }
        return dvrRequest;
    }
    //May return null!
    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
    {
        if (store == null)
            return null;
        int type = chooseManifestType(store);
        IDvrManifest manifest = store.getManifest();
        if (manifest == null)
            return null;
        DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(timeScale);
        long earliestStart = getFirstEntryTime(timeScale, type, manifest);
        // The end comes from the last recorded entry, while the start comes from the first entry.
        long latestStop = getLastEntryTime(timeScale, type, manifest);
        if (earliestStart != -1)
        {
            dvrRequest.setPlaylistStart(earliestStart);
        }
        if (latestStop != -1)
        {
            dvrRequest.setPlaylistEnd(latestStop);
        }
        return dvrRequest;
    }
    /**
     * Returns 8 for a store that has audio but no video, and 9 for anything else, including a null
     * store.
     */
    protected int chooseManifestType(IDvrStreamStore store)
    {
        int type = 9;
        if (store != null && !store.hasVideo() && store.hasAudio())
        {
            // audio-only store
            type = 8;
        }
        return type;
    }
    protected boolean isStoreLive(IDvrStreamStore store)
    {
        // A null store thus takes the live path, and getDefaultLivePlaylistRequest then returns
        // null for it.
        if (store == null)
            return true; // need to set this to true if null
        boolean live = store.isLive();
        return live;
    }
    //May return null!
    protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
    {
        // A null or empty list returns null before liveness is checked.
        if (CollectionUtils.isEmpty(stores))
            return null;
        // The list is live only when every store is live; one recorded store sends the whole list
        // down the recorded path.
        boolean live = areStoresLive(stores);
        if (live)
        {
            return getDefaultLivePlaylistRequest(timeScale, stores);
        }
        else
        {
            return getDefaultRecordedPlaylistRequest(timeScale, stores);
        }
    }
    //May return null!
    protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
    {
        if (CollectionUtils.isEmpty(stores))
            return null;
        int type = chooseManifestType(stores);
        long earliestStart = getEarliestStart(timeScale, stores, type);
        // Unlike the single-store path, the time scale is set after construction rather than
        // passed in.
        DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
        dvrRequest.setTimeScale(timeScale);
        if (earliestStart != -1)
        {
            dvrRequest.setPlaylistStart(earliestStart);
        }
        return dvrRequest;
    }
    //May return null!
    protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
    {
        if (CollectionUtils.isEmpty(stores))
            return null;
        // One store with no live entries makes the whole recorded result null, even if the other
        // stores have entries.
        if (!allStoresHaveEntries(stores))
            return null;
        int type = chooseManifestType(stores);
        long earliestStart = getEarliestStart(timeScale, stores, type);
        long latestStop = getLatestEnd(timeScale, stores, type);
        DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
        if (earliestStart != -1)
            dvrRequest.setPlaylistStart(earliestStart);
        if (latestStop != -1)
            dvrRequest.setPlaylistEnd(latestStop);
        dvrRequest.setTimeScale(timeScale);
        return dvrRequest;
    }
    protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores)
    {
        // Null stores are skipped. One store whose packet times do not increase switches the whole
        // list to UTC, and no later store switches it back.
        DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME; // By default use packet time
        for (IDvrStreamStore store : stores)
        {
            if (store == null)
                continue;
            if (!DvrMbrUtils.arePacketTimesIncreasing(store))
            {
                // Use UTC time if not increasing
                timeScale = DvrTimeScale.UTC_TIME;
            }
        }
        return timeScale;
    }
    private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores)
    {
        // The flag starts false, so an empty list reports false. The loop stops at the first store
        // without entries, so true means every store has at least one.
        boolean hasEntries = false;
        if (CollectionUtils.isEmpty(stores))
            return hasEntries;
        for (IDvrStreamStore store : stores)
        {
            hasEntries = hasLiveEntries(store);
            if (!hasEntries)
                break;
        }
        return hasEntries;
    }
    private final boolean hasLiveEntries(IDvrStreamStore store)
    {
        if (store == null)
            return false;
        IDvrManifest manifest = store.getManifest();
        if (manifest == null)
            return false;
        int manifestType = chooseManifestType(store);
        // Entries are counted for the manifest type chosen for this store alone, not for the list.
        return manifest.getNumberLiveEntries(manifestType, 0) > 0;
    }
    protected boolean areStoresLive(List<IDvrStreamStore> stores)
    {
        // An empty list counts as not live, though a single null store counts as live in
        // isStoreLive.
        if (CollectionUtils.isEmpty(stores))
            return false;
        boolean allLive = true;
        for (IDvrStreamStore store : stores)
        {
            boolean live = isStoreLive(store);
            if (!live)
            {
                allLive = false;
                break;
            }
        }
        return allLive;
    }
    protected int chooseManifestType(List<IDvrStreamStore> stores)
    {
        int type = 9;
        if (CollectionUtils.isEmpty(stores))
            return type;
        for (IDvrStreamStore store : stores)
        {
            // Each store overwrites type, so the result follows the last store in the list. For
            // example, a video store followed by an audio-only store gives 8, and the reverse
            // order gives 9.
            type = chooseManifestType(store);
            if (!store.hasVideo() && store.hasAudio())
            {
                type = 8;
            }
        }
        return type;
    }
    protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
    {
        // At each missing link (context, instance, DVR properties) this returns an empty
        // WMSProperties, so callers never get null.
        WMSProperties props = new WMSProperties();
        if (appContext == null)
            return props;
        IApplicationInstance appInstance = appContext.getAppInstance();
        if (appInstance == null)
            return props;
        WMSProperties dvrProperties = appInstance.getDvrProperties();
        if (dvrProperties == null)
            return props;
        return dvrProperties;
    }
    private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
    {
        long foundTime = -1;
        if (manifest != null)
        {
            DvrManifestEntry firstLiveEntry = manifest.getFirstEntry(manifestType);
            if (firstLiveEntry != null)
            {
                // DVR time uses the entry's start timecode, UTC time its UTC start, and packet
                // time its packet start.
                switch (timeScale)
                {
                case DVR_TIME:
                    foundTime = firstLiveEntry.getStartTimecode();
                    break;
                case UTC_TIME:
                    foundTime = firstLiveEntry.getUtcStartTime();
                    break;
                case PACKET_TIME:
                    foundTime = firstLiveEntry.getPacketStartTime();
                    break;
                }
            }
        }
        return foundTime;
    }
    private final long getLastEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
    {
        long foundTime = -1;
        if (manifest != null)
        {
            DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(manifestType);
            if (lastRecordedEntry != null)
            {
                // DVR time uses the stored stop timecode, and the other two scales add the
                // duration to the start. For example, a packet start of 5000 with a duration of
                // 2000 gives 7000.
                switch (timeScale)
                {
                case DVR_TIME:
                    foundTime = lastRecordedEntry.getStopTimecode();
                    break;
                case UTC_TIME:
                    foundTime = lastRecordedEntry.getUtcStartTime() + lastRecordedEntry.getDuration();
                    break;
                case PACKET_TIME:
                    foundTime = lastRecordedEntry.getPacketStartTime() + lastRecordedEntry.getDuration();
                    break;
                }
            }
        }
        return foundTime;
    }
    /**
     * Stores with no manifest or no first entry are skipped, and the result stays -1 when no store
     * has one. Every store is read with the same manifestType.
     */
    private final long getEarliestStart(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType)
    {
        long earliestStart = -1;
        for (IDvrStreamStore store : stores)
        {
            IDvrManifest manifest = store.getManifest();
            if (manifest == null)
                continue;
            long startTime = getFirstEntryTime(timeScale, manifestType, manifest);
            if (startTime == -1)
                continue;
            // The first real value seeds the minimum, because Math.min against the -1 sentinel
            // would otherwise always return -1.
            if (earliestStart == -1)
            {
                earliestStart = startTime;
            }
            else
            {
                earliestStart = Math.min(earliestStart, startTime);
            }
        }
        return earliestStart;
    }
    private final long getLatestEnd(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType)
    {
        long latestEnd = -1;
        for (IDvrStreamStore store : stores)
        {
            IDvrManifest manifest = store.getManifest();
            if (manifest == null)
                continue;
            long endTime = getLastEntryTime(timeScale, manifestType, manifest);
            if (endTime == -1)
                continue;
            // The first real value seeds the maximum, so a stored time below -1 is not replaced by
            // the sentinel.
            if (latestEnd == -1)
            {
                latestEnd = endTime;
            }
            else
            {
                latestEnd = Math.max(latestEnd, endTime);
            }
        }
        return latestEnd;
    }
}
