package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRTCPSender;

import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	static void setField(Class<?> cls, Object target, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	// where the SDP fmtp parse stops (its key names are hidden): AAC-hbr, 13-bit AU size and 3-bit AU index/index delta,
	// in the fields that the AU-header loop reads them from (size from indexLength, the first index from firstIndexLength)
	static RTPDePacketizerMPEG4AAC aacHbrDePacketizer(RTPTrack track) throws Exception
	{
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.init(null, new RTPDePacketizerItem("aac", RTPDePacketizerMPEG4AAC.class.getName()));
		setField(RTPDePacketizerMPEG4AAC.class, depacketizer, "indexLength", 13);
		setField(RTPDePacketizerMPEG4AAC.class, depacketizer, "firstIndexLength", 3);
		setField(RTPDePacketizerMPEG4AAC.class, depacketizer, "indexDeltaLength", 3);
		setField(RTPDePacketizerMPEG4AAC.class, depacketizer, "configured", true);
		depacketizer.startup(track);
		return depacketizer;
	}

	static RTPTrack audioTrack(RTPTestStream capture, String name) throws Exception
	{
		RTPTrack track = capture.createTrack(name, 44100);
		track.setTrackType(8);
		return track;
	}

	static byte[] au(int first, int length)
	{
		byte[] au = new byte[length];
		for (int i = 0; i < length; i++)
			au[i] = (byte)(first + i);
		return au;
	}

	// RFC 3640 payload: AU-headers-length in bits, one 16-bit AU header (size << 3 | index) per AU, then the AUs
	static byte[] aacPacket(int seq, long timestamp, byte[]... aus) throws Exception
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(new byte[]{0, (byte)(16 * aus.length)});
		for (byte[] au : aus)
			payload.write(new byte[]{(byte)(au.length >> 5), (byte)(au.length << 3)});
		for (byte[] au : aus)
			payload.write(au);
		byte[] bytes = payload.toByteArray();
		int[] ints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			ints[i] = bytes[i] & 0xff;
		return RTPDePacketizerRFC3984H264Test.rtp(seq, timestamp, true, ints);
	}

	static List<RTPTestStream.Frame> aacFrames(RTPTestStream capture, int secondByte)
	{
		List<RTPTestStream.Frame> frames = new ArrayList<RTPTestStream.Frame>();
		for (RTPTestStream.Frame frame : capture.snapshot())
		{
			byte[] data = frame.data.toByteArray();
			if (data[0] == (byte)0xaf && data[1] == secondByte)
				frames.add(frame);
		}
		return frames;
	}

	static byte[] flv(byte[] au)
	{
		byte[] data = new byte[au.length + 2];
		data[0] = (byte)0xaf;
		data[1] = 1;
		System.arraycopy(au, 0, data, 2, au.length);
		return data;
	}

	@Test
	public void aacHbrPacketsBecomeFramesWithSenderReportTimecodes() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = audioTrack(capture, "mic");
		// AAC LC, 44.1 kHz, stereo: the config the fmtp would carry
		track.setCodecConfig(new byte[]{0x12, 0x10});
		RTPDePacketizerMPEG4AAC depacketizer = aacHbrDePacketizer(track);

		// NTP 10 s corresponds to RTP time 44100, so RTP time 44100 + n is 10000 + n * 1000 / 44100 ms
		byte[] sr = RTPDePacketizerRFC3984H264Test.senderReport(10, 44100);
		depacketizer.handleRTCPPacket(null, track, sr, 0, sr.length);

		byte[] au1 = au(0x21, 9);
		byte[] au2 = au(0x31, 7);
		byte[] au3 = au(0x41, 8);
		byte[] au4 = au(0x51, 10);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(aacPacket(100, 44100, au1));
		packets.add(aacPacket(101, 45124, au2, au3));
		// 102 (RTP time 46148 + 1024) is lost
		packets.add(aacPacket(103, 48196, au4));
		for (byte[] packet : packets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> config = aacFrames(capture, 0);
		assertEquals(1, config.size());
		assertEquals(10000, config.get(0).timecode);
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, 0x10}, config.get(0).data.toByteArray());

		List<RTPTestStream.Frame> frames = aacFrames(capture, 1);
		assertEquals(4, frames.size());
		long[] timecodes = {10000, 10023, 10046, 10092};
		byte[][] aus = {au1, au2, au3, au4};
		for (int i = 0; i < 4; i++)
		{
			assertEquals(timecodes[i], frames.get(i).timecode);
			assertArrayEquals(flv(aus[i]), frames.get(i).data.toByteArray());
		}
	}

	@Test
	public void compositionTimeDeltaCountsFromThePacketTimestamp() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = audioTrack(capture, "mic");
		RTPDePacketizerMPEG4AAC depacketizer = aacHbrDePacketizer(track);
		setField(RTPDePacketizerMPEG4AAC.class, depacketizer, "ctsDeltaLength", 16);
		byte[] sr = RTPDePacketizerRFC3984H264Test.senderReport(10, 44100);
		depacketizer.handleRTCPPacket(null, track, sr, 0, sr.length);

		// AU headers (50 bits): AU 1 size 9, index 0, no CTS; AU 2 size 7, index delta 0, CTS delta 1024
		long headers = ((((9L << 4) << 13 | 7) << 4 | 1) << 16 | 1024) << 6;
		int[] payload = new int[2 + 7 + 16];
		payload[1] = 50;
		for (int i = 0; i < 7; i++)
			payload[2+i] = (int)(headers >> (48 - 8*i)) & 0xff;
		byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(100, 44100, true, payload);
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = aacFrames(capture, 1);
		assertEquals(2, frames.size());
		assertEquals(10000, frames.get(0).timecode);
		assertEquals(10023, frames.get(1).timecode);
	}

	@Test
	public void framesSplitIntoRTPAndReassemble() throws Exception
	{
		RTPTestStream sendCapture = new RTPTestStream();
		byte[] config = {(byte)0xaf, 0, 0x12, 0x10};
		sendCapture.audioCodecConfig = new AMFPacket(8, 1, config.length);
		sendCapture.audioCodecConfig.addData(config, 0, config.length);
		RTPTrack sendTrack = audioTrack(sendCapture, "source");
		sendTrack.setInterleaved(true);
		sendTrack.setRTPOutPortNum(0);
		sendTrack.setRTCPOutPortNum(1);
		sendTrack.setRTCP(true);

		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		setField(RTPPacketizerBase.class, packetizer, "rtcpSender", new RTPPacketizerRTCPSender());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, sendTrack.getRTPStream().getStream(), sendTrack, sendCapture.audioCodecConfig, 0);
		byte[][] aus = new byte[6][];
		for (int i = 0; i < aus.length; i++)
		{
			aus[i] = au(0x10 * i + 1, 100 + 50 * i);
			byte[] data = flv(aus[i]);
			AMFPacket packet = new AMFPacket(8, 1, data.length);
			packet.addData(data, 0, data.length);
			packetizer.handleAMFPacket(wire, sendTrack.getRTPStream().getStream(), sendTrack, packet, Math.round(i * 1024 * 1000 / 44100.0));
		}
		packetizer.flushPackets(wire, sendTrack.getRTPStream().getStream(), sendTrack);

		List<byte[]> senderReports = RTPTestStream.interleavedPackets(wire.toByteArray(), 1);
		List<byte[]> rtpPackets = RTPTestStream.interleavedPackets(wire.toByteArray(), 0);
		assertEquals(1, senderReports.size());
		// four AUs grouped in the first packet (AU-headers-length 64 bits), the last two in the second
		assertEquals(2, rtpPackets.size());
		assertArrayEquals(new byte[]{0, 64, 3, 0x20}, Arrays.copyOfRange(rtpPackets.get(0), 12, 16));
		assertEquals(4096, ((rtpPackets.get(1)[6] & 0xff) << 8) | (rtpPackets.get(1)[7] & 0xff));

		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = audioTrack(capture, "received");
		RTPDePacketizerMPEG4AAC depacketizer = aacHbrDePacketizer(track);
		depacketizer.handleRTCPPacket(null, track, senderReports.get(0), 0, senderReports.get(0).length);
		for (byte[] packet : rtpPackets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = aacFrames(capture, 1);
		assertEquals(aus.length, frames.size());
		for (int i = 0; i < aus.length; i++)
		{
			assertArrayEquals(flv(aus[i]), frames.get(i).data.toByteArray());
			assertEquals(i * 1024 * 1000 / 44100, frames.get(i).timecode - frames.get(0).timecode);
		}
	}
}
