package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory
{
	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextCEA608Converter converter = null;
		try
		{
			converter = (ITimedTextCEA608Converter)Class.forName(className).newInstance();
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextCEA608ConverterFactory.class).error(className + ": " + e.toString());
			converter = null;
		}
		return converter;
	}
}
