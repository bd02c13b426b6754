/*
 * Implements the live receiver interface with just enough state to split incoming chunks into
 * whole packets. Each media type keeps a byte count for its current packet: start clears it, add
 * grows it, and the missing calls report what remains, so a caller can tell where each packet
 * ends. The data itself is discarded. Timecode, packet and packetizer queries return zero, null or
 * an empty list, and the codec ids are only stored.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes received so far of the current packet, one count per media type. Each returns to zero
	 * when a packet completes, when it is started, or on resetTimecodes.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Minus one until a setter is called, and never changed by anything else here.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Bytes still needed to complete a packet of this size. For example, size 100 after 30 bytes
	 * gives 70. The result can be negative if size is smaller than what has arrived.
	 */
	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	/**
	 * The bytes are ignored and only the length is counted. With size 100, chunks of 30 and 70
	 * bring the level to 100, which completes the packet and resets the level to 0. An overshoot
	 * resets it the same way.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	/**
	 * Follows the same counting as addAudioData, on the video level.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	/**
	 * Follows the same counting as addAudioData, on the data level.
	 */
	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public long getMaxTimecode()
	{
		return 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * Returns a fresh empty list each time, so callers may change it freely.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	/**
	 * Besides timecodes, this drops any partly received packet of every type by clearing all three
	 * levels.
	 */
	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Every timecode query from here down returns 0, since no timing is tracked.
	 */
	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return 0;
	}

	public long getLastReceivedVideoTC()
	{
		return 0;
	}

	public long getLastReceivedDataTC()
	{
		return 0;
	}

	public long getLastSentAudioTC()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		return 0;
	}

	public long getLastSentDataTC()
	{
		return 0;
	}

	public long getLastFlushAudioTC()
	{
		return 0;
	}

	public long getLastFlushVideoTC()
	{
		return 0;
	}

	public long getLastFlushDataTC()
	{
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return 0;
	}

	public long getLastFlushRTTimecode()
	{
		return 0;
	}

	public long getLastFlushTime()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return 0;
	}

	public long getFirstPacketTC()
	{
		return 0;
	}

	/**
	 * No codec configuration packets are stored. Adds are ignored and lookups give null for any
	 * timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	/**
	 * Has no packetizers, so every name gives null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	/**
	 * Always reports ready, whatever media is expected.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}
}
