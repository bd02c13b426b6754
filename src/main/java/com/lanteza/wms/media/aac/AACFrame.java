/*
 * Mutable holder for the fields of one AAC frame header, set by a parser and read back through
 * getters.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int channelIndex = 0;
	private int channels = 0;
	private int profileObjectType = 0;
	/**
	 * rateIndex and sampleRate are stored independently; setting one does not update the other, so
	 * a caller must keep them consistent.
	 */
	private int rateIndex = 0;
	private int rdb = 0;
	private int sampleRate = 0;
	private int size = 0;
	private boolean errorBitsAbsent = false;
	/**
	 * Fixed at 1024 with no setter, so getSampleCount returns 1024 for every frame, whatever the
	 * other fields hold.
	 */
	private int sampleCount = 1024;

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}
}
