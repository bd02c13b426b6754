/*
 * Media packet for MP4 fragments: its size, timecode, CTTS offset, frame type and payload
 * fragments.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getSize();

	public long getTimecode();

	public long getCTTS();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
