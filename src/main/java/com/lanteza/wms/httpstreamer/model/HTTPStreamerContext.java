/*
 * Per-vhost holder of the HTTP streamer session collection and a GUID, acting as the idle client
 * that drives session timeouts. After init registers it with the vhost idle workers, onIdle
 * throttles calls and hands at most one pending timeout check at a time to the handler thread
 * pool; shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int minIdleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	public @NoMBean void doWatchdog()
	{
		HTTPStreamerSessions sessions = this.sessions;
		if(sessions != null)
			sessions.doWatchdog();
	}
	
	public HTTPStreamerContext(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}

	/**
	 * One reusable task; pending is read and written under idleLock and is cleared after each run,
	 * even when checkTimeout throws, so the next idle tick can schedule it again.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean pending = false;
		long idleTime = -1;
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.toString(325 / 79, "")+e.toString());
			}
			synchronized(idleLock)
			{
				pending = false;
			}
		}
	};

	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized(guid)
		{
			return guid;
		}
	}
	
	/**
	 * Derives a 16-byte key from the current GUID, application name, instance name and stream
	 * name, so regenerateGuid changes every key produced afterward.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] retBuf = null;
		
		byte[] secHash = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName);
		if(secHash != null)
		{
			retBuf = new byte[16];
			System.arraycopy(secHash, 0, retBuf, 0, retBuf.length);
		}
		
		return retBuf;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long time)
	{
		// Example with minIdleInterval 500 and lastIdleTime 1000: a tick at 1300 is ignored, and
		// one at 1500 schedules the worker unless it is still pending. lastIdleTime moves only
		// when a task is actually scheduled.
		if(lastIdleTime == -1 || (time - lastIdleTime) >= minIdleInterval)
		{
			boolean scheduleTask = false;
			synchronized(idleLock)
			{
				if(!idleWorker.pending)
				{
					idleWorker.pending = true;
					idleWorker.idleTime = time;
					scheduleTask = true;
				}
			}
			
			if(scheduleTask)
			{
				lastIdleTime = time;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
