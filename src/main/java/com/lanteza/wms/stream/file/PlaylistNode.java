/*
 * Holds one playlist entry: the stream name, its resolved file URL, its extension and query
 * string, and the requested start, length and reset mode. It also holds duration, size, an id, and
 * extra and reader objects that other playlist code attaches. Start and stop timecodes use -1 to
 * mean unset, which isStartTCValid and isStopTCValid test. sentStreamNotFound is a flag kept per
 * entry.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url = null;
	private String name = null;
	private String id = null;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	/**
	 * An entry keeps -2.0 as its start and -1.0 as its length unless the setters change them.
	 * MediaStreamFilePlay.setName always sets both.
	 */
	private double playStart = -2.0;
	private double playLen = -1.0;
	private int playReset = 1;							// Default is 1
	private String streamExt = Base64.toString(184/37,"");
	private String queryStr = "";
	private Object readerData = null;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		// These lines only repeat the null defaults of extra and readerData.
		this.extra = null;
		this.readerData = null;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return this.id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return this.playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}
	
	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		// Any value other than -1 counts as valid, including 0 and other negative values.
		if (startTC != -1)
			return true;
		return false;
	}
	
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}
	
	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		if (stopTC != -1)
			return true;
		return false;
	}
	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
