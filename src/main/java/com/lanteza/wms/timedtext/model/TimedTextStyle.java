/*
 * Holds a style's id, a styleRef string and a property set. getId, setId and getProperties
 * synchronize on a lock object that callers can also get through getLock. getStyleRef and
 * setStyleRef do not take that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextStyle> selfClass = TimedTextStyle.class;

	/**
	 * Returned by getLock so callers can hold the same monitor as the synchronized accessors
	 * across several calls.
	 */
	protected Object lock = new Object();

	protected String id;
	protected String styleRef = null;
	/**
	 * Created with the style and never replaced, so getProperties always hands back the same
	 * instance for in-place edits.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	public TimedTextStyle(String id)
	{
		this.id = id;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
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

	/**
	 * Builds its pattern and first argument from Base64.toString calls, then adds the id and the
	 * listed properties.
	 */
	@Override
	public String toString()
	{
		return String.format(
				Base64.toString(39 * 45, ""), 
				Base64.toString(1001 / 222, ""), 
				id,
				StringUtils.toStringList(properties)
			);
	}

}
