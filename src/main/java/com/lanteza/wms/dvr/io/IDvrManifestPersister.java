/*
 * Declares how DVR manifests are saved. init binds an application instance, a file system and a
 * stream store; the main manifest can be written with or without overwriting, lists of records are
 * persisted, and a sorted set of individual manifests is purged.
 */
package com.lanteza.wms.dvr.io;

import java.util.List;
import java.util.SortedSet;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore);
	public void persistMainManifest(boolean overwrite);
	public void persistManifestRecord(List<DvrManifestEntry> dvrManifestRecords);
	public void purgeIndividualManifests(SortedSet<String> dvrManifestsToPurge);
}
