/*
 * Converts an array of Java argument values into an array of AMF values in the same order, one
 * entry per argument. Each argument is matched by its runtime type. Numbers, dates, booleans,
 * strings and byte data are wrapped in an AMFDataItem, and existing AMF values are passed through
 * unchanged. Anything else becomes its toString() text.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, when args is null or has length 0, so callers must check
	 * for null before indexing.
	 */
	public static AMFData[] convertParams(Object[] args)
	{
		AMFData argsAMF[] = null;
		if (args != null && args.length > 0)
		{
			argsAMF = new AMFData[args.length];
	
			for (int s=0;s<args.length;s++)
			{
				Object arg = args[s];
				
				// A failed conversion does not stop the loop: that slot gets a fixed placeholder
				// item and the error is logged with the argument's class name, so the result still
				// has one entry per argument.
				try
				{
					// A null argument becomes an AMFDataItem built with no value. The specific
					// wrapper types are tested before the general Number check, so Long, Integer,
					// Short and Byte keep integer form, while other Number types fall through to a
					// double. A ByteBuffer contributes its whole backing array, whatever its
					// position and limit are.
					if (arg == null)
						argsAMF[s] = new AMFDataItem();
					else if (arg instanceof Double)
						argsAMF[s] = new AMFDataItem(((Double) arg).doubleValue());
					else if (arg instanceof Float)
						argsAMF[s] = new AMFDataItem(((Float) arg).doubleValue());
					else if (arg instanceof Long)
						argsAMF[s] = new AMFDataItem(((Long) arg).longValue());
					else if (arg instanceof Integer)
						argsAMF[s] = new AMFDataItem(((Integer) arg).intValue());
					else if (arg instanceof Short)
						argsAMF[s] = new AMFDataItem(((Short) arg).intValue());
					else if (arg instanceof Byte)
						argsAMF[s] = new AMFDataItem(((Byte) arg).intValue());
					else if (arg instanceof Number)
						argsAMF[s] = new AMFDataItem(((Number) arg).doubleValue());
					else if (arg instanceof Date)
						argsAMF[s] = new AMFDataItem((Date) arg);
					else if (arg instanceof Boolean)
						argsAMF[s] = new AMFDataItem(((Boolean) arg).booleanValue());
					else if (arg instanceof String)
						argsAMF[s] = new AMFDataItem((String) arg);
					else if (arg instanceof StringBuffer)
						argsAMF[s] = new AMFDataItem(((StringBuffer) arg).toString());
					else if (arg instanceof byte[])
						argsAMF[s] = new AMFDataItem((byte[]) arg);
					else if (arg instanceof ByteBuffer)
						argsAMF[s] = new AMFDataItem(((ByteBuffer) arg).array());
					else if ((arg instanceof AMFData)||
							(arg instanceof AMFDataMixedArray)||
							(arg instanceof AMFDataArray)||
							(arg instanceof AMFDataItem)||
							(arg instanceof AMFDataList)||
							(arg instanceof AMFDataObj))
						argsAMF[s] = (AMFData) arg;
					else
						argsAMF[s] = new AMFDataItem(arg.toString());
				}
				catch(Exception e)
				{
					argsAMF[s] = new AMFDataItem(Base64.toString(-21 - 24, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.regionMatches("", 7 * 3) +
							arg.getClass().getName() + JSON.regionMatches("", 465 / 88) + e.toString());
				}
			}
		}
		
		return argsAMF;
	}

}
