/*
 * Builds the chunk UTC delegate named by a class name through reflection and initialises it with
 * the given stream store before handing it back.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private final static Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A class that loads but does not implement IDvrChunkUtcDelegate is dropped without a
			// log entry, and the method returns null.
			if (obj instanceof IDvrChunkUtcDelegate)
			{
				IDvrChunkUtcDelegate delegate = (IDvrChunkUtcDelegate)obj;
				delegate.init(streamStore);
				return delegate;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return null;
	}
}
