package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AC3UtilsTest
{
	@Test
	public void syncFrameHeaderParsesIntoRateChannelsAndSize()
	{
		// sync word, crc1, fscod 48 kHz with frmsizecod 20 (192 kbit/s), bsid 8, bsmod 0, acmod 2/0, lfe off
		byte[] header = {0x0b, 0x77, 0x00, 0x00, 0x14, 0x40, 0x40, 0x00};
		AC3Frame frame = AC3Utils.decodeAC3Frame(header, 0, header.length);
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(768, frame.getFrameSize());
		assertEquals(1536, frame.getSamplesPerFrame());
		// dac3 box payload: fscod, bsid, bsmod, acmod, lfeon, bit_rate_code
		assertArrayEquals(new byte[]{0x10, 0x11, 0x40}, AC3Utils.getCodecConfig(frame));
	}

	@Test
	public void oddFrameSizeCodeAt44kHzAddsAWord()
	{
		// fscod 44.1 kHz, frmsizecod 21, acmod 3/2 with lfe: 5.1
		byte[] header = {0x0b, 0x77, 0x00, 0x00, 0x55, 0x40, (byte)0xe1, 0x00};
		AC3Frame frame = AC3Utils.decodeAC3Frame(header, 0, header.length);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(836, frame.getFrameSize());
		assertEquals(6, frame.getChannels());
		assertNull(AC3Utils.decodeAC3Frame(new byte[]{0x0b, 0x78, 0, 0, 0x14, 0x40, 0x40, 0}, 0, 8));
	}
}
