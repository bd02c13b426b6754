/*
 * Converts between integers and big- or little-endian byte runs, between bytes and lower-case hex,
 * and between bytes and one-char-per-byte strings. Every integer path ends in longToByteArray or
 * byteArrayToLong.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The 26 lower-case letters, the 26 upper-case letters and the 10 digits.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		// The int is widened with sign extension, so -1 written with len 6 gives six 0xFF bytes.
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Big-endian order puts the highest of the len low-order bytes first: 0x01020304 with
			// len 4 gives 01 02 03 04, and with len 2 only 03 04 survive.
			int shift = littleEndian ? i << 3 : (len - 1 - i) << 3;
			buf[offset + i] = (byte)(value >>> shift);
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// The cast restores the sign for two bytes: {0xFF, 0xFF} gives -1 here but 65535 from
		// byteArrayToInt.
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			// Each step shifts in the next byte as unsigned, so there is no sign extension: {0x01,
			// 0x02} gives 258 big-endian and 513 little-endian. Bytes beyond the eighth push the
			// first ones out.
			value = (value << 8) | (buf[index] & 0xFF);
		}
		return value;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Reads two bytes at the buffer's position, advancing it, and masks away the sign: 0xFFFF
		// gives 65535.
		return buffer.getShort() & 0xFFFF;
	}

	public static String encodeHexString(byte[] buf)
	{
		return buf == null ? null : encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuffer strBuff = new StringBuffer(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			strBuff.append(HEX[(buf[i] >> 4) & 0x0F]);
			strBuff.append(HEX[buf[i] & 0x0F]);
		}
		return strBuff.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		// Uses two characters per byte, so a trailing odd character is ignored; a pair that is not
		// hex makes parseInt throw NumberFormatException.
		byte[] buf = new byte[str.length() / 2];
		for (int i = 0; i < buf.length; i++)
			buf[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buf;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		StringBuffer strBuff = new StringBuffer(len);
		for (int i = offset; i < offset + len; i++)
			strBuff.append((char)(buf[i] & 0xFF));
		return strBuff.toString();
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null on either side, or a buffer shorter than the prefix, never matches; an empty
		// prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}
}
