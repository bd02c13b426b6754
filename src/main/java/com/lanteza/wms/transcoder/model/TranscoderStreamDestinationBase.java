/*
 * Holds per-destination output settings: codec, implementation, bitrate in number and string form,
 * GPU id and sample rate, plus the destination passed to init. The codec decides routing: it is
 * compared with fixed TranscoderStream constants for pass-through and disable. Pass-through is the
 * default codec.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * Starts at -1 until setGPUID is called.
	 */
	protected int gpuId = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean getAndSetLogStop()
	{
		// Does a test-and-set under this object's monitor. The first call returns false and every
		// later call returns true, so only one caller ever sees false.
		synchronized (this)
		{
			boolean ret = logStop;
			logStop = true;
			return ret;
		}
	}
}
