package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo
{
	private byte[] keyId = null;
	private byte[] contentKey = null;

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public boolean isValid()
	{
		return keyId != null && contentKey != null;
	}
}
