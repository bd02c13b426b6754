/*
 * Holds one named video encode's settings and progress: codec info, output width, height and frame
 * rate, two skip counters, a key-frames-only flag and a setup flag. Only codecInfo goes through
 * the lock; every other getter and setter is unsynchronized.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	/**
	 * This is the monitor used by getCodecInfo and setCodecInfo. getLock exposes it for callers
	 * that need the same guard.
	 */
	private Object lock = new Object();
	private String name = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	/**
	 * skipFrameCount and framesSkipped are stored as given; nothing in this class links or updates
	 * them.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	/**
	 * Starts false and changes only through setSetup.
	 */
	private boolean setup = false;

	public TranscoderSessionVideoEncode(String name)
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

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public int getEncoderWidth()
	{
		return encoderWidth;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public int getEncoderHeight()
	{
		return encoderHeight;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public double getEncoderFrameRate()
	{
		return encoderFrameRate;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		this.keyFramesOnly = keyFramesOnly;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	/**
	 * Both encode hooks have empty bodies, so calling them does nothing unless a subclass
	 * overrides them.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
