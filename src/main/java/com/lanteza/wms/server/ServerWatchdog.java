/*
 * Background thread that calls doWatchdog on the server and then sleeps for the configured
 * interval, over and over, until halt clears the running flag. halt and the loop share the flag
 * through this object's monitor. The flag is checked only after each sleep, so after halt at most
 * one more watchdog call and sleep happen. debug is fixed at false, so its logging branches are
 * skipped.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	// interval in milliseconds between watchdog runs
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;	
   	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.toString(47*21,""));
		this.server = server;
		// Thread.sleep rejects a negative interval with IllegalArgumentException, which the loop
		// does not catch, so the thread would end. An interval of zero makes it loop without
		// pausing.
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
       	if(debug)
       		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(61*31,""));
		running = false;
	}
	
	public void run()
	{
       	if(debug)
       		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(-58-42,""));

       	while(true)
       	{
			try
			{
				// run the server watchdog
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(486/85,"")+server);

				if(server!=null)
					((Server)server).doWatchdog();

				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("",741/203)+interval);

				Thread.sleep(this.interval);
				
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(25*3,"")+running);
				
				synchronized(this)
				{
					if(!running)
						break;
				}
			}
			catch( InterruptedException e )
			{
		       	if(debug)
		       		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.toString(-26-11,"")+e.toString());
			}
       	}
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(-30-10,""));
	}
}
