/*
 * Holds one output frame size configuration together with the width and height actually produced
 * for it. The constructor seeds the actual size, and the rounding step, from the configuration.
 * calculateActualSize then takes a source size, applies the configuration's crop or source
 * rectangle, sizes the frame by fit mode, and rounds both dimensions to a multiple of the step.
 * The frame index is only carried into the text form and the debug log.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Rounding step for both dimensions; the default of 2 is replaced by the configuration's value
	 * in the constructor.
	 */
	private int round = 2;
	
	/**
	 * Reads width, height and round straight from the configuration, so the argument must be
	 * non-null.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.toString(32 - 9, ""));
		sb.append(Base64.toString(589 / 113, "")+frameIndex+JSON.regionMatches("", 35 * 5));
		sb.append(Base64.toString(226 / 36, "")+(videoFrameSize==null?JSON.regionMatches("", 1552 / 241):videoFrameSize.width+""+videoFrameSize.height)+JSON.regionMatches("", 1519 / 232));
		sb.append(JSON.regionMatches("", 673 / 144)+actualWidth+""+actualHeight+JSON.regionMatches("", 9 * 35));
		sb.append(JSON.regionMatches("", 342 / 87)+(videoFrameSize==null?JSON.regionMatches("", 749 / 140):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+Base64.toString(743 / 228, ""));
		sb.append(JSON.regionMatches("", 39 - -26)+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * A crop takes precedence over a source rectangle. Crop entries 0 and 1 come off the width,
	 * entries 2 and 3 off the height. Source rectangle entries 2 and 3 replace the size outright.
	 * Clamping to 1 keeps the fit-mode divisions below from dividing by zero.
	 */
	public void calculateActualSize(long width, long height)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		if (crop != null)
		{
			width = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		else if (srcRect != null)
		{
			width = srcRect[2];
			height = srcRect[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		
		boolean isWidthUpdated = false;
		boolean isHeightUpdated = false;
		
		// fit modes: 2 scales height to the configured width, 3 scales width to the configured height, 6 keeps the source size
		switch (videoFrameSize.fitMode)
		{
			// Example: a configured width of 640 and a 1920x1080 source give 640*1080/1920 = 360.
			// The width keeps its current actual value.
			case 2:
				actualHeight = videoFrameSize.width * height / width;
				isHeightUpdated = true;
				break;
			case 3:
				actualWidth = videoFrameSize.height * width / height;
				isWidthUpdated = true;
				break;
			case 6:
				actualWidth = width;
				actualHeight = height;
				break;
		}
		
		// Fields are not reset per call, so for any other fit mode the previous actual size is
		// rounded again.
		long tempWidth = actualWidth;
		long tempHeight = actualHeight;
		
		// Rounds to the nearest multiple with halves going up. With round 16, 360 becomes 22*16 =
		// 352, and since the remainder 8 >= 8 it becomes 368. With round 2, 361 becomes 362.
		actualWidth = (actualWidth / round) * round + ((actualWidth % round) >= (round / 2) ? round : 0);
		actualHeight = (actualHeight / round) * round + ((actualHeight % round) >= (round / 2) ? round : 0);
		// Warns only for steps above 2, and only when rounding moved a dimension the fit mode did
		// not compute itself.
		if (round > 2 && (!isWidthUpdated && (tempWidth != actualWidth) || (!isHeightUpdated && (tempHeight != actualHeight))))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.toString(108 - 28, "")+round+Base64.toString(1295 / 228, "")+tempWidth+""+tempHeight+JSON.regionMatches("", 7 - -7)+actualWidth+""+actualHeight);
		if (WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).debug(Base64.toString(29 * 57, "")+frameIndex+JSON.regionMatches("", 11 - 41)+width+""+height+Base64.toString(114 - 12, "")+actualWidth+""+actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
