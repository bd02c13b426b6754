/*
 * Tracks one stream's media caster, which is created lazily the first time a player registers or
 * the stream is acquired, and which the owning application instance is told about. Players and
 * explicit acquisitions keep the stream in use. Once both drop to zero, the watchdog shuts the
 * caster down after it has been idle longer than the keep-alive time. All mutable state is guarded
 * by a single lock object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = JSON.regionMatches("%(3", 59 + 40);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	
	private IMediaCaster mediaCaster = null;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	
	private int lockCount = 0;
	/**
	 * Time of the last release, unregister or acquireAndRelease; zero means never, which keeps the
	 * watchdog from reaping.
	 */
	private long idleSince = 0;

	private Object lock = new Object();
	
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return this.valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return this.mediaCasterId;
	}
		
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster retVal = null;
		synchronized(lock)
		{
			retVal = this.mediaCaster;
		}
		return retVal;
	}
	
	/**
	 * Creation and the create notification both happen while holding the lock, so two racing
	 * callers cannot build two casters. With create false, it just returns the current caster or
	 * null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster retVal = null;
		synchronized(lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
				appInstance.notifyMediaCasterCreate(mediaCaster);
			}
			retVal = mediaCaster;
		}
		return retVal;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;
		synchronized(lock)
		{
			// The list holds each player once, but the caster and application instance are
			// notified again on a repeat registration.
			if (!players.contains(player))
				players.add(player);
		}
		
		mediaCaster.registerPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);

			// Stamped even when other players remain; the watchdog also checks that the player
			// list is empty.
			idleSince = System.currentTimeMillis();
		}
		
		mediaCaster.unregisterPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}
	
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;

		long now = System.currentTimeMillis();
		
		boolean closeMe = false;
		
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		synchronized(lock)
		{
			// shutdown if idle too long and no one is still holding this...
			if (lockCount == 0 && players.size() == 0)
			{
				// The keep-alive time is compared in milliseconds and non-positive values disable
				// reaping. For example, idleSince 1000, now 62000 and keep-alive 60000 give 61000
				// > 60000, so the stream is closed.
				if (keepAliveTime>0 && idleSince > 0 && now - idleSince > keepAliveTime)
				{
					closeMe = true;
					valid = false;
				}
			}
		}
		
		boolean didSomething = false;
		if (closeMe)
		{
			// Called outside the lock, because shutdown takes the lock itself and calls into the
			// caster.
			this.shutdown(false);
			didSomething = true;
		}
		else
		{
			didSomething = mediaCaster.doWatchdog();
		}
		
		
		
		return didSomething;
	}
	
	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}
	
	public void shutdown(boolean forailover)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		
		synchronized(lock)
		{
			// Marked invalid and emptied before the caster stops, so readers under the lock see it
			// as dead first. Exceptions from the caster or the destroy notification are swallowed
			// so both steps are attempted.
			valid = false;
			
			players.clear();
		}

		try
		{
			mediaCaster.shutdown(forailover);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
			appInstance.notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{
			
		}
		
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	/**
	 * Marks the stream as just used and creates the caster without holding a lock count, so the
	 * watchdog may reap it after the keep-alive time.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			idleSince = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			// Each acquire must be paired with a release; while the count is above zero the
			// watchdog never shuts the stream down.
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			idleSince = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}


	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
