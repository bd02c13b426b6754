package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

/**
 * Factory that takes in a {@link com.lanteza.wms.timedtext.model.VODTimedTextProviderItem VODTimedTextProviderItem} (provider configuration) object
 * and creates a provider to match. 
 */
public class VODTimedTextProviderFactory 
{	
	private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;

	/**
	 * Creates a provider from the base class configured in the item
	 * @param mediaReader the media reader invoking this provider
	 * @param ctx the environment for the provider
	 * @param item the configuration item used to configure the provider
	 * @return a IVODTimedTextProvider implementation or null
	 */
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider baseObj = null;

		try
		{
			String name = item.getName();
			String baseClassName = item.getBaseClass();
			
			Class<?> baseClass = Class.forName(baseClassName);
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 35 - -61) + baseClassName);
				return null;
			}
			
			baseObj = (IVODTimedTextProvider) baseClass.newInstance();
			if (baseObj == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 57 * 51) + baseClassName);
				return null;
			}
			
			baseObj.init(name, item, mediaReader, ctx);
			return baseObj;
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(65 + 29, "") + e.toString());
        }

		return null;
	}
}
