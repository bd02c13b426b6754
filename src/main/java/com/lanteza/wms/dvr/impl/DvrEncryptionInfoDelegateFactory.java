/*
 * Builds the encryption info delegate named by a class name through reflection; a missing class or
 * a failed construction is logged, and a class of the wrong type is returned as null without a log
 * entry.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private final static Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return null;
	}
}
