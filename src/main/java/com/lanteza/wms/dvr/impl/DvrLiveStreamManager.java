/*
 * Builds the DVR stream manager for a live packetizer item and chooses its store by whether
 * storage is available: a recordable store with storage, a repeater store without. During init,
 * archived recordings are loaded only when storage exists. hasStorage is read only after the base
 * init has run.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	@Override
	public void init(String streamName, String streamExtension, IApplicationInstance appInstance, LiveStreamPacketizerItem item) 
	{
		super.init(streamName, streamExtension, appInstance, item);
		
		if (hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings()
	{
		// loadRecordings is public and may be called outside init, so it checks storage again and
		// logs a warning with the context string instead of loading.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(11 * 57,""),
					Base64.toString(23 - 39,""),getContextStr()));
			return;
		}
		
		// The factory builds the loader from the configured class. When it returns null, nothing
		// is loaded and no error is raised here.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this,dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
		    recordingsLoader.loadArchivedRecordings();		
	}
	
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (hasStorage)
			return new DvrRecordableStreamStore(this,streamName);

		return new DvrRepeaterStreamStore(this,streamName);			
	}
	
    @Override
    public String toString() 
    {
        // Logs the stream name, both stores, the storage, repeater and recorder flags, the streams
        // and nextVersion.
        return String.format(Base64.toString(1047 / 239,""), 
        		Base64.toString(335 / 73,""),
        		streamName,streamingStore,recordingStore,
        		hasStorage,isRepeater,isRecorder,streams,nextVersion);
    }

}
