/*
 * Walks variable-length-coded elements in a WebMRandomAccessReaderBuffer. Each element is an id
 * and a size, both read by readVInt, followed by a payload that readUnsigned or readFloat decode.
 * parseTracks scans a region, descends into nested containers and hands each track entry to
 * parseTrackEntry. parseTrackEntry collects the entry's fields and its optional video and audio
 * groups, then reports them through the context's listener.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

public class WebMReaderParser
{
	/**
	 * The number of leading zero bits in the first byte sets the total length: 0x40 0x05 gives len
	 * 2 and, with the marker stripped, value 5. With keepMarker, 0x81 reads as 0x81; without it,
	 * 0x81 reads as 1.
	 */
	private static long readVInt(WebMRandomAccessReaderBuffer reader, boolean keepMarker)
	{
		int first = reader.read();
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		long value = keepMarker ? first : (first & (0xff >> len));
		for (int i = 1; i < len; i++)
			value = (value << 8) | reader.read();
		return value;
	}

	/**
	 * Big-endian unsigned read; an empty array gives 0, and bytes beyond eight push the high ones
	 * out.
	 */
	private static long readUnsigned(byte[] data)
	{
		long value = 0;
		for (int i = 0; i < data.length; i++)
			value = (value << 8) | (data[i] & 0xff);
		return value;
	}

	/**
	 * Four bytes are read as a float; any other length is read as a double built from the same
	 * big-endian bits.
	 */
	private static double readFloat(byte[] data)
	{
		if (data.length == 4)
			return Float.intBitsToFloat((int)readUnsigned(data));
		return Double.longBitsToDouble(readUnsigned(data));
	}

	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext ctx, int len)
	{
		// The limit is clamped to the buffer end, so a declared length running past it stops at
		// getEnd.
		int limit = Math.min(reader.getEnd(), reader.getPosition() + len);
		while (reader.getPosition() < limit)
		{
			long id = readVInt(reader, true);
			long size = readVInt(reader, false);
			int end = (int)Math.min(reader.getEnd(), reader.getPosition() + size);
			if (id == 0x1654ae6bL)
				parseTracks(reader, ctx, end - reader.getPosition());
			else if (id == 0xae)
				parseTrackEntry(reader, ctx, end);
			// Jumping to end after every child lets nested parsers leave the cursor anywhere, and
			// skips elements with unknown ids whole.
			reader.setPosition(end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext ctx, int end)
	{
		int start = reader.getPosition();
		long number = 0, uid = 0, duration = 0;
		String codecId = null, codecName = null;
		byte[] codecPrivate = null;
		long[] video = null;
		double frameRate = 0.0;
		boolean interlaced = false;
		double[] audio = null;
		long channels = 1, bitDepth = 0;
		while (reader.getPosition() < end)
		{
			long id = readVInt(reader, true);
			int size = (int)readVInt(reader, false);
			// Ids 0xe0 and 0xe1 open groups whose children are read here in place. A video group
			// starts as eight zeros; an audio group starts with 8000.0 and a zero output rate.
			if (id == 0xe0 || id == 0xe1)
			{
				int groupEnd = reader.getPosition() + size;
				if (id == 0xe0)
					video = new long[8];
				else
					audio = new double[]{8000.0, 0.0};
				while (reader.getPosition() < groupEnd)
				{
					long subId = readVInt(reader, true);
					byte[] data = reader.read((int)readVInt(reader, false));
					// Video slots 0 to 3 hold pixel width, pixel height, display width and display
					// height. Only 0x54aa, 0x54bb, 0x54cc and 0x54dd pass the equal-nibble test;
					// the nibble minus 0x0a picks slot 4 to 7, so 0x54cc lands in slot 6.
					if (subId == 0xb0)
						video[0] = readUnsigned(data);
					else if (subId == 0xba)
						video[1] = readUnsigned(data);
					else if (subId == 0x54b0)
						video[2] = readUnsigned(data);
					else if (subId == 0x54ba)
						video[3] = readUnsigned(data);
					else if (subId >= 0x54aa && subId <= 0x54dd && (subId & 0x0f) == ((subId >> 4) & 0x0f))
						video[4 + (int)(((subId >> 4) & 0x0f) - 0x0a)] = readUnsigned(data);
					else if (subId == 0x2383e3)
						frameRate = readFloat(data);
					else if (subId == 0x9a)
						interlaced = readUnsigned(data) != 0;
					else if (subId == 0xb5)
						audio[0] = readFloat(data);
					else if (subId == 0x78b5)
						audio[1] = readFloat(data);
					else if (subId == 0x9f)
						channels = readUnsigned(data);
					else if (subId == 0x6264)
						bitDepth = readUnsigned(data);
				}
				// The group's bytes were already consumed above, so the generic read below must be
				// skipped.
				continue;
			}
			byte[] data = reader.read(size);
			// Unmatched ids are read and dropped; the two string fields are decoded with the
			// platform default charset.
			if (id == 0xd7)
				number = readUnsigned(data);
			else if (id == 0x73c5)
				uid = readUnsigned(data);
			else if (id == 0x23e383)
				duration = readUnsigned(data);
			else if (id == 0x86)
				codecId = new String(data);
			else if (id == 0x258688)
				codecName = new String(data);
			else if (id == 0x63a2)
				codecPrivate = data;
		}
		// The listener is checked only after the loop, so the entry is always consumed up to end.
		WebMReaderParserNotifyBase listener = ctx.getParserListener();
		if (listener == null)
			return;
		// Rewinding re-reads the whole entry, end - start bytes, as onTrack's raw data, which
		// leaves the cursor back at end.
		reader.setPosition(start);
		listener.onTrack(number, uid, reader.read(end - start), duration, codecId, codecName, codecPrivate);
		if (video != null)
		{
			// A zero display size falls back to the pixel size: width 640 with no display width
			// reports 640.
			long displayWidth = video[2] > 0 ? video[2] : video[0];
			long displayHeight = video[3] > 0 ? video[3] : video[1];
			listener.onTrackVideo(video[0], video[1], displayWidth, displayHeight, new long[]{video[4], video[5], video[6], video[7]}, frameRate, interlaced);
		}
		// A zero output rate falls back to the sampling rate, so the defaults report 8000.0 twice.
		if (audio != null)
			listener.onTrackAudio(audio[0], audio[1] > 0.0 ? audio[1] : audio[0], channels, bitDepth);
	}
}
