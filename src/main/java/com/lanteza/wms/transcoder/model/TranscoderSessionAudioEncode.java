/*
 * Holds one named audio encode's state: codec info, private data, output channels and sample rate,
 * and a setup flag. Only codecInfo is read and written under the lock. The other fields are plain
 * getters and setters with no synchronization.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	/**
	 * This is the monitor that getCodecInfo and setCodecInfo use, exposed so callers can guard
	 * wider updates with the same lock.
	 */
	private Object lock = new Object();
	private String name = null;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public byte[] getAudioPrivateData()
	{
		return audioPrivateData;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public int getEncoderChannels()
	{
		return encoderChannels;
	}

	public int getEncoderSampleRate()
	{
		return encoderSampleRate;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
