/*
 * Values decoded from an H.264 SPS: profile, level, coded and display size, sample aspect ratio
 * and frame rate, read through the video codec-config getters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompat = 0;
	public int levelIDC = 0;
	/**
	 * Default 4; decodeAVCC overwrites it with the length-field size from the AVCC record.
	 */
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public boolean frameMbsOnly = true;
	public double frameRate = 0.0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Example: profile 100, level 41, 1920x1080, 1:1 and 25 fps print as "High 4.1 1920x1080
	 * 1920x1080 1:1 25.0".
	 */
	public String toString()
	{
		return H264Utils.profileIDCToString(profileIDC) + " " + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " " + displayWidth + "x" + displayHeight + " " + sarWidth + ":" + sarHeight + " " + frameRate;
	}
}
