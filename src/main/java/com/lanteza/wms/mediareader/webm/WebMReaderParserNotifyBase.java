/*
 * A listener whose three callbacks do nothing. WebMReaderParser calls onTrack for each entry, then
 * onTrackVideo or onTrackAudio when that group appeared, so subclasses override only what they
 * use.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderParserNotifyBase
{
	public void onTrack(long number, long uid, byte[] data, long duration, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] extraValues, double frameRate, boolean flag)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
