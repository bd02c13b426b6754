package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.util.List;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerVP8Test
{
	@Test
	public void keyFrameComesFromThePayloadHeaderOfTheFirstPartition() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = capture.createTrack("vp8", 90000);
		track.setWaitForFirstEnd(false);
		RTPDePacketizerVP8 depacketizer = new RTPDePacketizerVP8();
		RTPDePacketizerRFC3984H264Test.start(depacketizer, track);

		byte[][] packets = {
			// key frame (payload header lowest bit clear) in two packets, the second one of partition 0
			RTPDePacketizerRFC3984H264Test.rtp(1, 90000, false, 0x10, 0x50, 0x01),
			RTPDePacketizerRFC3984H264Test.rtp(2, 90000, true, 0x00, 0x02),
			// inter frame (lowest bit set) whose last packet is of partition 1
			RTPDePacketizerRFC3984H264Test.rtp(3, 93000, false, 0x10, 0x31, 0x04),
			RTPDePacketizerRFC3984H264Test.rtp(4, 93000, true, 0x01, 0x05)};
		for (byte[] packet : packets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = capture.snapshot();
		assertEquals(2, frames.size());
		assertArrayEquals(new byte[]{0x18, 1, 0, 0, 0, 0x50, 0x01, 0x02}, frames.get(0).data.toByteArray());
		assertArrayEquals(new byte[]{0x28, 1, 0, 0, 0, 0x31, 0x04, 0x05}, frames.get(1).data.toByteArray());
	}
}
