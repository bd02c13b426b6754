/*
 * Couples a frame packet with its sample number, composition offset, key frame flag and a second
 * timecode fixed at construction; getTimecode reads the packet's absolute timecode instead.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private int cts = 0;
	private boolean keyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int cts, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.cts = cts;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Both getPacketType and getTimecode dereference packet, so an instance built with a null
		// packet throws here.
		return packet.getType();
	}

	// milliseconds
	public long getTimecode()
	{
		return packet.getAbsTimecode();
	}

	// presentation time in 90 kHz units
	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public int getCts()
	{
		return cts;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}
}
