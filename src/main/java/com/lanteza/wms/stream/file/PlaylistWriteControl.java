/*
 * Holds settings that decide which packets a playlist write passes through: a timecode limit, a
 * three-bit video frame filter, audio flags and a chunk size. Callers test each video frame with
 * testVideoFrame against the current filter.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * Bit mask used by testVideoFrame, where bit 1 matches frame type 1, bit 4 matches type 3 and
	 * bit 2 matches every other type. The default of 7 passes all frames.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	/**
	 * chunkSize is left as it is, so a reset keeps a chunk size set earlier.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * The frame type is the high nibble of the first byte. For example, 0x17 gives type 1 and mask
	 * 1, and 0x37 gives type 3 and mask 4. 0x27, and also 0x07 or 0x57, give mask 2, so a filter
	 * of 5 rejects them.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte >> 4) & 0x0F;
		int mask = frameType == 1 ? 1 : (frameType == 3 ? 4 : 2);
		return (videoFilter & mask) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
