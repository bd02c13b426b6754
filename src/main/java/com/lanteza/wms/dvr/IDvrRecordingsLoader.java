/*
 * Loads recordings already on disk for a stream manager from a storage directory and file system
 * class, and decides per base name and per version whether a stored stream should be loaded.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer streamVersion, SortedSet<Integer> versions);
	public IApplicationInstance getAppInstance();
	public void setDvrStorageDirectory(String dir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
