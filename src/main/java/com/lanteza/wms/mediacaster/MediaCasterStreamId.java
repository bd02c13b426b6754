/*
 * Carries a stream's name plus the packetizer and repeater names chosen for it, with plain
 * accessors; toString joins all three between fixed labels and prints null for any unset field.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class MediaCasterStreamId
{
	/**
	 * Package-private, so other classes in this package can also set these fields directly.
	 */
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
		
	public MediaCasterStreamId()
	{
		
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		return JSON.regionMatches("", 41 * 53) + name + Base64.toString(7 * 49, "") + liveStreamPacketizer + Base64.toString(29 * 35, "") + liveStreamRepeater + "";
	}
}
