/*
 * Wraps one AMF media packet with its timecodes, type, codec and flags for live packetizing, or
 * stands for a group of packets once holders are added to it. A group takes its packet and start
 * timecodes from its first member. It measures duration from that start to the latest member's
 * timecode. It counts members and payload bytes only for members that are not codec configuration.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder {
	private AMFPacket packet = null;
	/**
	 * Non-null only after addHolder has run at least once; isGroup tests exactly this.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	/**
	 * timecode90 is kept separately from timecode, and addHolder computes duration only from
	 * timecode.
	 */
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;

	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;

	private boolean forceFlush = false;

	/**
	 * Running byte total: the packet size, plus 5 in the audio case of computePacketSize, summed
	 * over the counted packets; setDataLen overwrites it.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder() {
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90) {
		this.packet = packet;
		this.timecode90 = timecode90;
		// codecConfig is still false in this constructor, so the packet's size is always counted
		// when a packet is given.
		if(packet != null)
			this.dataLen += computePacketSize(packet);
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec configuration packets add nothing to dataLen, which matches how addHolder skips
		// them.
		if(packet != null && !codecConfig)
			this.dataLen += computePacketSize(packet);
	}

	// audio packets (type 8) with codec 10 get 5 extra bytes
	private final int computePacketSize(AMFPacket packet) {
		int len = packet.getSize();
		if(packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10) {
			len += 5;
		}
		return len;
	}

	public AMFPacket getPacket() {
		return this.packet;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90) {
		this.timecode90 = timecode90;
	}

	public long getTimecode() {
		return this.timecode;
	}

	public long getTimecode90() {
		return this.timecode90;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder h) {
		if(this.holders == null)
			this.holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		this.holders.add(h);
		// A codec config member is still stored in holders but raises neither packetCount nor
		// dataLen; a counted member must have a non-null packet because its size is read.
		if(!h.isCodecConfig()) {
			this.packetCount++;
			this.dataLen += computePacketSize(h.getPacket());
		}

		// Example: members at timecodes 1000, 1033 and 1066 set the start to 1000, then the
		// duration to 33 and then 66; the group's packet stays the first member's packet.
		if(this.holders.size() == 1) {
			this.packet = h.packet;
			this.timecode = h.timecode;
			this.timecode90 = h.timecode90;
		} else if(this.holders.size() > 1) {
			this.duration = (int) (h.timecode - this.timecode);
		}
	}

	public boolean isGroup() {
		return (this.holders != null);
	}

	public int getDuration() {
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders() {
		return holders;
	}

	public int getPacketCount() {
		return this.packetCount;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public boolean isForceFlush() {
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush) {
		this.forceFlush = forceFlush;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString() {
		// Fills the format pattern with ten values in this order: type, codec, codecConfig, key,
		// timecode, timecode90, duration, packetCount, forceFlush, dataLen.
		return String.format(Base64.toString(76+15, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
