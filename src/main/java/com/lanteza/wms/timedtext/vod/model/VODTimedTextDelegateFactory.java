package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;


	/**
	 * attempt to create and initialize the specified delegate class.
	 * @param mr the media reader passed to the delegate
	 * @param ctx the context passed to the delegate
	 * @param className the name of the delegate class
	 * @return the delegate, or null if it could not be created
	 */
	public static IVODTimedTextDelegate createInstance(IMediaReader mr, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate rc = null;
		try
		{
			Class<?> cls = Class.forName(className);

			if (cls == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 108 - 2)+className);
			else
			{
				rc = (IVODTimedTextDelegate)cls.newInstance();

				if (rc == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(441 / 110, "")+className);
				else
					rc.init(mr, ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 21 * 7)+e.toString());
		}
		return rc;
	}
}
