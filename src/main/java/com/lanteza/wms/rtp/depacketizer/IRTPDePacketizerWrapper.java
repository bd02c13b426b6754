/*
 * A depacketizer that also accepts another IRTPDePacketizer through setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
