/*
 * Sends FLV H.264 video packets through RTPPacketizerRFC3984H264 into an RTSP-interleaved byte
 * stream. It then splits that stream by channel and feeds it to the H.264 depacketizer. The test
 * checks how NAL units were split or grouped into RTP packets, and that the frames rebuilt on the
 * receive side hold the original NAL units.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	/**
	 * Byte 0 is the given NAL header. The rest is filler i * 7 + header, wrapped to a byte, so
	 * each NAL's bytes are recognizable.
	 */
	static byte[] nal(int header, int length)
	{
		byte[] nal = new byte[length];
		nal[0] = (byte)header;
		for (int i = 1; i < length; i++)
			nal[i] = (byte)(i * 7 + header);
		return nal;
	}

	/**
	 * Builds an FLV video body: frame byte, AVC packet type, and a 3-byte composition time of 0.
	 * For type 1, each NAL gets a 4-byte big-endian length. Type 0 copies the config record as is.
	 */
	static AMFPacket videoPacket(int firstByte, int secondByte, byte[]... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte)firstByte, (byte)secondByte, 0, 0, 0});
		for (byte[] part : parts)
		{
			if (secondByte == 1)
				out.write(new byte[]{(byte)(part.length >> 24), (byte)(part.length >> 16), (byte)(part.length >> 8), (byte)part.length});
			out.write(part);
		}
		byte[] data = out.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/**
	 * The expected form of a NAL inside a received frame: a 4-byte big-endian length, then the
	 * bytes.
	 */
	static byte[] lengthPrefixed(byte[] nal)
	{
		byte[] out = new byte[nal.length + 4];
		out[0] = (byte)(nal.length >> 24);
		out[1] = (byte)(nal.length >> 16);
		out[2] = (byte)(nal.length >> 8);
		out[3] = (byte)nal.length;
		System.arraycopy(nal, 0, out, 4, nal.length);
		return out;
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
	public void framesSplitIntoRTPAndReassemble() throws Exception
	{
		// baseline SPS for 320x240
		byte[] sps = new byte[]{0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4};
		byte[] pps = new byte[]{0x68, (byte)0xce, 0x38, (byte)0x80};
		byte[] idr = nal(0x65, 3000);
		byte[] sliceB1 = nal(0x41, 30);
		byte[] sliceB2 = nal(0x41, 40);
		// An avcC configuration record wrapping the same 8-byte SPS and 4-byte PPS as above.
		byte[] avcc = new byte[]{1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x38, (byte)0x80};

		RTPTestStream sendCapture = new RTPTestStream();
		RTPTrack sendTrack = sendCapture.createTrack("source", 90000);
		sendTrack.setInterleaved(true);
		sendTrack.setRTPOutPortNum(0);
		sendTrack.setRTCPOutPortNum(1);
		sendTrack.setRTCP(true);

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		// Set directly, because the field is reachable from this package. With it, the packetizer
		// writes the single sender report counted below.
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The config goes first, then an IDR access unit at 0 ms and frames at 40, 80 and 120 ms.
		packetizer.handleAMFPacket(wire, null, sendTrack, videoPacket(0x17, 0, avcc), 0);
		packetizer.handleAMFPacket(wire, null, sendTrack, videoPacket(0x17, 1, sps, pps, idr), 0);
		packetizer.handleAMFPacket(wire, null, sendTrack, videoPacket(0x27, 1, sliceB1, sliceB2), 40);
		packetizer.handleAMFPacket(wire, null, sendTrack, videoPacket(0x27, 1, nal(0x41, 10)), 80);
		packetizer.handleAMFPacket(wire, null, sendTrack, videoPacket(0x27, 1, nal(0x41, 12)), 120);

		RTPTestStream capture = new RTPTestStream();
		RTPTrack track = capture.createTrack("received", 90000);
		// No marker packet comes before the first RTP packet, so the track does not wait for one.
		track.setWaitForFirstEnd(false);
		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		depacketizer.init(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		depacketizer.startup(track);

		byte[] bytes = wire.toByteArray();
		List<byte[]> rtpPackets = new ArrayList<byte[]>();
		int senderReports = 0;
		int pos = 0;
		// Interleaved framing: '$', channel byte, 16-bit big-endian length, then the packet. The
		// loop must end exactly at the end of the stream, as checked after it.
		while (pos + 4 <= bytes.length)
		{
			assertEquals('$', bytes[pos]);
			int channel = bytes[pos+1];
			int length = ((bytes[pos+2] & 0xff) << 8) | (bytes[pos+3] & 0xff);
			byte[] packet = new byte[length];
			System.arraycopy(bytes, pos + 4, packet, 0, length);
			pos += 4 + length;
			if (channel == 1)
			{
				assertEquals((byte)200, packet[1]);
				senderReports++;
				// The sender report is handled as soon as it is read from the wire, before any RTP
				// packet that follows it.
				depacketizer.handleRTCPPacket(null, track, packet, 0, packet.length);
			}
			else
			{
				rtpPackets.add(packet);
				depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
			}
		}
		assertEquals(bytes.length, pos);
		assertEquals(1, senderReports);

		// SPS, PPS, three FU-A fragments of the IDR, one STAP-A, two single NAL units
		assertEquals(8, rtpPackets.size());
		// Byte 12 is the first payload byte after the 12-byte header: the FU indicator, type 28
		// (FU-A).
		assertEquals(28, rtpPackets.get(2)[12] & 0x1f);
		// The first FU header has the start bit and NAL type 5. Packet 4's header has the end bit
		// instead.
		assertEquals(0x80 | 5, rtpPackets.get(2)[13] & 0xff);
		assertEquals(0x40 | 5, rtpPackets.get(4)[13] & 0xff);
		assertEquals(24, rtpPackets.get(5)[12]);
		// 40 ms at 90 kHz is 3600 ticks, so the STAP-A's timestamp is 40 * 90.
		assertEquals(3600, ((rtpPackets.get(5)[4] & 0xff) << 24) | ((rtpPackets.get(5)[5] & 0xff) << 16) | ((rtpPackets.get(5)[6] & 0xff) << 8) | (rtpPackets.get(5)[7] & 0xff));

		List<RTPTestStream.Frame> frames = new ArrayList<RTPTestStream.Frame>();
		for (RTPTestStream.Frame frame : capture.snapshot())
		{
			if (frame.data.toByteArray()[1] == 1)
				frames.add(frame);
		}
		// Only the IDR frame and the 40 ms frame are expected. The 80 and 120 ms frames are not
		// among them.
		assertEquals(2, frames.size());
		assertTrue(contains(frames.get(0).data.toByteArray(), lengthPrefixed(idr)));
		assertTrue(contains(frames.get(1).data.toByteArray(), lengthPrefixed(sliceB1)));
		assertTrue(contains(frames.get(1).data.toByteArray(), lengthPrefixed(sliceB2)));
		// Timecodes differ by the 40 ms between the two source packets, recovered from the
		// 3600-tick RTP step.
		assertEquals(40, frames.get(1).timecode - frames.get(0).timecode);
	}
}
