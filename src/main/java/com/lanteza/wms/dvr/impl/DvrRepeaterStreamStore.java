/*
 * Stream store that can play but never record. The constructor fixes the base class flags for
 * playback only, and the storage, purge and artifact-removal hooks do nothing. The manifest is a
 * DvrRepeaterManifest built over this store. Chunk retrieval from the store returns null, and each
 * of the four recording controls logs a warning and returns false. setIsLive is the only member
 * here that changes a flag after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
		
        // The flags are assigned after super(...) returns, so these values are the ones in effect
        // once construction ends.
        canRecord = false;
        canPlay = true;
        isRecording = false;
        isLive = false;
        isRecordingPaused = false;
	}
	
    @Override
    public void init()
    {
        super.init();
    }

    @Override
    protected void initializeStorageSystem()
    {
    }

    @Override
    protected void initPurgeController()
    {
    }

    @Override
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry mce)
    {
    	// No chunk data is held by this store, so every manifest chunk entry yields null here.
    	return null;
    }

    @Override
    public void createManifest()
    {
    	// Each call replaces the current manifest with a new one over this store, and initializes
    	// it before returning.
    	this.manifest = new DvrRepeaterManifest(this);
    	this.manifest.initialize();
    }

    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> idxEntryCollection)
    {
    	
    }

	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

    // A repeater store only plays; every recording action is rejected with a warning
    public boolean startRecording()
    {
    	// The format gets two arguments: a fixed text and this store's context string from
    	// getContextStr().
    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(720/198,""), JSON.regionMatches("",43*23), getContextStr()));
        return false;
    }

    public boolean pauseRecording()
    {
    	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("",549/79), JSON.regionMatches("",12+8),getContextStr()));
        return false;
    }

    public boolean resumeRecording()
    {
    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(720/199,""), Base64.toString(70-15,""),getContextStr()));
        return false;
    }

    @Override
    public boolean stopRecording()
    {
    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(190/63,""), JSON.regionMatches("",3-(-35)),getContextStr()));
        return false;
    }

}
