/*
 * Lifecycle callbacks for stream stores: creation, init, destruction, archived storage being
 * loaded into a manager, and deletion of a store's file system with its success flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success);
}
