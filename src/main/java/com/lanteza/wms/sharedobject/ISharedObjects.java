/*
 * Contract for the collection of shared objects, keyed by name and guarded by the read-write lock
 * from getLock. It also covers listener registration, per-client cleanup and updates, and loading
 * from a storage directory.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public void put(String sharedObjectName, ISharedObject o);
	/**
	 * removeInternal hands back the removed object, while remove returns nothing.
	 */
	public ISharedObject removeInternal(String sharedObjectName);
	public void remove(String sharedObjectName);
	public boolean exists(String sharedObjectName);
	/**
	 * exists is overloaded to test either by name or by the object itself.
	 */
	public boolean exists(ISharedObject sharedObject);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
