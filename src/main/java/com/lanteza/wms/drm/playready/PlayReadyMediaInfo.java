/*
 * Holds a system id and extra data. getSystemIdAsString formats the id with the key id formatter
 * and returns null while the id is unset.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public String getSystemIdAsString()
	{
		return systemId == null ? null : PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
