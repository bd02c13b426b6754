package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class RTPPacketizerMPEG4AACTest
{
	@Test
	public void rtpmapSeparatesClockRateAndChannels()
	{
		// AAC sequence header: AAC-LC, 44100 Hz, stereo
		byte[] data = new byte[]{(byte)0xaf, 0, 0x12, 0x10};
		AMFPacket codecConfig = new AMFPacket(8, 1, data.length);
		codecConfig.addData(data, 0, data.length);

		String sdp = new RTPPacketizerMPEG4AAC().getDescribeInfo(null, null, null, codecConfig, 1, 0).getSDPStr();

		assertTrue(sdp, sdp.contains("44100/2"));
	}
}
