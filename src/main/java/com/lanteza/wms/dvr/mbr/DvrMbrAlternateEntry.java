/*
 * Plain pair of a DvrManifestEntry and an IDvrStreamStore, both public fields.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}
}
