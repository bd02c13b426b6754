/*
 * Hooks run before and after a chunk is added to a store and around a purge; only the post-purge
 * call receives the entries actually removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> purgedEntries);
}
