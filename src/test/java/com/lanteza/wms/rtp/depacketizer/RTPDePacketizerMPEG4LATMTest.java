package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.util.List;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4LATMTest
{
	@Test
	public void trackWithoutConfigGetsOneFromItsRateAndChannels() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = RTPDePacketizerMPEG4AACTest.audioTrack(capture, "mic");
		track.setChannelCount(2);
		RTPDePacketizerMPEG4LATM depacketizer = new RTPDePacketizerMPEG4LATM();
		RTPDePacketizerRFC3984H264Test.start(depacketizer, track);

		// one LATM payload: length byte 5, then the frame
		byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(100, 44100, true, 5, 1, 2, 3, 4, 5);
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// AAC LC, 44.1 kHz, stereo
		List<RTPTestStream.Frame> config = RTPDePacketizerMPEG4AACTest.aacFrames(capture, 0);
		assertEquals(1, config.size());
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, 0x10}, config.get(0).data.toByteArray());
		assertEquals(1, RTPDePacketizerMPEG4AACTest.aacFrames(capture, 1).size());
	}
}
