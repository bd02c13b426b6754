/*
 * Read-only FourCC and bitrate strings of one data track quality level.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
	protected String fourCC = null;
	protected String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
