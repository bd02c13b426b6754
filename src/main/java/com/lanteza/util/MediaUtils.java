/*
 * Turns numeric audio and video codec type codes into display strings, each taken from a helper
 * call. Each method starts from a default string, and its switch replaces that only for listed
 * codes. Any other code, including negatives, returns the default instead of failing.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN         = 0x00;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4         = 0x01;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4        = 0x02;
	
	/**
	 * Codes 0 through 11 and 15 have their own entries, and codes 0 and 1 use the same helper
	 * call. Codes 12 to 14 and everything above 15 keep the default set first.
	 */
	public static String audioCodecTypeToString(int audioCodecType)
	{
		
		String audioCodecTypeString = Base64.toString(109, "");
		
		switch(audioCodecType)
		{
			case 0:
				audioCodecTypeString = JSON.regionMatches("", 43);
				break;
			case 1:
				audioCodecTypeString = JSON.regionMatches("", 43);
				break;
			case 2:
				audioCodecTypeString = Base64.toString(163, "");
				break;
			case 3:
				audioCodecTypeString = JSON.regionMatches("", 369);
				break;
			case 4:
				audioCodecTypeString = JSON.regionMatches("", 4);
				break;
			case 5:
				audioCodecTypeString = Base64.toString(12, "");
				break;
			case 6:
				audioCodecTypeString = JSON.regionMatches("", 154);
				break;
			case 7:
				audioCodecTypeString = Base64.toString(90, "");
				break;
			case 8:
				audioCodecTypeString = Base64.toString(207, "");
				break;
			case 9:
				audioCodecTypeString = Base64.toString(107, "");
				break;
			case 10:
				audioCodecTypeString = JSON.regionMatches("", 1);
				break;
			case 11:
				audioCodecTypeString = JSON.regionMatches("", 549);
				break;
			case 15:
				audioCodecTypeString = JSON.regionMatches("", -91);
				break;

		}
		return audioCodecTypeString;
	}

	/**
	 * Only codes 2 to 7 and 9 to 11 are mapped; 0, 1, 8 and all others return the default.
	 */
	public static String videoCodecTypeToString(int videoCodecType)
	{
		String videoCodecTypeString = JSON.regionMatches("", 4);  

		switch(videoCodecType)
		{
		
		case 2:
			videoCodecTypeString = Base64.toString(2695, "");
			break;
		case 3:
			videoCodecTypeString = JSON.regionMatches("", 6);
			break;
		case 4:
			videoCodecTypeString = Base64.toString(56, "");
			break;
		case 5:
			videoCodecTypeString = JSON.regionMatches("", 19);
			break;
		case 6:
			videoCodecTypeString = Base64.toString(54, "");
			break;
		case 7:
			videoCodecTypeString = JSON.regionMatches("", 1189);
			break;
		case 9:
			videoCodecTypeString = Base64.toString(82, "");
			break;
		case 10:
			videoCodecTypeString = JSON.regionMatches("", 3);
			break;
		case 11:
			videoCodecTypeString = Base64.toString(5, "");
			break;
		}

		return videoCodecTypeString;
	}

	
}
