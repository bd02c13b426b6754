package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MP3UtilsTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes a frame
	static final byte[] HEADER = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x64};
	static final int FRAME_LENGTH = 417;

	static byte[] frames(int junk, int count)
	{
		byte[] data = new byte[junk + count * FRAME_LENGTH];
		for (int i = 0; i < junk; i++)
			data[i] = (byte)(0x11 * i);
		// a false sync word in the junk, not followed by a frame one frame length later
		System.arraycopy(HEADER, 0, data, 3, 4);
		for (int i = 0; i < count; i++)
			System.arraycopy(HEADER, 0, data, junk + i * FRAME_LENGTH, 4);
		return data;
	}

	@Test
	public void firstChunkSyncsOnTwoConsecutiveFrames()
	{
		byte[] data = frames(100, 4);
		assertEquals(100, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 128000));
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[600], 0, 600, -1));
	}

	@Test
	public void layerAndObjectTypeComeFromTheFrameHeader()
	{
		// FLV audio tag: one byte of audio flags, then the MP3 frame
		byte[] tag = new byte[1 + FRAME_LENGTH];
		tag[0] = 0x2f;
		System.arraycopy(HEADER, 0, tag, 1, 4);
		int layer = MP3Utils.getLayer(tag, 1, tag.length - 1);
		assertEquals(3, layer);
		assertEquals(34, MP3Utils.layerToObjectType(layer));
	}
}
