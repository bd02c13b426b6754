/*
 * Holds a key ID and content key; isValid only checks that both are present.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo
{
	protected byte[] keyId = null;
	protected byte[] contentKey = null;

	public boolean isValid()
	{
		return keyId != null && contentKey != null;
	}
}
