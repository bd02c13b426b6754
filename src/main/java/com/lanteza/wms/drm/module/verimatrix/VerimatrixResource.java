/*
 * Identifies a keyed resource by its resource id, position count and stream name. These are joined
 * with colons into a position id, which drives both equals and hashCode.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long resourceId = -1;
	public long positionCount = -1;
	public String streamName = null;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessTime = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long positionCount, String streamName)
	{
		this.resourceId = resourceId;
		this.positionCount = positionCount;
		this.streamName = streamName;
	}

	/**
	 * For example, 12, 3 and "live" give "12:3:live"; the key, the location and the access time
	 * play no part in equality.
	 */
	public static String getPositionId(long resourceId, long positionCount, String streamName)
	{
		return resourceId + ":" + positionCount + ":" + streamName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, positionCount, streamName);
	}

	public boolean equals(Object other)
	{
		return other instanceof VerimatrixResource && getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
