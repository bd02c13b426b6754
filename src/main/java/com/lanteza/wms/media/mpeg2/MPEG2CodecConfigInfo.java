/*
 * Holds the video parameters read from an MPEG-2 sequence header and its extension, as filled in
 * by MPEG2Utils.decodeConfigBytes, and exposes them through the ICodecConfigInfoVideo getters. The
 * raw table indices are kept beside the values derived from them. toString joins the main fields
 * into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * This is the raw 4-bit aspect ratio code. aspect_num and aspect_den stay 0 unless the code
	 * indexes a row of MPEG2Utils.ff_mpeg2_aspect.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;			
	public int escx = 0;
	public int frame_rate_index = 0;

	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * decodeConfigBytes sets this to the frame size. The width is rescaled by the aspect ratio
	 * when the code is above 1.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.regionMatches("", -30-41));
		out.append(JSON.regionMatches("", -50-(-25)) + profile + Base64.toString(3*59, ""));
		out.append(Base64.toString(114+8, "") + level + Base64.toString(25*27, ""));
		out.append(JSON.regionMatches("", 55+62) + progressive + Base64.toString(17-(-18), ""));
		out.append(Base64.toString(150/34, "") + frameWidth + "" + frameHeight + Base64.toString(-56-62, ""));
		out.append(Base64.toString(44+81, "") + displayWidth + "" + displayHeight + Base64.toString(-37-(-46), ""));
		out.append(JSON.regionMatches("", 69+123) + aspect_num + "" + aspect_den + JSON.regionMatches("", 59*39));
		out.append(Base64.toString(227/43, "") + frameRate + JSON.regionMatches("", -28-55));
		// Drops the last two characters, which come from the final appended piece, before the text
		// is returned.
		out.setLength(out.length()-2);
		out.append("");
		return out.toString();
	}

	public int getCodec()
	{
		return 11;
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
}
