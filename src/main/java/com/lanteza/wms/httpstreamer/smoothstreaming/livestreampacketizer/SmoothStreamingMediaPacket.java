/*
 * Holds one media frame as an IMP4MediaPacket: track type, timecode, composition offset, frame
 * type and its bytes as a PacketFragmentList. SmoothStreamingRepeaterHolder.deserialize builds
 * these for media packet items, copying the track type from the holder.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	/**
	 * Reports the size kept by the fragment list, not a field of its own.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	/**
	 * Replaces the list, so a list obtained earlier from getFragmentList no longer belongs to this
	 * packet.
	 */
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
