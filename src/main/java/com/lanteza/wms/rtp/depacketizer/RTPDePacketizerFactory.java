/*
 * Builds a depacketizer for one configured item. It merges the item's properties and then the
 * application instance's RTP properties, so the latter win on duplicate keys. It optionally loads
 * a wrapper class named in those properties, creates the item's base class by name and, when a
 * wrapper loaded, places the depacketizer inside it. The result, wrapped or plain, gets the merged
 * properties before init is called. Failures are logged and give a null result; a
 * LicensingException while creating the base class is not logged.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		// With no application instance, only the item's properties apply.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties props = new WMSProperties();

			if(rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			
			if(appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			String wrapperClass = props.getPropertyStr(JSON.regionMatches("", 11 * 29));
			if(wrapperClass != null)
			{
				try 
				{
					Class<?> c = Class.forName(wrapperClass);
					// A wrapper that cannot be loaded or cast is logged and dropped, and the
					// depacketizer is then returned unwrapped.
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)c.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.toString(21 * 7, "") + wrapperClass + JSON.regionMatches("", 53 * 27)+e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}
			}
		
			// A null item skips the property merge above and then throws here, ending in the outer
			// catch with a null result.
			String base = rtpDePacketizerItem.getBaseClass();
	        try 
	        {
	        	Class<?> c = Class.forName(base);
	        	if(c == null)
	        	{
	        		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 528 / 134) + wrapperClass + "");
	        	}
	        	else
	        	{        		
	        		rtpDePacketizer = (IRTPDePacketizer)(c.newInstance());
	        	}
			}
			catch (Exception e)
			{
		        if(!(e instanceof LicensingException))
		        {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.toString(348 / 50, "") + base+Base64.toString(60 - -49, "")+e.toString());
					e.printStackTrace();
		        }
			}
			
			if(rtpDePacketizer != null)
			{
				// try wrapping the instance if the wrapper object successfully loaded
				if(rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				// setProperties must come before init, since init reads settings from the merged
				// properties.
				rtpDePacketizer.setProperties(props);
				rtpDePacketizer.init(rtpContext,rtpDePacketizerItem);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.regionMatches("", 61 - 62) + e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}
}
