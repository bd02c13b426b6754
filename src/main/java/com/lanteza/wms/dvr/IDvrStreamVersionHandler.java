/*
 * Picks which existing store of a base stream name to record into or play from, and decides what
 * happens to archived versions found on disk, including whether one should be deleted.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer> versionSet, DvrManifestHolder dvrManifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore);
}
