/*
 * Turns a video codec id and its raw configuration bytes into a parsed video config by handing
 * them to the matching codec parser. A null array, or any id other than 7, 10 or 11, yields null;
 * the H.264 path gets only the start offset, while the other two parsers get the full array
 * length.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch (videoCodecId)
		{
		case 7:
			return H264Utils.decodeAVCC(codecConfig, 0);
		case 10:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case 11:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
