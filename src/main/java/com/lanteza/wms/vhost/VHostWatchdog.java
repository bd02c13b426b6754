/*
 * Runs a loop on its own thread that calls doWatchdog on the vhost given to the constructor and
 * then sleeps sleepInterval milliseconds, until halt is called. halt and the loop share the
 * running flag under the object's monitor. The loop tests that flag only after a sleep, so a pass
 * that is in progress always finishes.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchdogVHost = null;
	/**
	 * Pause between passes in milliseconds; the constructor value always replaces this default.
	 */
	private int sleepInterval = 1000;
	private boolean running = true;
	
	private boolean debugLogging = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int sleepInterval)
	{
		super(vhost);
		
		this.watchdogVHost = vhost;
		this.sleepInterval=sleepInterval;
	}

	
	public synchronized void halt() 
	{
		if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 30 + 2));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run() 
	{
		if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 33 * 37));
		
		while (true) {
			try {
				if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 63 * 51)+watchdogVHost);
				// The counter goes up before the pass, so getRunCount also counts a pass whose
				// doWatchdog threw.
				runCount++;
				try {
					if (watchdogVHost != null) watchdogVHost.doWatchdog();
				}
				catch (Exception e)
				{
					if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.regionMatches("", 65 - 4)+e.toString());
				}
				if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(52 + 39, "")+sleepInterval);
				// If this sleep is interrupted, control goes to the outer catch, which skips the
				// running check and starts another pass.
				Thread.sleep(sleepInterval);

				if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(628 / 191, "")+running);
				
				synchronized(this) {
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.regionMatches("", 65 - 4)+e.toString());
			}		
		}

		if(debugLogging) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(49 * 15, ""));
	}
	
	

}
