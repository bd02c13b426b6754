/*
 * One shared 188-byte array with every byte set to 0xFF, filled once by the static initializer.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
