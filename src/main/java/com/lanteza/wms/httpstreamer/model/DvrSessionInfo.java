/*
 * Holds per-session DVR state: the DVR manager id and application instance used to reach a stream
 * store, a map from base stream names to versioned stream names, a playlist request with its
 * alignment id, and a first chunk index. getStreamVersionName reads the map and, when asked, fills
 * a missing entry from the default streaming store of the stream manager found through
 * DvrStreamManagerUtils. All constructors funnel into the five-argument one.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{

	private String dvrManagerId = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Keyed by base stream name with version names as values, so hasStreamVersion searches the
	 * values rather than the keys.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected String playlistAlignmentId = null;
	protected DvrPlaylistRequest playlistRequest = null;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;

		// Entries are copied into this object's own HashMap, so later changes to the caller's map
		// do not show here; a null map leaves it empty.
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public boolean hasStreamVersion(String streamVersionName)
	{
		return baseToVersionMapping.containsValue(streamVersionName);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseStreamName, String streamVersionName)
	{
		baseToVersionMapping.put(baseStreamName, streamVersionName);
	}

	/**
	 * Returns the cached version name; with createVersion true and no entry, it asks the default
	 * streaming store for its stream name and caches it. Example: for an unmapped base "live"
	 * whose store reports "live_2", the first call stores and returns "live_2" and later calls
	 * read it from the map. If no manager or store is found, null is returned and nothing is
	 * cached.
	 */
	public String getStreamVersionName(String baseStreamName, boolean createVersion)
	{
		String streamVersionName = baseToVersionMapping.get(baseStreamName);

		if (createVersion == true && streamVersionName == null)
		{
			IDvrStreamStore dvrStreamStore = getStreamStore(baseStreamName);
			if (dvrStreamStore != null)
			{
				streamVersionName = dvrStreamStore.getStreamName();
				putStreamVersionMapping(baseStreamName, streamVersionName);
			}
		}

		return streamVersionName;
	}

	private final IDvrStreamStore getStreamStore(String baseStreamName)
	{
		// The false flag is passed unchanged to the lookup; a null manager makes this method
		// return null.
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);	
		
		if (dvrStreamManager == null)
			return null;

		return dvrStreamManager.getDefaultStreamingStore();
	}
	
	private long firstChunkIndex = 0;
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 85 + 19), dvrManagerId, playlistRequest, playlistAlignmentId,baseToVersionMapping,firstChunkIndex);
	}
}
