/*
 * Acquires and later releases media caster stream entries for a list of repeater stream names on
 * behalf of one connection. lockRepeaterStreams resolves the media caster type, then acquires one
 * entry per stream from the application's media caster stream map while holding that map's write
 * lock, keeping each non-null result; unlockRepeaterStreams releases the kept entries under the
 * same lock. Both methods synchronize on this object's repeaterStreams list, and locking runs at
 * most once per object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * In this class the list only serves as the monitor for both methods; the method parameter of
	 * the same name shadows it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;
	
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String connectId, String mediaCasterMapName, String transcoderType)
	{
		// Wraps a single name so both overloads share the list-based path.
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(streamName);
		lockRepeaterStreams(repeaterStreams, appInstance, connectId, mediaCasterMapName, transcoderType);
	}
	
	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String connectId, String mediaCasterMapName, String transcoderType)
	{
		synchronized(this.repeaterStreams)
		{
			if(!repeaterStreamsLocked)
			{	
				// Set before any lookup, so a call that finds no media caster definition still
				// marks this object locked and later calls do nothing.
				repeaterStreamsLocked = true;
				IVHost vhost = appInstance.getVHost();
				MediaCasterItem mediaCasterDef = null;
				StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(transcoderType);
				String mediaCasterTypeDefault=JSON.regionMatches("", 50 - 40);
				// The type defaults to a fixed value, is overridden by the stream type
				// definition's property, then by the application's stream properties.
				String mediaCasterType = streamTypeDef.getProperties().getPropertyStr(Base64.toString(123 + 97, ""), mediaCasterTypeDefault);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.regionMatches("", 59 * 43), mediaCasterType);
				
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				
				if(mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.toString(694 / 111, "") + mediaCasterType);
				}
				else
				{
					WMSReadWriteLock rwlock = mediaCasterStreamMap.getLock();
					rwlock.writeLock().lock();
					try
					{
						for(String repeaterStream : repeaterStreams)
						{
							// Each stream name is first mapped through
							// MediaStreamMediaCasterUtils; a null result is skipped so unlock
							// never sees it. An exception stops the loop, but items acquired so
							// far stay in the list.
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStream),
									connectId,
									mediaCasterMapName,
									mediaCasterDef);
							if(mediaCasterStreamItem != null)
								this.repeaterStreamItems.add(mediaCasterStreamItem);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 467 / 90)+e.toString());
					}
					finally
					{
						rwlock.writeLock().unlock();
					}
					
					// Logged after the write lock is released, once per requested stream, whether
					// or not its acquire succeeded.
					for(String repeaterStream : repeaterStreams)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.toString(967 / 251, "")+connectId + ""+mediaCasterMapName+""+mediaCasterType+Base64.toString(353 / 86, "")+repeaterStream);
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance) 
	{
		synchronized(this.repeaterStreams)
		{
			// Nothing happens unless a lock was taken, at least one item was acquired and an
			// application instance is given.
			if(repeaterStreamsLocked && repeaterStreamItems.size() >0 && appInstance != null)
			{
				List<String> releasedIds = new ArrayList<String>();
				WMSReadWriteLock rwlock = appInstance.getMediaCasterStreams().getLock();
				rwlock.writeLock().lock();
				try
				{
					for(MediaCasterStreamItem mediaCasterStreamItem : this.repeaterStreamItems)
					{
						if(mediaCasterStreamItem == null)
							continue;
						mediaCasterStreamItem.release();
						releasedIds.add(mediaCasterStreamItem.getMediaCasterId());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.toString(72 + 29, "")+e.toString());
				}
				finally
				{
					rwlock.writeLock().unlock();
				}
				
				// Logging uses the ids collected inside the lock, after it is released, so only
				// items whose release returned normally are listed.
				for(String streamName : releasedIds)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.regionMatches("", 33 - 49)+streamName);
			}
		}
	}
}
