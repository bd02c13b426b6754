/*
 * Runs the module's doWork repeatedly on its own thread, sleeping interval milliseconds (500 by
 * default) between calls, until stopWorker clears the running flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			this.running = false;
		}
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	/**
	 * Not synchronized; a new value applies from the next sleep.
	 */
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		do
		{
			// The flag is checked before and after each doWork, so a stop during work skips the
			// sleep. A stop during the sleep takes effect once it ends. Exceptions from doWork or
			// the sleep are logged and the loop goes on.
			synchronized(this)
			{
				if (this.running == false)
					break;
			}
			
			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.toString(101 + 21, "") + e.toString());
			}
			
			synchronized(this)
			{
				if (this.running == false)
					break;
			}
			
			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.regionMatches("", -9 - 41) + e.toString());
			}
			
		}
		while(this.running == true );
	}

}
