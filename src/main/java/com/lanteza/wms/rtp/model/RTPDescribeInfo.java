/*
 * Plain holder for the results of describing one track: SDP text, SDP type id, timescale and
 * channel count. It starts with null text and zeros, which stay until the packetizer or its caller
 * sets them.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
