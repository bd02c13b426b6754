/*
 * Background thread that calls the module's ping, then sleeps interval milliseconds, and repeats
 * until doStop clears running. The flag is read under lock after each cycle, so a stop waits for
 * the current ping and sleep to finish.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();		
	
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{			
			try
			{
				// If ping throws, the sleep is skipped, so the next ping follows at once.
				if (module != null)
					module.ping();				
				sleep(interval);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(VerimatrixPinger.class);
				logger.error(Base64.toString(39 * 23, "") + e.toString());
			}

			synchronized(lock)
			{
				if (running == false)
					break;
			}
		}
	}
}
