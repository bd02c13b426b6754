/*
 * Public fields of one announcement event: header flags, hash id, source address, auth data,
 * payload type and payload.
 */
package com.lanteza.wms.rtp.module;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = null;
	public String payload = null;
}
