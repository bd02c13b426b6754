package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerRFC3984H264Test
{
	private static final long SSRC = 0x11223344L;

	static byte[] rtp(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4+i] = (byte)(timestamp >> (24 - 8*i));
			packet[8+i] = (byte)(SSRC >> (24 - 8*i));
		}
		for (int i = 0; i < payload.length; i++)
			packet[12+i] = (byte)payload[i];
		return packet;
	}

	static byte[] senderReport(long ntpSeconds, long rtpTimestamp)
	{
		byte[] packet = new byte[28];
		packet[0] = (byte)0x80;
		packet[1] = (byte)200;
		packet[3] = 6;
		for (int i = 0; i < 4; i++)
		{
			packet[4+i] = (byte)(SSRC >> (24 - 8*i));
			packet[8+i] = (byte)(ntpSeconds >> (24 - 8*i));
			packet[16+i] = (byte)(rtpTimestamp >> (24 - 8*i));
		}
		return packet;
	}

	// inits and starts the depacketizer on the track, then gives it a sender report that puts NTP 10 s at RTP time one second's worth of units
	static void start(IRTPDePacketizer depacketizer, RTPTrack track) throws Exception
	{
		depacketizer.init(null, new RTPDePacketizerItem("test", depacketizer.getClass().getName()));
		depacketizer.startup(track);
		byte[] sr = senderReport(10, track.getTimescale());
		depacketizer.handleRTCPPacket(null, track, sr, 0, sr.length);
	}

	static List<RTPTestStream.Frame> naluFrames(RTPTestStream capture, int count) throws Exception
	{
		List<RTPTestStream.Frame> frames = new ArrayList<RTPTestStream.Frame>();
		for (int i = 0; i < 60 && frames.size() < count; i++)
		{
			Thread.sleep(50);
			frames.clear();
			for (RTPTestStream.Frame frame : capture.snapshot())
			{
				byte[] data = frame.data.toByteArray();
				if (data.length > 1 && data[1] == 1)
					frames.add(frame);
			}
		}
		return frames;
	}

	static boolean contains(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i+j] == part[j])
				j++;
			if (j == part.length)
				return true;
		}
		return false;
	}

	@Test
	public void singleNalAndFuAPacketsBecomeFramesWithSenderReportTimecodes() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = capture.createTrack("camera", 90000);

		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerRFC3984H264());
		sorter.init(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		sorter.startup(track);

		// NTP 10 s corresponds to RTP time 90000, so RTP time 90000 + 90 * n is 10000 + n ms
		byte[] sr = senderReport(10, 90000);
		sorter.handleRTCPPacket(null, track, sr, 0, sr.length);

		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(999, 87000, true, 0x41, 0x01));
		packets.add(rtp(1000, 90000, false, 0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4));
		packets.add(rtp(1001, 90000, false, 0x68, 0xce, 0x38, 0x80));
		packets.add(rtp(1002, 90000, true, 0x65, 0x88, 0x84, 0x00, 0x10));
		packets.add(rtp(1003, 93000, false, 0x5c, 0x81, 0x9a, 1, 2));
		packets.add(rtp(1004, 93000, false, 0x5c, 0x01, 3, 4, 5));
		packets.add(rtp(1005, 93000, true, 0x5c, 0x41, 6, 7, 8));
		packets.add(rtp(1006, 96000, false, 0x5c, 0x81, 0x11, 0x12));
		// 1007 (middle of the 96000 frame) is lost
		packets.add(rtp(1008, 96000, true, 0x5c, 0x41, 0x15, 0x16));
		// 1010 arrives before 1009
		packets.add(rtp(1010, 99000, true, 0x5c, 0x41, 0x23, 0x24));
		packets.add(rtp(1009, 99000, false, 0x5c, 0x81, 0x21, 0x22));
		packets.add(rtp(1011, 102000, true, 0x41, 0x31));
		packets.add(rtp(1012, 105000, true, 0x41, 0x32));
		for (byte[] packet : packets)
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = naluFrames(capture, 3);
		sorter.shutdown(track);

		assertEquals(3, frames.size());
		assertEquals(10000, frames.get(0).timecode);
		assertEquals(0x17, frames.get(0).data.toByteArray()[0]);
		assertTrue(contains(frames.get(0).data.toByteArray(), new byte[]{0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0x00, 0x10}));

		assertEquals(10033, frames.get(1).timecode);
		assertEquals(0x27, frames.get(1).data.toByteArray()[0]);
		assertTrue(contains(frames.get(1).data.toByteArray(), new byte[]{0, 0, 0, 10, 0x41, (byte)0x9a, 1, 2, 3, 4, 5, 6, 7, 8}));

		assertEquals(10100, frames.get(2).timecode);
		assertTrue(contains(frames.get(2).data.toByteArray(), new byte[]{0, 0, 0, 5, 0x41, 0x21, 0x22, 0x23, 0x24}));
	}

	@Test
	public void sequenceRolloverIsNotTakenForLoss() throws Exception
	{
		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = capture.createTrack("rollover", 90000);
		track.setWaitForFirstEnd(false);
		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		start(depacketizer, track);

		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(65534, 90000, false, 0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4));
		packets.add(rtp(65535, 90000, false, 0x68, 0xce, 0x38, 0x80));
		packets.add(rtp(0, 90000, true, 0x65, 0x88, 0x84));
		packets.add(rtp(1, 93000, true, 0x41, 0x9a));
		packets.add(rtp(2, 96000, true, 0x41, 0x9b));
		for (byte[] packet : packets)
			depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestStream.Frame> frames = naluFrames(capture, 1);
		assertEquals(1, frames.size());
		assertEquals(10000, frames.get(0).timecode);
		assertTrue(contains(frames.get(0).data.toByteArray(), new byte[]{0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84}));
	}
}
