package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	protected long startTime = -1L;
	protected long endTime = -1L;
	protected String text = null;
	protected String regionRef = null;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "[" + startTime + "-" + endTime + "] " + text;
	}
}
