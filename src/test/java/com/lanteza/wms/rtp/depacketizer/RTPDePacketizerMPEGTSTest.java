package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	// a 20-byte ADTS frame (AAC LC, 44.1 kHz, stereo, no CRC) with 13 payload bytes from first on
	static byte[] adts(int first)
	{
		byte[] frame = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 2, (byte)0x9f, (byte)0xfc, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i = 7; i < frame.length; i++)
			frame[i] = (byte)(first + i);
		return frame;
	}

	// one TS packet of PID 0x101 holding a whole audio PES packet, padded by adaptation field stuffing
	static byte[] tsAudioPes(int cc, long pts, byte[] payload)
	{
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		int stuffing = 188 - 4 - 1 - 14 - payload.length;
		ts.write(new byte[]{0x47, 0x41, 0x01, (byte)(0x30 | cc), (byte)stuffing, 0}, 0, 6);
		for (int i = 1; i < stuffing; i++)
			ts.write(0xff);
		int pesLength = 3 + 5 + payload.length;
		ts.write(new byte[]{0, 0, 1, (byte)0xc0, (byte)(pesLength >> 8), (byte)pesLength, (byte)0x80, (byte)0x80, 5,
			(byte)(0x21 | ((pts >> 29) & 0x0e)), (byte)(pts >> 22), (byte)((pts >> 14) | 1), (byte)(pts >> 7), (byte)((pts << 1) | 1)}, 0, 14);
		ts.write(payload, 0, payload.length);
		return ts.toByteArray();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void unalignedAACKeepsTheUnparsedTailAfterStrayBytes() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = capture.createTrack("ts", 90000);
		RTPDePacketizerMPEGTS depacketizer = new RTPDePacketizerMPEGTS();
		depacketizer.init(null, new RTPDePacketizerItem("ts", RTPDePacketizerMPEGTS.class.getName()));
		depacketizer.startup(track);

		// the stream-type table that the PMT is matched against is empty, so set what the PMT of an AAC stream on PID 0x101 would
		RTPTrack audioTrack = new RTPTrack("audio");
		audioTrack.setStream(track.getStream());
		audioTrack.setTrackType(8);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEGTS.class, depacketizer, "audioTrack", audioTrack);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEGTS.class, depacketizer, "audioPid", 0x101);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEGTS.class, depacketizer, "audioCodec", 10);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEGTS.class, depacketizer, "audioAligned", false);

		byte[] a = adts(0x10), b = adts(0x30), c = adts(0x50), d = adts(0x70);
		// frame a, two stray bytes and the first six bytes of frame b; then the rest of b, c and d
		byte[][] packets = {
			tsAudioPes(0, 900000, concat(a, new byte[2], Arrays.copyOf(b, 6))),
			tsAudioPes(1, 901800, concat(Arrays.copyOfRange(b, 6, 20), c, d))};
		for (byte[] packet : packets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = RTPDePacketizerMPEG4AACTest.aacFrames(capture, 1);
		assertEquals(2, frames.size());
		assertArrayEquals(RTPDePacketizerMPEG4AACTest.flv(Arrays.copyOfRange(b, 7, 20)), frames.get(0).data.toByteArray());
		assertArrayEquals(RTPDePacketizerMPEG4AACTest.flv(Arrays.copyOfRange(c, 7, 20)), frames.get(1).data.toByteArray());
	}
}
