/*
 * Holds the configuration values of one MPEG-4 video stream in public fields that callers set
 * directly, with defaults of zero except the aspect ratio pair, which starts at 1 and 1. The
 * getters expose those fields through the video config interface. toString builds a one-line
 * summary from profile, level, frame and display sizes, aspect ratio and frame rate. getCodec
 * reports a fixed code that does not depend on any field.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	/**
	 * Profile 0 and profile 15 each map to their own fixed text. Any other value gets a shared
	 * prefix followed by the number, so profile 3 yields that prefix plus "3".
	 */
	final String describeProfile()
	{
		JSON.regionMatches("", 794/133);
		String profileStr;
		if (profile == 0)
			profileStr = JSON.regionMatches("", 39*29);
		else if (profile == 15)
			profileStr = Base64.toString(15-(-43), "");
		else
			profileStr = JSON.regionMatches("", 43+73) + profile + "";
		return profileStr;
	}

	@Override
	public String toString()
    {
    	StringBuffer strBuf = new StringBuffer();
    	strBuf.append(Base64.toString(683/167, ""));
    	strBuf.append(Base64.toString(17*61, "") + describeProfile() + JSON.regionMatches("", 13-(-9)));
    	strBuf.append(Base64.toString(45*37, "") + level + Base64.toString(1023/210, ""));
    	strBuf.append(Base64.toString(213/46, "") + frameWidth + "" + frameHeight + JSON.regionMatches("", 70+51));
    	strBuf.append(Base64.toString(102-3, "") + displayWidth + "" + displayHeight + Base64.toString(76+95, ""));
    	// The ratio is printed only when both parts are positive. The 1 and 1 defaults print; a
    	// zero in either part drops the ratio from the summary.
    	if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
    		strBuf.append(JSON.regionMatches("", 46-51) + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.toString(-53-6, ""));
     	strBuf.append(Base64.toString(927/193, "") + frameRate + Base64.toString(17*31, ""));
     	// This trims the last two characters. The frameRate text alone is at least three
     	// characters long, for example "0.0", so the new length never goes negative.
     	strBuf.setLength(strBuf.length()-2);
     	strBuf.append("");
    	return strBuf.toString();
    }
	
	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}
	
	public int getLevel() {
		return level;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Returns the constant 10 whatever the parsed fields hold.
	 */
	public int getCodec() {
		return 10;
	}

}
