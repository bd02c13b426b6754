/*
 * Marks and reads a version byte in a handshake buffer placed behind a three-byte signature. A
 * block without the mark reads as version 0 unless its bytes there happen to match the signature.
 * setWOWZVersion writes the mark. The getters return 0 when the buffer is too short or the
 * signature differs.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZUtils
{
	// the protocol version rides in handshake bytes 8-11: three signature bytes and the version
	private static final byte[] SIGNATURE = {(byte)0x7a, (byte)0x3c, (byte)0x91};

	public static void setWOWZVersion(byte[] buf, int offset, int version)
	{
		// There is no length check here, so buf must hold offset + 12 bytes.
		System.arraycopy(SIGNATURE, 0, buf, offset + 8, SIGNATURE.length);
		buf[offset + 11] = (byte)version;
	}

	public static int getWOWZVersion(byte[] buf, int offset)
	{
		// Fewer than 12 bytes from offset give 0, the same value as an unmarked block.
		if (buf.length < offset + 12)
			return 0;
		for (int i = 0; i < SIGNATURE.length; i++)
		{
			if (buf[offset + 8 + i] != SIGNATURE[i])
				return 0;
		}
		// The mask yields 0 to 255, so a marked version of 0 cannot be told apart from no mark.
		return buf[offset + 11] & 0xff;
	}

	/**
	 * The client and server getters read the same bytes through getWOWZVersion.
	 */
	public static int getWOWZClientVersion(byte[] buf, int offset)
	{
		return getWOWZVersion(buf, offset);
	}

	public static int getWOWZServerVersion(byte[] buf, int offset)
	{
		return getWOWZVersion(buf, offset);
	}
}
