/*
 * Writes DVR manifests as text through an IDvrFileSystem. It writes one main manifest summarizing
 * the store's flags, chunk-group duration and purge times, and it appends per-record lines to a
 * manifest inside each record's chunk-group container. It also removes containers whose only
 * remaining artifact is their own manifest. init must run first, because every other method uses
 * the file system, application instance and store it sets.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamStore store = null;
	/**
	 * This default writer class is kept when the store properties have no value for the key read
	 * in init.
	 */
	private String textWriterClassName = JSON.regionMatches("", 55 * 61);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore) 
	{
		this.appInstance = appInstance;
		this.fileSystem = dvrFileSystem;
		this.store = dvrStreamStore;
		
		// The current default is passed as the fallback, so a missing property leaves the field
		// unchanged.
		textWriterClassName = this.store.getProperties().getPropertyStr(JSON.regionMatches("", 575 / 86), textWriterClassName);
	}
	
	public void purgeIndividualManifests(SortedSet<String> dvrManifestsToPurge)
	{
		for (String containerName : dvrManifestsToPurge)
		{
        	// A null listing is treated as unsafe and the container is skipped.
        	String[] containerObjs = fileSystem.listContainerArtifacts(containerName);
        	String containerManifestName = DvrManifestUtils.createContainerManifestName(containerName); 
        	// Purging happens only for an empty listing or one holding exactly the container
        	// manifest. For example, ["m"] where m is the manifest name is purged, and ["m", "x"]
        	// is skipped.
        	if (containerObjs == null || 
        	   (containerObjs.length != 0 &&
        	    !(containerObjs.length == 1 && containerObjs[0].equals(containerManifestName))))
        	    continue;	// not safe to purge -- directory isn't empty and doesn't only contain the manifest itself
        	
			// The manifest is deleted before the container so the container holds nothing when it
			// is removed.
			fileSystem.delete(containerName, containerManifestName);
			
			fileSystem.delete(containerName);
		}
	}
	
	public void persistMainManifest(boolean overwrite)
	{
		final String dvrMainManifestFile = Base64.toString(25 + 115,"");
		// With overwrite false, an existing file is left untouched and nothing is written.
		boolean fExists = fileSystem.exists(dvrMainManifestFile);
		if (fExists && !overwrite) return;		// manifest file exists and overwrite not indicated
		
		if (fExists)
		{
			// delete the manifest file
			if (!fileSystem.delete(dvrMainManifestFile))
			{
				// A failed delete is only logged, and writing continues in non-append mode.
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -41 - 14)+dvrMainManifestFile);
			}
		}
		
		try 
		{
			IDvrTextWriter rtfw = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, dvrMainManifestFile);
			rtfw.setAppend(false);
			rtfw.open();
			
			if (store == null)
				return;
			
			StringBuffer json = new StringBuffer();
			
			json.append(JSON.regionMatches("", 35 + 96));
			// The flags are written first, then the chunk-group duration when a chunker exists,
			// then the last-purge and current times when a purge controller exists. Absent parts
			// are simply left out.
			appendField(json, Base64.toString(859 / 211,""),  store.canRecord        ());
			appendField(json, JSON.regionMatches("", 298 / 52),   store.canPlay        ());
			appendField(json, JSON.regionMatches("", 2 - 19),  store.hasEncryption        ()); 

			IDvrChunker dvrChunker = store.getChunker();
			if (dvrChunker != null)
			{
				appendField(json, JSON.regionMatches("", 99 + 125),dvrChunker.getChunkGroupDuration());
			}
			
			IDvrPurgeController purgeController = store.getPurgeController(); 
			if (purgeController != null)
			{
    			appendField(json, Base64.toString(9 * 59,""),  purgeController.getLastPurgeTime()); 
    			appendField(json, Base64.toString(59 * 39,""),   purgeController.getCurrentTime()); 	
			}
			
			json.append(Base64.toString(588 / 85,""));
			
			rtfw.write(json.toString());	
			
			rtfw.close();
			
		}
		catch (Exception ex)
		{
			// Any failure while creating, opening or writing the writer is logged with the file
			// name and is not rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(-23 - 60,"")+ dvrMainManifestFile,ex);
		}
		
	}
	
	
	private final void appendField(StringBuffer sb, String fieldName, Object value)
	{
		String token = null;
		try 
		{
			// The format receives the field name twice around the value. A null value throws on
			// toString(), and the empty catch then drops that field without a log line.
			token = String.format(JSON.regionMatches("", 392 / 116), fieldName, value.toString(), fieldName);
		}
		catch (Exception e) 
		{ }
		
		if (token != null)
			sb.append(token);
	}
	
	
	public void persistManifestRecord(List<DvrManifestEntry> dvrManifestRecords)
	{
		// A null or empty list is a no-op.
		if (dvrManifestRecords == null || dvrManifestRecords.isEmpty())
			return;
		
		for (DvrManifestEntry dvrManifestRecord : dvrManifestRecords)
			persistManifestRecord(dvrManifestRecord);
	}
	
	protected void persistManifestRecord(DvrManifestEntry dvrManifestRecord)
	{
		// The record's start timecode picks its chunk group through the store's chunker, so
		// records with timecodes in the same group share one container manifest.
		long ts = dvrManifestRecord.getStartTimecode();
		IDvrChunker dvrChunker = store.getChunker();
		String chunkGroupName = dvrChunker.determineChunkGroupIdentifier(ts);
		if (!fileSystem.exists(chunkGroupName))
		{
			// When the container cannot be created, only this record is skipped. In the list
			// overload, later records are still attempted.
			if (!fileSystem.createContainer(chunkGroupName))
			{
				String contextStr = String.format(JSON.regionMatches("", 24 + 42),Base64.toString(49 * 11,""),chunkGroupName);
				WMSLoggerFactory.getLogger(logClass).error(contextStr);
				return;
			}
		}
		
		String containerYMLManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupName);
		String containerYMLManifestFilePath = (chunkGroupName + IDvrFileSystem.separator + containerYMLManifestName);
		
		IDvrTextWriter rtfw;
		try 
		{
			rtfw = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, containerYMLManifestFilePath);
			// Append mode lets each call add one line to the container manifest instead of
			// replacing it.
			rtfw.setAppend(true);
			rtfw.open();
			
			String manifestRepresentationAsText = Base64.toString(19 - 54,"") + dvrManifestRecord.getManifestRepresentation();
			rtfw.write(manifestRepresentationAsText + "\n");
			rtfw.close();
			
		}
		catch (Exception e) 
		{
			// Write failures are logged with the full manifest path and the record is not retried.
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 35 * 25) + containerYMLManifestFilePath, e);
		}
	}

}
