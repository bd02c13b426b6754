/*
 * Base64 encoding and decoding built on java.util.Base64.
 */
package com.lanteza.util;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String toString(int index, String value)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		// With DONT_BREAK_LINES the output is a single line; otherwise it is broken into lines of
		// 76 characters joined by a single newline.
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String source)
	{
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// output from either encodeBytes form decodes.
		return java.util.Base64.getMimeDecoder().decode(source);
	}
}
