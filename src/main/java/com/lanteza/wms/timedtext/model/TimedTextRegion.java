/*
 * Holds a timed-text region: an ID, an optional style reference and a property bag. ID and
 * property access synchronize on an internal lock, which getLock exposes so callers can hold it
 * across several steps; styleRef is read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion 
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> loggerClass = TimedTextRegion.class;

	protected Object lock = new Object();
	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextRegion(String id)
	{
		this.id = id;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			// The lock covers only handing out the reference; later changes to the returned bag
			// are not guarded by it.
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}
	
	public String getStyleRef()
	{
		return styleRef;
	}
	
	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String toString()
	{
		return String.format(JSON.regionMatches("", -51 - 45), JSON.regionMatches("", 51 * 37), id, styleRef, StringUtils.toStringList(properties));
	}

}
