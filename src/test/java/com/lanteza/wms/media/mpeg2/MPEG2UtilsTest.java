package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// sequence header 1280x720, aspect ratio index 1 (square samples), 25 fps, no quant matrices
	@Test
	public void squareSampleAspectKeepsTheFrameWidthForDisplay()
	{
		byte[] header = {0, 0, 1, (byte)0xB3, 0x50, 0x02, (byte)0xD0, 0x13, 0, 0, 0, 0};
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(header, 0, header.length);
		assertEquals(1280, info.frameWidth);
		assertEquals(720, info.displayHeight);
		assertEquals(1280, info.displayWidth);
	}
}
