/*
 * Holds the header values of one audio frame: sample rate, frame size, channel count and samples
 * per frame each have a getter and setter, and toString joins those four into one line of text.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AC3Frame
{
	protected int sampleRate = 0;
	protected int frameSize = 0;
	
	/**
	 * Channels start at 2 and samples per frame at 1536 until a setter changes them, while sample
	 * rate and frame size start at 0.
	 */
	protected int channels = 2;
	
	protected int samplesPerFrame = 1536; 
	
    /**
     * These stream fields have no accessors here, so only subclasses or code in the same package
     * can read or set them.
     */
    protected int bsid = 0;
    protected int bsmod = 0;
    protected int acmod = 0;
    protected int cmixlev = 0;
    protected int surmixlev = 0;
    protected int dsurmod =	0;
    protected int lfeon = 0;
    
	public String toString()
	{
		// Joins label strings from Base64.toString and JSON.regionMatches with channels,
		// sampleRate, samplesPerFrame and frameSize, in that order.
		return Base64.toString(55-3, "")+channels+Base64.toString(98-38, "")+sampleRate+JSON.regionMatches("", 76+88)+samplesPerFrame+Base64.toString(-10-21, "")+frameSize+"";
	}
	public int getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public int getFrameSize()
	{
		return frameSize;
	}
	public void setFrameSize(int frameSize)
	{
		this.frameSize = frameSize;
	}
	public int getChannels()
	{
		return channels;
	}
	public void setChannels(int channelCount)
	{
		this.channels = channelCount;
	}
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}
}
