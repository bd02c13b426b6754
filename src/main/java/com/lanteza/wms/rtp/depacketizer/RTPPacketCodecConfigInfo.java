/*
 * Holds an sps byte array and a list of pps arrays, both null until set.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
