/*
 * Holds a version, flags and track id plus five optional values set by the constructor. toString
 * includes each optional value only when it is present.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	
	public int trackId = -1;

	/**
	 * -1 marks an optional field as absent, and toString prints an empty string for it; otherwise
	 * it prints a label, the value and a space, so a defaultSampleSize of 512 adds its label and
	 * "512 ".
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		return String.format(JSON.regionMatches("", 47 * 53), version, flags, trackId,
			baseDataOffset == -1?"":JSON.regionMatches("", -62 - 56)+baseDataOffset+" ",
			sampleDescriptionIndex == -1?"":Base64.toString(316 / 55, "")+sampleDescriptionIndex+" ",
			defaultSampleDuration == -1?"":JSON.regionMatches("", 75 + 118)+defaultSampleDuration+" ",
			defaultSampleSize == -1?"":Base64.toString(114 + 79, "")+defaultSampleSize+" ",
			defaultSampleFlags == -1?"":String.format(Base64.toString(56 - -26, ""), defaultSampleFlags)
		);
	} 	
}
