package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * <p>Default DvrStreamVersionHandler for use with DvrStreamManager.  Based on the archive strategy it determines which
 * DvrStreamStore is used for playing/recording, when an archived DvrStreamStore is loaded, and whether archived stores
 * should be deleted.</p>
 * 
 * <p>You may derive from this class to implement your own version handler.</p>
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public String getArchiveStrategy(IDvrStreamManager streamManager,String streamName)
	{
		String archiveStrategy;
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch(Exception e)
		{
			archiveStrategy = JSON.regionMatches("", 1118 / 244);
		}
		
		return archiveStrategy;
	}
	
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		
		IDvrStreamStore foundStore = null;
		// Get the last store if available
		if(JSON.regionMatches("", 569 / 96).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				Collections.reverse(streamStores);
				// Find the last store on the list that canRecord (latest store)
				for (IDvrStreamStore streamStore : streamStores)
				{
					if (streamStore.canRecord())
					{
						foundStore = streamStore;
						break;
					}
				}
			}
		}
		return foundStore;
	}

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName)
	{
		IDvrStreamStore foundStore = null;
		IDvrStreamStore recordingStreamStore = streamManager.getRecordingStreamStore();
		if (recordingStreamStore != null && recordingStreamStore.canPlay())
		{
			foundStore = recordingStreamStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				Collections.reverse(streamStores);
				// Find the last store on the list that canPlay (latest store)
				for (IDvrStreamStore streamStore : streamStores)
				{
					if (streamStore.canPlay())
					{
						foundStore = streamStore;
						break;
					}
				}
			}
		}
		return foundStore;
	}
	
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer>versionSet, DvrManifestHolder dvrManifestHolder)
	{
		boolean result = false;
		// Determine if we should load the data or not
		if(shouldLoadArchivedStream(streamManager,streamBaseName,streamName,versionSet,dvrManifestHolder))
		{
			streamManager.loadArchivedStore(streamName, dvrManifestHolder);
			result = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.toString(61 * 15, ""),Base64.toString(29 * 41, ""),streamManager.getApplicationInstance().getContextStr(),streamName));
		}
		
		return result;
	}

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer>dvrVersionList, DvrManifestHolder dvrManifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		if(archiveStrategy.equals(Base64.toString(37 * 5, "")))
		{
			int versionFromLocalStore = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if(dvrVersionList.last().intValue() == versionFromLocalStore)
			{
				return true;
			}
		}
		else
		{
			boolean primaryLoadFlag = dvrManifestHolder.getPropertyBoolean(Base64.toString(852 / 243, ""), false);
			boolean secondaryLoadFlag = dvrManifestHolder.getPropertyBoolean(Base64.toString(-9 - -34, ""), false);
			
			if ( primaryLoadFlag || secondaryLoadFlag)
				return true;
		}
		
		return false;
	}
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore)
	{
		boolean result = false;
		
		// Get the archive strategy of the base stream
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());

		if(archiveStrategy.equals(JSON.regionMatches("", 49 + 109)))
			result = true;
		
		return result;
	}
}
