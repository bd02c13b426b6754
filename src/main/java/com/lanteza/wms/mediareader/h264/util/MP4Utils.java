/*
 * Parses a descriptor chain from the reader's current position and extracts the decoder-specific
 * bytes into an ESDSData. Each expected tag byte is checked in turn, and any mismatch returns the
 * result with specData still null.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	private static int readByte(IRandomAccessReader in)
	{
		byte[] b = new byte[1];
		in.read(b, 0, 1);
		return b[0] & 0xff;
	}

	private static int readDescriptorLength(IRandomAccessReader in)
	{
		int len = 0;
		// Reads up to four bytes of seven bits each, where a set high bit means another byte
		// follows; e.g. 0x81 0x10 gives 144.
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(in);
			len = (len << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}

	public static ESDSData readESDSData(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		in.seek(in.getFilePointer() + 4); // version and flags
		if (readByte(in) != 0x03)
			return esdsData;
		readDescriptorLength(in);
		in.seek(in.getFilePointer() + 2); // ES_ID
		int flags = readByte(in);
		// Each set flag bit adds an optional field that is skipped: two bytes for 0x80 and 0x20,
		// and a length-prefixed run for 0x40.
		if ((flags & 0x80) != 0)
			in.seek(in.getFilePointer() + 2);
		if ((flags & 0x40) != 0)
			in.seek(in.getFilePointer() + readByte(in));
		if ((flags & 0x20) != 0)
			in.seek(in.getFilePointer() + 2);
		if (readByte(in) != 0x04)
			return esdsData;
		readDescriptorLength(in);
		in.seek(in.getFilePointer() + 13); // object type, stream type, buffer size, max and average bitrate
		if (readByte(in) != 0x05)
			return esdsData;
		int len = readDescriptorLength(in);
		esdsData.specData = new byte[len];
		in.read(esdsData.specData, 0, len);
		return esdsData;
	}
}
