/*
 * When run, deletes a DVR file system, logs the outcome, and then reports it to the stream manager
 * along with the store and file system passed to the constructor. If deleteFileSystem throws, the
 * exception is logged with its stack trace and counted as a failure, so the manager is still
 * notified.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Runnable that calls delete on a fully initialized archive file system then notifies the IDvrStreamManager
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager,IDvrStreamStore store,IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run()
	{
		boolean success = false;
		
		try
		{
			// If this throws, success stays false and the warning branch below runs.
			success = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(JSON.regionMatches("", 52 - 31),Base64.toString(51 * 31, ""),streamManager.getContextStr(),fileSystem.getBasePath(),e.getMessage()),
					e);
			e.printStackTrace();
		}
		
		if(success)
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.toString(111 + 47, ""),JSON.regionMatches("", 39 - -23),streamManager.getContextStr(),fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.toString(41 * 63, ""),JSON.regionMatches("", 95 - 87),streamManager.getContextStr(),fileSystem.getBasePath()));
		
		// Reached on both the success and the failure path, so the manager always learns the
		// result.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}
}
