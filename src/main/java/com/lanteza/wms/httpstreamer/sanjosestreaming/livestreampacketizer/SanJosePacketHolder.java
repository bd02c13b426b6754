/*
 * Holds one AMF packet together with the attributes the packetizer uses to place it: type, codec,
 * timecode, codec-config and key flags, a flush flag, optional codec info and metadata packet, and
 * a payload length. Only dataLen is derived, in the constructor. Every other value is stored as
 * given through the constructor and setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Payload bytes counted for this holder. The constructor sets it to the packet size for a
	 * non-config packet, and otherwise it stays 0 until setDataLen is called.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder()
	{
	}

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// Codec-config packets do not count as payload. A 40-byte config packet leaves dataLen at
		// 0, while a 40-byte media packet sets it to 40.
		if (packet != null && !codecConfig)
			dataLen += packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public String toString()
	{
		// The config flag is printed as one of two fixed strings, not as a boolean.
		return String.format(JSON.regionMatches("", 1141 / 179), type,codec, codecConfig ? JSON.regionMatches("", 102 + 122) : Base64.toString(49 * 45, ""), timecode, dataLen);
	}
}
