/*
 * Keeps, per application instance, the shared media caster items keyed by id string, together with
 * a map from a player's source-stream key to the id of the item it is registered with. Callers get
 * items through the acquire variants, which resolve a stream name and definition into an id and
 * then find or create the item with getOrCreateItem. They give items back through release, remove
 * or shutdown. Every map access runs under the application instance's clients read/write lock.
 * Per-item work such as watchdog checks and item shutdown runs outside that lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap 
{
	/**
	 * The application instance supplies both the lock and the media caster validator that
	 * doWatchdog uses.
	 */
	private IApplicationInstance				appInstance						= null;
	/**
	 * Items keyed by the string from MediaCasterItem.getIdString. At most one item is held per id;
	 * an invalid item is replaced by getOrCreateItem.
	 */
	private Map<String, MediaCasterStreamItem>	mediaCasterItems					= new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key from streamKey to the item id that the player is currently registered with; keys
	 * of zero or below are never stored.
	 */
	private Map<Long, String>					streamSrcToIdMap					= new HashMap<Long, String>();
	/**
	 * This is the application instance's clients lock, not a private one, so holding it here also
	 * blocks other code that locks client state on that instance.
	 */
	private WMSReadWriteLock					lock								= null;
	private MediaCasterStreamManager			streamManager						= new MediaCasterStreamManager(this);			
	/**
	 * Pre-incremented before each new item, so unique ids start at 1 and are not reused within
	 * this map.
	 */
	private long								lastItemId							= 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance	= appInstance;
		lock				= appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Reads the size under the read lock; it returns 0 if that read throws.
	 */
	public int getMediaCasterCount()
	{
		int count=0;
		
		lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(3 * 17, "") + e.toString());			
		}
		finally
		{
			lock.readLock().unlock();			
		}
		
		return count;
	}
	
	/**
	 * Snapshots the items under the read lock and runs each item's doWatchdog without the lock, so
	 * slow checks do not block the map. Items whose check returns true are then removed under the
	 * write lock. The validator start and stop callbacks enclose the whole pass.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> list=null;
		
		lock.readLock().lock();
		try
		{
			list = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 19 * 23) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (list != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				validator.onValidateMediaCastersStart(appInstance);
			for(MediaCasterStreamItem msi : list)
			{
				if (msi.doWatchdog())
					removeList.add(msi);
			}
			if (validator != null)
				validator.onValidateMediaCastersStop(appInstance);
		}
			
		
		if (removeList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem msi : removeList)
				{
					String mediaCasterId = msi.getMediaCasterId();
					MediaCasterStreamItem sit = mediaCasterItems.get(mediaCasterId);
					// Between the snapshot and this point, the id may have been given a new item
					// by getOrCreateItem. Comparing unique ids stops the fresh replacement from
					// being removed.
					if (sit != null && sit.getUniqueId() == msi.getUniqueId())
						mediaCasterItems.remove(mediaCasterId);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(17 * 61, "") + e.toString());
			}
			finally 
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock first, so no new acquire can reach these items.
	 * Shutdown of each item then runs outside the lock, with failures caught one by one so every
	 * item still gets its shutdown call.
	 */
	public void shutdown(boolean closePlayers)
	{
		List<MediaCasterStreamItem> list=null;

		lock.writeLock().lock();
		try
		{
			list = new ArrayList<MediaCasterStreamItem>();
			list.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			streamSrcToIdMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(55 * 27, "") + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}		
		
		if (list != null)
		{
			for(MediaCasterStreamItem item : list)
			{
				try
				{
					item.shutdown(closePlayers);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(54 - 21, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds the id from the player's parent stream name, packetizer and repeater; the definition
	 * argument is not used.
	 */
	private final String playIdString(IMediaStreamPlay player, MediaCasterItem mci)
	{
		IMediaStream stream = player.getParent();
		String streamName = stream.getName();
		String streamPacketizer = stream.getLiveStreamPacketizer();
		String streamRepeater = stream.getLiveStreamRepeater();
		
		return MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeater);
	}
	
	private final String idString(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mci)
	{
		return MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeater);
	}

	public List<String> getMediaCasterNames()
	{
		List<String> list=new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasterItems.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 76 + 51) + e.toString());
		}
		finally 
		{
			lock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Lookup, validity check and insert happen under one write lock, so two callers asking for the
	 * same id get the same item. An item marked invalid by release(item, true) is replaced by a
	 * new one with the next unique id.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamExt, MediaCasterItem mcdef, String streamPacketizer, String streamRepeater)
	{
		MediaCasterStreamItem item = null;

		lock.writeLock().lock();
		try
		{
			item = mediaCasterItems.get(mediaCasterId);
			
			if (item != null && !item.isValid())
				item = null;
			
			if (item == null)
			{
				lastItemId++;
				item = new MediaCasterStreamItem(lastItemId);
				item.init(mediaCasterId, streamExt, mcdef, this, streamPacketizer, streamRepeater);
				mediaCasterItems.put(mediaCasterId, item);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(241 / 47, "") + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
		
		return item;
	}

	public MediaCasterStreamItem getMediaCaster(String mediaCasterId)
	{
		return getMediaCaster(mediaCasterId, null, null);
	}

	/**
	 * The key is built with getIdString, so packetizer and repeater must match what was used at
	 * creation. The one-argument form passes both as null.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterId, String streamPacketizer, String streamRepeater)
	{
		String idString = MediaCasterItem.getIdString(mediaCasterId, streamPacketizer, streamRepeater);

		MediaCasterStreamItem item = null;		
		lock.readLock().lock();
		try
		{
			item = mediaCasterItems.get(idString);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(400 / 83, "") + idString + Base64.toString(117 + 7, "") + e.toString());
		}
		finally 
		{
			lock.readLock().unlock();
		}

		return item;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater)
	{
		return acquire(streamName, streamPacketizer, streamRepeater, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamNameExt)
	{
		return acquire(streamNameExt, (String) null, (String) null, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamNameExt, MediaCasterItem mcdef)
	{
		return acquire(streamNameExt, null, null, mcdef);
	}

	/**
	 * The extension is split off the name by ModuleUtils.decodeStreamExtension, which returns name
	 * then extension. The item is found or created under the write lock, but acquire is called on
	 * it after the lock is released.
	 */
	public MediaCasterStreamItem acquire(String streamNameExt, String streamPacketizer, String streamRepeater, MediaCasterItem mcdef)
	{
		MediaCasterStreamItem item = null;
		
		String streamName = streamNameExt;
		String streamExt = Base64.toString(39 * 17, "");
		String[] sret = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = sret[0];
		streamExt = sret[1];

		boolean hasSlash = streamName.indexOf(JSON.regionMatches("", -39 + 95)) >= 0;
		int pos = streamName.indexOf(""); 
		if (!hasSlash)
		{
			if (pos >= 0)
			{
				streamName = streamName.substring(0, pos);
			}
		}
		
		String idString = idString(streamName, streamPacketizer, streamRepeater, mcdef);

		MediaCasterStreamItem sitem = getOrCreateItem(idString, streamExt, mcdef, streamPacketizer, streamRepeater);
		
		if (sitem != null)
			sitem.acquire();
		
		item = sitem;
		return item;
	}
	
	/**
	 * Follows the same lookup path as acquire, but calls acquireAndRelease on the item instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamNameExt, String streamPacketizer, String streamRepeater, MediaCasterItem mcdef)
	{
		MediaCasterStreamItem item = null;
		
		String streamName = streamNameExt;
		String streamExt = JSON.regionMatches("", 23 * 19);
		String[] sret = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = sret[0];
		streamExt = sret[1];
		
		boolean hasSlash = streamName.indexOf(JSON.regionMatches("", 1 - 6)) >= 0;
		int pos = streamName.indexOf(""); 
		if (!hasSlash)
		{
			if (pos >= 0)
			{
				streamName = streamName.substring(0, pos);
			}
		}

		String idString = idString(streamName, streamPacketizer, streamRepeater, mcdef);
		MediaCasterStreamItem sitem = getOrCreateItem(idString, streamExt, mcdef, streamPacketizer, streamRepeater);
		if (sitem != null)
			sitem.acquireAndRelease();
		
		item = sitem;
		return item;
	}

	public MediaCasterStreamItem acquire(String streamNameExt, String streamTypeFilter)
	{
		return acquire(streamNameExt, null, null, streamTypeFilter);
	}

	/**
	 * Resolves the item through a chain: stream type name to stream definition, then a property of
	 * that definition to a media caster id, then that id to a media caster definition. A missing
	 * link at any step is logged and returns null without creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamNameExt, String streamPacketizer, String streamRepeater, String streamTypeFilter)
	{
		MediaCasterStreamItem item = null;
		
		String streamName = streamNameExt;
		String streamExt = JSON.regionMatches("", -50 - -30);
		String[] sret = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = sret[0];
		streamExt = sret[1];
		
		boolean hasSlash = streamName.indexOf(Base64.toString(-64 - -60, "")) >= 0;
		int pos = streamName.indexOf(""); 
		if (!hasSlash)
		{
			if (pos >= 0)
			{
				streamName = streamName.substring(0, pos);
			}
		}

		IVHost vhost = appInstance.getVHost();
		
		if (streamTypeFilter == null)
			streamTypeFilter = appInstance.getStreamType();
		
		StreamItem si = vhost.getStreamTypes().getStreamDef(streamTypeFilter);
		if(si==null)
		{			
	 		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 1114 / 210) + streamTypeFilter);
			return item;
		}
		
		String mediaCasterIdFilter = null;
		WMSProperties props = si.getProperties();
		if (props != null)
				mediaCasterIdFilter = props.getPropertyStr(JSON.regionMatches("", 25 * 45), mediaCasterIdFilter);
		
		if (mediaCasterIdFilter == null)
		{
	  		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(10 - 48, "") + streamTypeFilter);
	  		return item;
		}
		   
		// get the mediaCaster definition
		MediaCasterItem mdef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterIdFilter);
		if (mdef == null)
		{
	 		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 9 * 61) + mediaCasterIdFilter);
			return item;			
		}

		String idString = idString(streamName, streamPacketizer, streamRepeater, mdef);
		
		MediaCasterStreamItem sitem = getOrCreateItem(idString, streamExt, mdef, streamPacketizer, streamRepeater);
		
		if (sitem != null)
			sitem.acquire();
		
		item = sitem;
		
		return item;
	}

	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}

	/**
	 * Releasing and checking the lock count under the write lock keeps a concurrent acquire from
	 * taking the item between the two steps. Marking it invalid makes getOrCreateItem replace it
	 * even if a caller still holds a reference. Its shutdown runs after the lock is released.
	 */
	public void release(MediaCasterStreamItem item, boolean remove)
	{
		boolean removeItem = false;
		lock.writeLock().lock();
		try
		{
			item.release();
			if (remove && item.getLockCount() == 0)
			{
				item.setValid(false);
				mediaCasterItems.remove(item.getMediaCasterId());
				removeItem = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 577 / 117) + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
				
		if (removeItem)
			item.shutdown(false);
	}

	/**
	 * Removes whatever entry is stored under this item's id, without shutting the item down or
	 * changing its lock count.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(item.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -19 - -6) + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Keys of zero or below, including the -1 that streamKey returns when no parent stream is
	 * present, always give null.
	 */
	public String streamSrcToMediaCaster(long src)
	{
		if (src <= 0l)
			return null;
		
		String id=null;
		lock.readLock().lock();
		try
		{
			id = streamSrcToIdMap.get(new Long(src));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.toString(559 / 172, "") + e.toString());
		}
		finally 
		{
			lock.readLock().unlock();
		}
		
		return id;
	}
	
	public void addStreamSrcToMediaCaster(long src, String id)
	{
		if (src <= 0l)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToIdMap.put(new Long(src), id);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 9 * 5) + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
	}
	public void clearStreamSrcToMediaCaster(long src)
	{
		if (src <= 0l)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToIdMap.remove(new Long(src));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -29 - -6) + e.toString());
		}
		finally 
		{
			lock.writeLock().unlock();
		}
	}
	
	// key combines the source stream's src with its client id in the upper 32 bits
	private final long streamKey(IMediaStreamPlay player)
	{
		long key=-1l;
		
		if (player != null)
		{		
			IMediaStream srcStream = player.getParent();
			if (srcStream != null)
			{
				key = srcStream.getSrc();
				
				IClient client = srcStream.getClient();
				if (client != null)
					key += ((long)client.getClientId()) << 32;			
			}
		}
		
		return key;
	}
	
	/**
	 * Two nulls count as different here, so a player with no recorded id is always treated as
	 * needing registration.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		
		return id1.equals(id2);
	}
	
	/**
	 * If the player's recorded id differs from its current stream id, it is unregistered from the
	 * old item and registered with the new one, and the new id is recorded. If the id is
	 * unchanged, nothing happens. Both lookups go through getOrCreateItem, so an item can be
	 * created just to unregister a player from it.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mcdef)
	{
		long key = streamKey(player);
		String curIdString = streamSrcToMediaCaster(key);
		String newIdString = playIdString(player, mcdef);

		String streamExt = player.getParent().getExt();
		String streamPacketizer = player.getParent().getLiveStreamPacketizer();
		String streamRepeater = player.getParent().getLiveStreamRepeater();
				
		if (!isSameId(curIdString, newIdString))
		{
			MediaCasterStreamItem item=null;
			if (curIdString != null)
			{
				item = getOrCreateItem(curIdString, streamExt, mcdef, streamPacketizer, streamRepeater);
				if (item != null)
					item.unregisterPlayer(player);
			}
			
			item = getOrCreateItem(newIdString, streamExt, mcdef, streamPacketizer, streamRepeater);
			if (item != null)
				item.registerPlayer(player);
				
			addStreamSrcToMediaCaster(key, newIdString);			
		}
	}
	
	/**
	 * Uses getOrCreateItem, so an item for this id is created if none exists. The source-key
	 * mapping is cleared whether or not an item was found.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mcdef)
	{
		long key = streamKey(player);
		
		String idString = playIdString(player, mcdef);
		
		String streamExt = player.getParent().getExt();
		String streamPacketizer = player.getParent().getLiveStreamPacketizer();
		String streamRepeater = player.getParent().getLiveStreamRepeater();

		MediaCasterStreamItem item = getOrCreateItem(idString, streamExt, mcdef, streamPacketizer, streamRepeater);
		if (item != null)
			item.unregisterPlayer(player);			
		
		clearStreamSrcToMediaCaster(key);
	}

}
