/*
 * Byte-level helpers: the length a string takes in a bootstrap box, and a packet holder rebuilt as
 * an FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// a null terminated string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset, plus one for the terminator; a null string
		// still counts 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the holder's packet as an FLV tag: 11 byte tag header, the packet data, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		if (data == null)
			return null;

		int size = data.length;
		long timecode = holder.getTimecode();
		// A 100 byte payload gives a 115 byte block; bytes 8 to 10, the stream ID, stay zero from
		// array creation.
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)((size >> 16) & 0xff);
		block[2] = (byte)((size >> 8) & 0xff);
		block[3] = (byte)(size & 0xff);
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		// FLV stores the low 24 bits of the timestamp first and bits 24 to 31 in the extra byte,
		// so 0x01234567 is written as 23 45 67 01.
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(data, 0, block, 11, size);
		int tagSize = 11 + size;
		// The trailing size counts the tag header plus payload, 111 for the 100 byte example,
		// written big-endian.
		block[11 + size] = (byte)((tagSize >> 24) & 0xff);
		block[12 + size] = (byte)((tagSize >> 16) & 0xff);
		block[13 + size] = (byte)((tagSize >> 8) & 0xff);
		block[14 + size] = (byte)(tagSize & 0xff);
		return block;
	}
}
