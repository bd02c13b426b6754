/*
 * Collects the output of one media chunk: its ordered byte blocks, timing and stream mode,
 * encryption settings, codec info and running statistics. The packetizer's flush appends blocks
 * and bumps the video, key-frame and audio counts, the first-timecode markers and the data size as
 * each block lands, so these figures grow only while the chunk is being filled. The encryption and
 * codec fields are stored for callers and not used by this class itself.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private int streamMode = 1;
	private boolean cacheable = false;
	/**
	 * Blocks in the order written; getSize is the sum of their lengths.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();

	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Flag kept with the chunk and set and read by callers.
	 */
	private boolean newCodecInfo = false;

	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int audioCount = 0;
	private long dataSize = 0;
	/**
	 * -1 until the first counted block of that kind arrives; only the first timecode is kept.
	 */
	private long firstVideoTimecode = -1;
	private long firstAudioTimecode = -1;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Appends in call order with no merging or size check.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// Replaces the list; getSize and getBlockCount follow the new list while the counters keep
		// their values.
		this.blockList = blockList;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	/**
	 * Recomputed on every call; 0 for an empty chunk. The total is an int, so it covers chunks
	 * below 2 GB.
	 */
	public int getSize()
	{
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	/**
	 * Accumulates the input data length of written blocks, held in a long.
	 */
	public void incDataSize(int size)
	{
		dataSize += size;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * Overwrites the count that flush increments.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}
