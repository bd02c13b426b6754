/*
 * Returns a metadata packet as bytes for the given RTP stream.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream stream);
}
