/*
 * Encodes and decodes the AMF3 variable-length 29-bit integer and the AMF3 string form. The string
 * header packs either a length or a string-table index, with a flag in the low bit. Decoded inline
 * strings are added to the deserialize context's string table so later references resolve.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			// 300 takes this branch: 300 >> 7 = 2 gives 0x82 with the continuation bit set, then
			// 300 & 0x7F gives 0x2C.
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// The fourth byte carries a full 8 bits, so each earlier shift is one larger: 22, 15
			// and 8.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = in.get() & 0xFF;
			// After three continuation bytes, the fourth supplies 8 bits, for 29 bits in all.
			if (i == 3)
				return (value << 8) | b;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return value;
	}

	public static int signExtend(int value)
	{
		// Treats bit 28 as the sign, so 0x1FFFFFFF becomes -1.
		return (value << 3) >> 3;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static void serializeUTF(DataOutputStream out, String str) throws IOException
	{
		byte[] data = str.getBytes("UTF-8");
		// Low bit 1 marks an inline string. Its length counts UTF-8 bytes, not characters.
		serializeInt(out, (data.length << 1) | 0x01);
		out.write(data);
	}

	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int v = deserializeInt(in);
		if ((v & 0x01) == 0)
			return context.getString(v >> 1);

		int len = v >> 1;
		// The empty string is returned without joining the table, so reference indexes count only
		// non-empty strings.
		if (len == 0)
			return "";

		byte[] data = AMFData.readBytes(in, len);
		String str = new String(data, AMFData.UTF8);
		context.addString(str);
		return str;
	}
}
