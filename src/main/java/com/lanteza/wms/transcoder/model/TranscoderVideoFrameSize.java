/*
 * Describes a target video frame: width, height, fit mode, fourcc pixel format, optional crop and
 * source rectangles and a rounding divisor. toString renders these through TranscoderStreamUtils
 * and labels from helper calls; the rest are plain accessors with no checks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 0x32315659;
	/**
	 * Both arrays are stored as given, not copied, so changes to the caller's array show through;
	 * when not null, toString reads indexes 0 to 3, so each needs at least four entries.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;
	protected int round = 2;

	/**
	 * Values are kept as they come with no range checks; a zero width, height or roundDiv stays
	 * zero.
	 */
	public TranscoderVideoFrameSize(int w,
			int h,
			int inFitMode,
			int[]inCrop,
			int[]inSrcRect,
			int inFourcc,
			int roundDiv)
	{
		width					= w;
		height					= h;
		fitMode					= inFitMode;
		fourcc					= inFourcc;
		crop					= inCrop;
		srcRect					= inSrcRect;
		round					= roundDiv;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.regionMatches("", 33 * 29));
		buff.append(Base64.toString(39 + 51, "") + width + "" + height + "");
		buff.append(JSON.regionMatches("", 7 + 88) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.regionMatches("", -41 - 13));
		buff.append(JSON.regionMatches("", 47 * 63) + round + Base64.toString(106 + 72, ""));
		buff.append(Base64.toString(-76 + 126, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if(crop != null)
		{
			buff.append(JSON.regionMatches("", 25 * 35) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if(srcRect != null)
		{
			buff.append(Base64.toString(-25 - -53, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		buff.append("");
		return buff.toString();
	}

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getFitMode() {
		return fitMode;
	}
	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}
	public int getFourcc() {
		return fourcc;
	}
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}
	public int[] getCrop() {
		return crop;
	}
	public void setCrop(int[] crop) {
		this.crop = crop;
	}
	public int[] getSrcRect() {
		return srcRect;
	}
	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
	public int getRound() {
		return round;
	}
	public void setRound(int round) {
		this.round = round;
	}
	

}
