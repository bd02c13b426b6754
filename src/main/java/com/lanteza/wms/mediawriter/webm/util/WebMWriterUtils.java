/*
 * Writes variable-length-coded elements into a WebMWriterOutputStream. Each typed writer emits the
 * id, a size with its marker bit, then the payload. Groups of unknown size are opened by
 * pushGroupStart, which reserves eight size bytes, and closed by popGroupStart, which patches
 * those bytes once the children are written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.util.Random;

public class WebMWriterUtils
{
	private static final Random random = new Random();

	private static void writeId(WebMWriterOutputStream out, long id)
	{
		// Uses the fewest bytes, at most four, that hold the id: 0xae takes one byte, 0x1654ae6b
		// takes four.
		int len = 1;
		while (len < 4 && (id >> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >> (8 * i)) & 0xff);
	}

	private static byte[] encodeSize(long size, int len)
	{
		// Automatic length picks the smallest len for which size is below 2^(7·len) - 1: 126 fits
		// in one byte as 0xfe, while 127 needs two, 0x40 0x7f.
		if (len <= 0)
		{
			len = 1;
			while (len < 8 && size >= (1L << (7 * len)) - 1)
				len++;
		}
		byte[] bytes = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[i] = (byte)(size & 0xff);
			size >>= 8;
		}
		// The marker bit's place depends on len; with len 8 it is 0x01.
		bytes[0] |= (byte)(0x80 >> (len - 1));
		return bytes;
	}

	private static void writeElement(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		byte[] size = encodeSize(data.length, 0);
		out.write(size, 0, size.length);
		out.write(data, 0, data.length);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// The offset is out.size(), not getPosition, because putBytes patches the in-memory
		// buffer.
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, out.size());
		out.write(new byte[8], 0, 8);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// The size counts every byte written after the placeholder, so this call must come after
		// all of the group's children.
		out.putBytes(item.getSizeOffset(), encodeSize(out.size() - item.getSizeOffset() - 8, 8));
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		byte[] bytes = encodeSize(size, 0);
		out.write(bytes, 0, bytes.length);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		// Writes the minimal big-endian bytes; zero still writes a single 0x00 byte.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		writeElement(out, id, data);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The mask treats a negative int as unsigned, so -1 is written as the four bytes
		// 0xffffffff.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			data[i] = (byte)(bits & 0xff);
			bits >>>= 8;
		}
		writeElement(out, id, data);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeElement(out, id, value.getBytes());
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeElement(out, id, value);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		// Fills the array from a shared java.util.Random; the length is eight unless one is given.
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		return uuid;
	}
}
