/*
 * Wraps either one media packet or a group of child holders, together with timecodes, codec, type
 * and flag values. Constructors set up a single packet. addHolder builds a group: the first child
 * supplies the packet and timecodes, and each later child sets duration from its timecode minus
 * the first's. dataLen sums packet sizes through getPacketSize, while the six-argument constructor
 * and addHolder skip codec-config packets. packetCount counts only non-config children added
 * through addHolder.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	
	private int codec = 0;
	/**
	 * -1 until setSample is called.
	 */
	private long sample = -1;
	
	private int type = 0;
	
	private boolean codecConfig = false;
	private boolean key = false;
	
	private int packetCount = 0;
	
	private boolean forceFlush = false;
	
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
		
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if (packet != null)
		{
			dataLen += getPacketSize(packet);
		}
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		// A codec-config packet adds nothing to dataLen; the two-argument constructor has no such
		// check and always counts a non-null packet.
		if (packet != null && !codecConfig)
		{
			dataLen += getPacketSize(packet);
		}
	}
	
	private final int getPacketSize(AMFPacket packet)
	{
		// For example, a type 8 packet of size 200 with audio codec 10 reports 205; every other
		// packet reports getSize() unchanged.
		int size = packet.getSize();
		
		// audio packets (type 8) with audio codec 10 take five extra bytes
		if (packet.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
				size = size + 5; 
		}

		return size;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Appends a child; a child that is not codec config must carry a packet, since its size is
	 * read.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
		{
			holders = new ArrayList<CupertinoPacketHolder>();
		}     
		
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketSize(holder.getPacket());
		}
		
		// Only the first child sets the group's packet and timecodes; later children never change
		// them.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// Duration runs from the first child to the newest one, not between neighbours:
			// children at 1000, 1020 and 1040 leave 40. The difference is cast to int.
			duration = (int) (holder.timecode - timecode);
		}
	}

	/**
	 * True once any child has been added, even a codec-config one.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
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
	
	/**
	 * Overwrites the total built by the constructors and addHolder; later additions keep adding to
	 * the new value.
	 */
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
	
	@Override
	public String toString()
	{
		// Ten values go into the format in the order listed below.
		String formatStr = Base64.toString(-7 + 62, "");
		return String.format(formatStr, type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

	public long getSample()
	{
		return sample;
	}
	
	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
