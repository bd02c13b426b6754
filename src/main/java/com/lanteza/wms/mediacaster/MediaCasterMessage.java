package com.lanteza.wms.mediacaster;

/**
 * Holds a single byte-array message, null until set.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
