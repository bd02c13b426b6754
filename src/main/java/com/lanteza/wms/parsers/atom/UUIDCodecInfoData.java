/*
 * Holds a type code, a codec code and the codec info object, and toString formats all three for
 * debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;

	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 55 + 40), type, codec, codecInfo);
	} 	
}
