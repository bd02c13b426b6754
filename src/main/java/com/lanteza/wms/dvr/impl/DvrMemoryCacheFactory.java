/*
 * Creates a chunk memory cache by reflection from a class name, through its no-argument
 * constructor, and initializes it with the stream store. It returns null when the class does not
 * implement IDvrChunkMemoryCache, and also when lookup or instantiation fails, for example with a
 * null or unknown class name. Every failure is logged and none is thrown to the caller.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{

    private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
    
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String memoryCacheClass)
	{
        IDvrChunkMemoryCache memoryCache = null;
        try
        {
		    Object cls = Class.forName(memoryCacheClass).newInstance();
		    if (!(cls instanceof IDvrChunkMemoryCache))
		    {
		    	WMSLoggerFactory.getLogger(logClass).error(Base64.toString(47 - 57,"")+memoryCacheClass+Base64.toString(92 - 44,""));
		    	// Clearing cls makes the cast below yield null, so init is skipped and null is
		    	// returned.
		    	cls = null;
		    }
            
		    memoryCache = (IDvrChunkMemoryCache)cls;
		    if (memoryCache != null)
		    	memoryCache.init(streamStore);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -26 + 98)+e.toString());
            // Besides the logged message, the stack trace is printed to standard error.
            e.printStackTrace();
        }
        return memoryCache;
	}

}
