/*
 * Wraps one media packet, or a group of child holders, with the timing, codec, keyframe and
 * encryption details that go with it. A single holder takes its values from the constructor. A
 * group starts empty; addHolder copies the first child's packet and timecodes, then stretches the
 * duration and adds up packet count and data length as more children arrive. getFirstPacket and
 * getLastPacket walk nested groups down to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// Codec-config packets add no data length and leave duration at 0; otherwise duration is
		// seeded from the packet's own timecode.
		if(packet != null && !codecConfig)
		{
			dataLen += getPacketDataSize(packet);
			duration = (int)packet.getTimecode();
		}
	}
		
	// AAC audio packets count 5 extra bytes
	private final int getPacketDataSize(AMFPacket packet)
	{
		// Type 8 packets whose audio codec is 10 count 5 extra bytes, so a 200-byte packet of that
		// kind counts as 205.
		int len = packet.getSize();
		if(packet.getType() == 8)
		{
			int codec = FLVUtils.getAudioCodec(packet);
			if(codec == 10)
				len+=5; 
		}
		
		return len;
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode)
	{
		this.packetTimecode90 = packetTimecode;
	}
	
	public long getPacketTimecode90()
	{
		return this.packetTimecode90;
	}

	public void setUtcTimecode(long packetTimecode)
	{
		this.utcTimecode = packetTimecode;
	}

	public long getUtcTimecode()
	{
		return this.utcTimecode;
	}

	
	/**
	 * Order matters. The first child fixes the group's packet, timecodes and metadata packet. Each
	 * later child sets duration to its timecode minus the group's start plus its own duration:
	 * children at 1000 and 1040, the second lasting 20, give 60. The first child's duration, type,
	 * codec, key flag and UTC time are not copied, so a one-child group built with the empty
	 * constructor keeps duration 0. Codec-config children are stored but not counted in
	 * packetCount or dataLen.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if(this.holders == null)
			this.holders = new ArrayList<DvrPacketHolder>();
		
		this.holders.add(holder);
		
		if(!holder.isCodecConfig())
		{
			packetCount++;
			
			dataLen += getPacketDataSize(holder.getPacket());
		}
		
		if(this.holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if(this.holders.size() > 1)
		{
			duration = (int)(holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}
	
	/**
	 * A holder becomes a group once addHolder has been called, even if every child is codec
	 * config.
	 */
	public boolean isGroup()
	{
		return this.holders != null ? true : false;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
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
	
	public int getDuration()
	{
		return this.duration;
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
		return this.metaDataPacket;
	}
	
	public void setMetaDataPacket(AMFPacket packet)
	{
		metaDataPacket = packet;
	}

	/**
	 * Follows the last child at each level down to a holder that is not a group and returns that
	 * holder's packet, which may be null.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		DvrPacketHolder chunkHolder = null;
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			chunkHolder = holders.get(holders.size()-1);
			
			return getLastPacket(chunkHolder);
		}
		else
		{
			return holder.getPacket();
		}		
	}
	
	/**
	 * Same walk as getLastPacket, but follows the first child at each level.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		DvrPacketHolder chunkHolder = null;
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			chunkHolder = holders.get(0);
			
			return getFirstPacket(chunkHolder);
		}
		else
		{
			return holder.getPacket();
		}		
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		if(encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encryptionInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionsInfo)
	{
		if(encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryptions(encryptionsInfo);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	/**
	 * The flags text shows key and codec config. The output also lists the timecodes, duration,
	 * codec, packet count, data length, encryption count and packet.
	 */
	public String toString()
	{
		String flagsStr = String.format(JSON.regionMatches("", 55+10),
					key ? JSON.regionMatches("", 83+101) : "",
					codecConfig ? JSON.regionMatches("", 190/47) : "");
		String type = this.type == 8 ? "" :
					  this.type == 9 ? "" :
					  "";
		
		return String.format(JSON.regionMatches("", 23-(-2)),
					type,
					packetTimecode,utcTimecode,duration,
					flagsStr,codec,packetCount,dataLen,encryptions.size(),packet);
	}

}
