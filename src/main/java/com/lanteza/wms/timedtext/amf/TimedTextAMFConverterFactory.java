/*
 * Creates a timed-text converter by class name through reflection and initializes it with the
 * reader context. On any failure, including a missing class, a failed cast or an exception from
 * init, it logs the class name with the error and returns null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextAMFConverterFactory
{
	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextAMFConverter converter = null;
		try
		{
			converter = (ITimedTextAMFConverter)Class.forName(className).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextAMFConverterFactory.class).error(className + ": " + e.toString());
			converter = null;
		}
		return converter;
	}
}
