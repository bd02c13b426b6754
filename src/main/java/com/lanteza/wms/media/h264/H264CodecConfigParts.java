/*
 * Raw SPS and PPS NAL units taken from an AVCC record, with helpers that format them as text for
 * session descriptions.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;

	public String getProfileLevelIdStr()
	{
		// The three bytes after the NAL header byte, in hex; an SPS shorter than four bytes gives
		// an empty string.
		if (sps == null || sps.length < 4)
			return "";
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	public String getSpropParameterSetsStr()
	{
		// Base64 of the SPS, then each PPS, comma-separated; with no SPS the list starts at the
		// first PPS.
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
		{
			if (ret.length() > 0)
				ret.append(",");
			ret.append(Base64.encodeBytes(pps));
		}
		return ret.toString();
	}
}
