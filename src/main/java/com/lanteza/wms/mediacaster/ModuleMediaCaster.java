/*
 * Exposes media caster control to clients as request handlers: lock and player counts, id listing,
 * reset, shutdown, acquire and release. Each takes its id from params position 3. Acquires made
 * through this module are counted per id in holders, guarded by synchronizing on that map. When
 * the application stops, onAppStop releases every count still held, so locks taken by clients do
 * not outlive the application.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * One holder per media caster id acquired through this module; an entry exists only while its
	 * lockCount is above zero.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	/**
	 * lockCount is how many acquires this module has made on item and not yet released.
	 */
	class MediaCasterHolder
	{
		int lockCount=0;
		String mediaCasterId=null;
		String streamType=null;
		MediaCasterStreamItem item=null;

		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem item)
		{
			super();
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.item = item;
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
	    getLogger().info(JSON.regionMatches("", 116 - 55) + appInstance.getApplication().getName() + "" + appInstance.getName());	    
	}

	public void onAppStop(IApplicationInstance appInstance)
    {
		getLogger().info(JSON.regionMatches("", 25 * 31) + appInstance.getApplication().getName() + "" + appInstance.getName());

		synchronized (holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				// Releases once for each count still held, because the item counts every acquire
				// separately.
				while(holder.lockCount>0)
				{
					getLogger().info(Base64.toString(5 * 51, "") + holder.mediaCasterId);
					holder.item.release();
					holder.lockCount--;
				}				
			}
			holders.clear();
		}
    }

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
    {
		int result=0;
		
		String mediaCasterId=params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			result = mediaCaster.getLockCount();
		else
		    getLogger().info(JSON.regionMatches("", 33 * 7) + mediaCasterId);
		sendResult(client, params, result);
    }
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
    {
		int result=0;
		
		String mediaCasterId=params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			result = mediaCaster.getPlayerCount();
		else
		    getLogger().info(Base64.toString(72 + 34, "") + mediaCasterId);
		sendResult(client, params, result);
    }
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result=new AMFDataArray();
		
		IApplicationInstance appInstance = client.getAppInstance();
		List<String> list = appInstance.getMediaCasterStreams().getMediaCasterNames();
		for(String name : list)
			result.add(new AMFDataItem(name));
					
		sendResult(client, params, result);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName=params.getString(3);
		
		IApplicationInstance appInstance = client.getAppInstance();
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
		if (item != null)
			item.reset();
		else
		    getLogger().info(Base64.toString(86 + 69, "") + streamName);
	}
	
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName=params.getString(3);
		
		IApplicationInstance appInstance = client.getAppInstance();
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
		if (item != null)
			item.shutdown(false);
		else
		    getLogger().info(JSON.regionMatches("", 22 - -28) + streamName);
	}

	/**
	 * The first acquire for an id goes through the stream map, which may create the item and
	 * acquires it once. Later acquires call acquire on the held item directly. Either way the
	 * holder count rises by one. The optional stream type is read from params position 4 and falls
	 * back to the application's stream type. If no item can be resolved, no holder is stored.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId=params.getString(3);
		
		String streamTypeName = null;
		if (params.size()>4)
			streamTypeName=params.getString(4);
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamTypeName == null)
					streamTypeName = appInstance.getStreamType();
				
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamTypeName);
				if (item != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamTypeName, item);
					holder.lockCount++;
					holders.put(mediaCasterId, holder);
				}
				else
					getLogger().error(JSON.regionMatches("", 49 * 27) + mediaCasterId + JSON.regionMatches("", 21 * 11) + streamTypeName + JSON.regionMatches("", 46 - 32));
			}
			else
			{
				holder.item.acquire();
				holder.lockCount++;
			}
			
			// log the lock when a holder exists
			if (holder != null)
				getLogger().info(JSON.regionMatches("", 53 * 37) + mediaCasterId + JSON.regionMatches("", 17 * 31) + streamTypeName + JSON.regionMatches("", 16 - -19));				
		}
	}

	/**
	 * Each release drops one item lock and one holder count, and the holder is removed at zero. A
	 * release for an id with no holder only logs an error and does not touch the item.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId=params.getString(3);
		
		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder != null)
			{
				holder.item.release();
				holder.lockCount--;
				if (holder.lockCount == 0)
					holders.remove(mediaCasterId);
				getLogger().info(Base64.toString(47 - 36, "") + mediaCasterId + Base64.toString(652 / 185, ""));
			}
			else
				getLogger().error(Base64.toString(39 - 7, "") + mediaCasterId + Base64.toString(97 - 79, ""));
		}
	}
}
