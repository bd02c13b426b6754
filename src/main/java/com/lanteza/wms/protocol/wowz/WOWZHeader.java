/*
 * Holds the fields of one header as public values. flags is the wire form of the two boolean
 * fields, and updateFlags rebuilds it from them; it must run after either boolean changes, because
 * writing a header reads flags.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZHeader
{
	public static final int FLAG_TIMECODEABS = 0x01;
	public static final int FLAG_PROTOCOL = 0x02;

	public int flags = 0;
	public int cid = 0;
	public int type = 0;
	public int size = 0;
	public int src = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;

	public void updateFlags()
	{
		// With both booleans true this gives 0x01 | 0x02 = 0x03, and with both false it gives 0.
		flags = (isTimecodeAbs ? FLAG_TIMECODEABS : 0) | (isProtocol ? FLAG_PROTOCOL : 0);
	}
}
