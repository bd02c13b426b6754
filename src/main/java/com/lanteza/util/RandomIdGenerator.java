/*
 * Hands out unique positive random integer IDs below maxId. A released ID is held back for
 * recycleTimeout milliseconds so it is not reissued at once. recycledIds and recycleQueue hold the
 * same released IDs: the map for lookup, the list in release order for expiry. init must run
 * before getNextId because it creates the Random. doIdle frees expired holds. The collections are
 * touched only inside synchronized(this).
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	public static final long TIMEOUT = 600000L; // 10 minutes
	
	/**
	 * 0 or below turns the hold off, so a released ID can be drawn again at once.
	 */
	private long recycleTimeout = TIMEOUT;
	/**
	 * Exclusive bound for Random.nextInt, which requires it to be positive.
	 */
	private int maxId = Integer.MAX_VALUE;
	
	private Set<Integer> inUseIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	
	private Random random = null;
	
	class IdHolder
	{
		long releaseTime = -1L;
		Integer id = null;
	}

	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());

		recycleTimeout = props.getPropertyLong(Base64.toString(2331, ""), recycleTimeout);

		if(recycleTimeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.toString(6, ""));
	}
	
	/**
	 * Returns tryId if it was free and is now marked in use, else -1. Claiming also clears any
	 * hold on the ID, so a released ID can be taken back before its timeout.
	 */
	public int tryToGetId(int tryId)
	{
		Integer id = new Integer(tryId);	
		
		boolean alreadyAssignedId = true;
		
		synchronized(this)
		{
			if(!inUseIds.contains(id))
			{
				inUseIds.add(id);
				alreadyAssignedId = false;

				if(recycleTimeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(id);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
		}
		
		if(alreadyAssignedId)
			tryId = -1;

		return tryId;
	}
	
	public int getNextId()
	{
		int nextId = -1;
		
		while(true)
		{
			// 0 is rejected, so results run from 1 to maxId - 1, and drawing repeats until a free
			// ID turns up.
			nextId = random.nextInt(maxId);
			if(nextId <= 0)
				continue;

			Integer id = new Integer(nextId);
			
			if(recycleTimeout > 0)
			{
				synchronized(this)
				{
					if(inUseIds.contains(id))
						continue;
					if(recycledIds.containsKey(id))
						continue;
	
					inUseIds.add(id);
				}
			}
			else
			{
				synchronized(this)
				{
					if(inUseIds.contains(id))
						continue;

					inUseIds.add(id);
				}
			}
			
			break;
		}
		
		return nextId;
	}
	
	public void releaseId(int id)
	{
		Integer idInt = new Integer(id);
		
		// The ID joins the hold before it leaves inUseIds, so getNextId never sees it as free in
		// between.
		if(recycleTimeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = idInt;
			idHolder.releaseTime = System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(idInt, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized(this)
		{
			inUseIds.remove(idInt);
		}
		
	}

	public int getRecycleSize()
	{
		int recycleSize = 0;
		synchronized(this)
		{
			recycleSize = recycledIds.size();
		}
		return recycleSize;
	}

	public int getRecycleDelaySize()
	{
		int recycleSize = 0;
		synchronized(this)
		{
			recycleSize = recycleQueue.size();
		}
		return recycleSize;
	}

	public void doIdle()
	{
		if(recycleTimeout <= 0)
			return;
		
		List<IdHolder> recycleList = new ArrayList<IdHolder>();

		synchronized(this)
		{
			recycleList.addAll(recycleQueue);
		};
		
		long curTime = System.currentTimeMillis();
		Iterator<IdHolder> iterator = recycleList.iterator();
		while(iterator.hasNext())
		{
			IdHolder idHolder = iterator.next();
			// An entry expires only when strictly older than the timeout. With a timeout of
			// 600000, an ID released at 1000 is freed at 601001, not at 601000. The loop stops at
			// the first unexpired entry, since later entries were released later.
			if(idHolder.releaseTime + recycleTimeout < curTime)
			{
				synchronized(this)
				{
					recycledIds.remove(idHolder.id);
					recycleQueue.remove(idHolder);
				}
			}
			else
			{
				break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return recycleTimeout;
	}
	
	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.recycleTimeout = timeout;
	}
	
}
