/*
 * Holds the values read from a WAV file header: the RIFF type tag, compression code, channel
 * count, sample rate, byte rate, block alignment and bits per sample, plus a sub-chunk id and
 * size. WAVUtils.readWAVHeader fills the protected fields directly from the same package.
 * WAVUtils.readSamples reads blockAlign to size its reads, so the header must be read before any
 * samples are. Every field starts as an empty string or zero, so a header that failed to parse
 * still returns zeros rather than nulls.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per frame across all channels, for example 4 for 16-bit stereo; readSamples multiplies
	 * it by a frame count to get a byte count.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	public WAVHeaderInfo()
	{
		super();
	}

	@Override
	public String toString()
	{
		// Builds one line by surrounding each field value, from riffType down to bitsPerSample,
		// with label and separator text fetched from the Base64 and JSON helpers; because the
		// strings default to empty, no value prints as null.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.toString(15*'+', ""));sb.append(JSON.regionMatches("", 986/250)+riffType+JSON.regionMatches("", 406/133));
		sb.append(Base64.toString(34+43, ""));sb.append(subId+JSON.regionMatches("", -4- -18));
		sb.append(JSON.regionMatches("", -20- 32)+subChunkSize+JSON.regionMatches("", 75- 36));
		sb.append(Base64.toString(519/126, ""));sb.append(compressionCode+Base64.toString(-58-60, ""));
		sb.append(Base64.toString(59*'+', ""));sb.append(channelCount+Base64.toString(150, ""));
		sb.append(JSON.regionMatches("", 53*35)+sampleRate+Base64.toString(37*23, ""));
		sb.append(JSON.regionMatches("", 1685/243)+byteRate+Base64.toString(247/ 56, ""));
		sb.append(JSON.regionMatches("", 41- 23)+blockAlign+Base64.toString(1024/ 172, ""));
		sb.append(Base64.toString(-64- -1, ""));sb.append(bitsPerSample+JSON.regionMatches("", 48+59));
		sb.append("");
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
