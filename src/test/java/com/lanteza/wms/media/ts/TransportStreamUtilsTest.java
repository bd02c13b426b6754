package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	static byte[] head(byte[] packet, int offset, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(packet, offset, b, 0, len);
		return b;
	}

	@Test
	public void patAndPmtPacketsCarryTheProgramAndItsStreams()
	{
		byte[] block = new byte[12 + 2 * 188];
		TransportStreamUtils.fillPAT(block, 12, 0);
		assertArrayEquals(bytes(0x47, 0x40, 0x00, 0x10, 0x00, 0x00, 0xb0, 0x0d, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00, 0x2a, 0xb1, 0x04, 0xb2, 0xff), head(block, 12, 22));

		int videoType = TransportStreamUtils.videoCodecToStreamType(7);
		int audioType = TransportStreamUtils.audioCodecToStreamType(10, 2);
		TransportStreamUtils.fillPMT(block, 12 + 188, 0, 0x100, 0x101, videoType, audioType);
		assertArrayEquals(bytes(0x47, 0x50, 0x00, 0x10, 0x00, 0x02, 0xb0, 0x17, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x00,
				0x1b, 0xe1, 0x00, 0xf0, 0x00, 0x0f, 0xe1, 0x01, 0xf0, 0x00, 0x2f, 0x44, 0xb9, 0x9b, 0xff), head(block, 12 + 188, 32));
		assertEquals((byte)0xff, block[block.length - 1]);
	}

	@Test
	public void audioOnlyProgramTakesItsClockFromTheAudio()
	{
		byte[] block = new byte[188];
		TransportStreamUtils.fillPMT(block, 0, 5, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(-1), TransportStreamUtils.audioCodecToStreamType(2, 34));
		assertEquals(0x15, block[3]); // continuity counter 5
		assertEquals(0x12, block[7]); // section length: one stream entry
		assertEquals((byte)0xe1, block[13]); // PCR PID 0x101
		assertEquals(0x01, block[14]);
		assertEquals(0x03, block[17]); // MPEG audio
	}
}
