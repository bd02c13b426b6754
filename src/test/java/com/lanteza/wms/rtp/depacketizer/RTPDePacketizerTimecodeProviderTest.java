package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

// after a sender report and one RTP packet, the depacketizer tells the RTCP event listeners the packet's time
public class RTPDePacketizerTimecodeProviderTest
{
	// NTP 10 s corresponds to RTP time one second's worth of units, so the packet at two seconds' worth is 11000 ms
	static long adjTimecodeAfterOnePacket(IRTPDePacketizer depacketizer, int timescale, boolean audio, int... payload) throws Exception
	{
		RTPTrack track = new RTPTestStream().createTrack("track", timescale);
		track.setTrackType(audio ? 8 : 9);
		RTPDePacketizerRFC3984H264Test.start(depacketizer, track);
		byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(100, 2 * timescale, true, payload);
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		return ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track);
	}

	@Test
	public void adpcm() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerADPCM(), 8000, true, 1, 2, 3, 4));
	}

	@Test
	public void g711() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerG711ALaw(), 8000, true, 1, 2, 3, 4));
	}

	@Test
	public void speex() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerSpeex(), 16000, true, 1, 2, 3, 4));
	}

	@Test
	public void h263() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2190H263(), 90000, false, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	@Test
	public void mp3() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2250MP3(), 90000, true, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	@Test
	public void mpeg2() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC2250MPEG2(), 90000, false, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	@Test
	public void mpeg4() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerRFC3106MPEG4(), 90000, false, 0, 0, 1, 0xb6, 0, 0));
	}

	@Test
	public void screenCodec() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerScreenCodec(), 90000, false, 0x60, 0, 1, 2));
	}

	@Test
	public void sorensonVideo3() throws Exception
	{
		assertEquals(11000, adjTimecodeAfterOnePacket(new RTPDePacketizerSorensonVideo3(), 90000, false, 0, 0, 0, 0));
	}
}
