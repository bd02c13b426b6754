/*
 * A store that records to its own file system and keeps a persisted manifest. Setup creates the
 * file system under the application context and stream name, makes the manifest writer, then
 * builds and initializes the manifest. The purge controller class is loaded by name and bound to
 * this store. Chunks are read back from their artifact paths, and purging deletes each artifact
 * file and has the writer clean the manifests of the containers involved.
 */
package com.lanteza.wms.dvr.impl;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
	}

	@Override
	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// The store's path is the application context string, the file system separator and the
		// stream name; a null file system leaves the store without storage or manifest writer.
		this.fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		if (this.fileSystem == null)
			return;
		if (!this.fileSystem.doesFileSystemExist())
			this.fileSystem.createFileSystem();
		// manifestPersisterClass picks the writer; it is created after the file system exists
		// because it writes into it.
		this.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, this.fileSystem, this);
	}

	@Override
	protected void initPurgeController()
	{
		try
		{
			// On any failure the previous purgeController value is kept and only the error is
			// logged.
			Object obj = Class.forName(purgeControlClass).newInstance();
			if (obj instanceof IDvrPurgeController)
			{
				this.purgeController = (IDvrPurgeController)obj;
				this.purgeController.init(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
	}

	@Override
	public void createManifest()
	{
		this.manifest = new DvrManifestBase(this, this.manifestWriter);
		this.manifest.initialize();
		// Set only after initialize returns, so a throwing initialize leaves the store marked
		// unloaded.
		this.isManifestLoaded = true;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		// Entries without an artifact, or a store without a file system, give null rather than a
		// read attempt.
		if (entry.getDvrArtifact() == null || this.fileSystem == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), entry.getDvrArtifact().getPath());
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> purgedEntries)
	{
		if (purgedEntries == null || this.fileSystem == null)
			return;

		// A sorted set so each container is named once, however many of its chunks were purged.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : purgedEntries)
		{
			if (!(entry instanceof DvrManifestChunkEntry) || ((DvrManifestChunkEntry)entry).getDvrArtifact() == null)
				continue;
			String path = ((DvrManifestChunkEntry)entry).getDvrArtifact().getPath();
			if (this.fileSystem.exists(path))
				this.fileSystem.delete(path);
			containers.add(((DvrManifestChunkEntry)entry).getDvrArtifact().container);
		}

		// Runs once after all files are deleted, with every affected container at once.
		if (this.manifestWriter != null)
			this.manifestWriter.purgeIndividualManifests(containers);
	}
}
