/*
 * Plain record that ties a requested store and requested value to the store and index actually
 * chosen, plus a delta, all as public fields filled by the constructor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	public long requested;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requested, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requested = requested;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
}
