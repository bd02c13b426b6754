package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void adtsHeaderParsesIntoSampleRateAndChannels()
	{
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(2); // AAC LC
		frame.setRateIndex(4); // 44100 Hz
		frame.setChannelIndex(2);
		frame.setSize(371);
		frame.setErrorBitsAbsent(true);

		byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		assertEquals(0xff, adts[0] & 0xff);
		assertEquals(0xf1, adts[1] & 0xff);
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 3, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 4, 1));

		AACFrame decoded = AACUtils.decodeFrame(adts, 0);
		assertEquals(44100, decoded.getSampleRate());
		assertEquals(2, decoded.getChannels());
		assertEquals(371, decoded.getSize());
	}

	@Test
	public void audioSpecificConfigParsesIntoProfileRateAndChannels()
	{
		// AudioSpecificConfig: object type 2 (LC), frequency index 3 (48 kHz), channel configuration 6 (5.1)
		byte[] asc = {(byte)0x11, (byte)0xb0};
		AACFrame frame = AACUtils.decodeAACCodecConfig(asc, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(3, frame.getRateIndex());
		assertEquals(6, frame.getChannelIndex());
		assertEquals(6, frame.getChannels());
		assertEquals(48000, frame.getSampleRate());

		byte[] encoded = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, encoded, 0);
		assertEquals(asc[0], encoded[0]);
		assertEquals(asc[1], encoded[1]);
	}
}
