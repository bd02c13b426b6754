/*
 * Keeps a cache of Verimatrix keys indexed by position id, filled either synchronously by getKey
 * or in the background by queuing resources with preFetchKey. Queuing triggers runIfNeeded, which
 * hands this runnable to the thread pool at most once at a time; run then drains the queue and
 * fetches each key from the module's server. trim evicts entries idle longer than trimTimeout, and
 * deactivate stops new drains, ends a running drain and disables trim. All shared state is guarded
 * by lock, and init must be called before keys are queued or fetched.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment runIfNeeded submits this runnable until run finds nothing left to do.
	 * Both changes happen under lock, so only one drain is queued or running.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();		

	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();	
	/**
	 * trim compares with strictly greater, so an entry idle exactly this long is kept.
	 */
	protected int trimTimeout = 600000;	// 10 mins
	
	public VerimatrixPreFetchRunner()
	{
	}

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	// synchronous
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;
		// Checks the cache first. On a miss the key is requested only if the server is reported
		// available, and a good key is cached with the current time as its access time. Returns
		// null if no good key results; request exceptions are logged, not thrown.
		String positionId = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);

		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.toString(-3 - 44, "")+positionId);
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse vmr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName, positionCount);
					
					if (vmr.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, positionCount, streamName);
						resource.key = vmr.key;
						resource.location = vmr.location;
						resource.locationBase = vmr.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(positionId, resource);							
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.regionMatches("", 53 - -34)+e.toString());
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.toString(1233 / 211, "")+positionId);
		}

		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.toString(-16 - -21, "")+positionId);
		
		return resource;		
	}
	
	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceId, positionCount, streamName));
	}
	
	public void preFetchKey(VerimatrixResource resource)
	{
		// A cached entry only gets its access time refreshed, which keeps trim from evicting it.
		// Otherwise the resource is queued unless the queue already contains an equal one.
		String positionId = resource.getPositionId();
		
		long ts = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource oldResource = resourceList.get(positionId);
			if (oldResource != null)
				oldResource.lastAccessTime = ts;
			else if (fetchQueue.contains(resource) == false)
				fetchQueue.add(resource);
			
			runIfNeeded();
		}		
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}		
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isRunning;
		}
		
		return ret;
	}

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && isRunning == false && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}			
		}
	}
		
	public boolean isWorkWaiting()
	{
		boolean isWaiting = false;
		
		synchronized(lock)
		{
			isWaiting = fetchQueue.size() > 0;
		}
		
		return isWaiting;	
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}		
	}

	public void trim()
	{
		List<VerimatrixResource> resourcesToTrim = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (active == false)
				return;
			
			// Copies the entries so the scan runs without holding lock; each one is rechecked
			// under lock below.
			resourcesToTrim.addAll(resourceList.values());
		}
		
		long ts = System.currentTimeMillis();

		for(VerimatrixResource resource : resourcesToTrim)
		{
			String positionId = resource.getPositionId();
			boolean trimKey = false;
			
			synchronized(lock)
			{
				// With the default 600000 ms, an entry last accessed 600001 ms before ts is
				// removed.
				if ((ts - resource.lastAccessTime) > trimTimeout)
				{
					trimKey = true;
					resourceList.remove(positionId);
				}
				
				if (active == false)
					return;
			}			
			
			if (trimKey && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.toString(288 / 74, "")+positionId);
		}
	}
	
	public void run()
	{
		// Starts empty, so the first pass fetches nothing and only takes the head of the queue.
		VerimatrixResource resourceToAdd = null;
		
		while(true)
		{
			try
			{
				if (resourceToAdd != null)
				{
					if (module.isServerAvailable())
					{
						// A failed request or a bad key drops the resource; it is not requeued.
						VerimatrixKeyResponse vmr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceToAdd.resourceId, resourceToAdd.streamName, resourceToAdd.positionCount);
						if (vmr.isGoodKey())
						{
							String positionId = resourceToAdd.getPositionId();
							
							resourceToAdd.key = vmr.key;
							resourceToAdd.location = vmr.location;
							resourceToAdd.locationBase = vmr.locationBase;
							resourceToAdd.lastAccessTime = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(positionId, resourceToAdd);							
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.toString(26 + 2, "")+e.toString());
			}
				
			resourceToAdd = null;
			synchronized(lock)
			{
				// isRunning is cleared in the same locked block that sees the empty queue, so a
				// later preFetchKey finds it false and submits a new drain.
				if (active == false || fetchQueue.size() == 0)
				{
					isRunning = false;
					break;
				}
				else
				{
					resourceToAdd = fetchQueue.remove(0);
				}
			}
		}
	}
}
