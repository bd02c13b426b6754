/*
 * Runs the whole receive path over loopback UDP. An application instance and a publishing RTP
 * stream are set up, with one H.264 and one AAC track bound to their depacketizers. Sender
 * reports, then RTP datagrams, go to the tracks' ports. The test checks the packets that reach the
 * live media stream, with their absolute timecodes. Order matters: the depacketizers are
 * registered before the tracks are set up, record and the licence pass come before play, and each
 * sender report is answered before any media is sent.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.live.MediaStreamLive;

import org.junit.Test;

public class RTPReceiveLiveStreamTest
{
	/**
	 * Type 9 is video and 8 is audio. dePacketizer is the key registered in the context's
	 * depacketizer list. Setting waitForFirstEnd to false lets the first packets count, although
	 * no marker packet precedes them.
	 */
	static RTPTrack bindTrack(RTPStream rtpStream, String trackId, int type, int timescale, String dePacketizer)
	{
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(timescale);
		track.setHost("127.0.0.1");
		track.setWaitForFirstEnd(false);
		track.setRTPDePacketizerName(dePacketizer);
		track.setup(new RTPRequestStatus(), null);
		return track;
	}

	// sends the sender report and waits for the receiver report the RTCP port answers with
	static void senderReport(DatagramSocket sender, int port, long rtpTimestamp) throws Exception
	{
		byte[] sr = RTPDePacketizerRFC3984H264Test.senderReport(10, rtpTimestamp);
		// The sender is bound to loopback, so its local address is where the track listens.
		sender.send(new DatagramPacket(sr, sr.length, sender.getLocalAddress(), port));
		// receive throws SocketTimeoutException after the 5 s timeout set on the socket. Waiting
		// for the reply keeps each report ahead of the RTP datagrams sent afterwards.
		sender.receive(new DatagramPacket(new byte[64], 64));
	}

	static List<AMFPacket> frames(List<AMFPacket> packets, int type)
	{
		List<AMFPacket> frames = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
			if (packet.getType() == type && packet.getSecondByte() == 1)
				frames.add(packet);
		return frames;
	}

	@Test
	public void h264AndAacDatagramsBecomeLiveStreamPackets() throws Exception
	{
		// the start sets MINA's buffers before it stops at the licence step
		try
		{
			Server.getInstance().startServer();
		}
		catch (RuntimeException e)
		{
		}
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("rtp-receive");
		// These keys must exist before bindTrack, since setup looks up the names "h264" and "aac".
		appInstance.getVHost().getRTPContext().getDePacketizerList().put("h264", new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		appInstance.getVHost().getRTPContext().getDePacketizerList().put("aac", new RTPDePacketizerItem("aac", RTPDePacketizerMPEG4AAC.class.getName()));

		RTPSession session = new RTPSession("1");
		session.setVHost(appInstance.getVHost());
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "cam");
		session.addRTSPStream(rtpStream);
		session.setAppInstance(appInstance);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("cam");
		rtpStream.setStreamType("live");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		// createStream must succeed, or there is no MediaStreamLive to cast and inspect below.
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));

		RTPTrack video = bindTrack(rtpStream, "trackID=1", 9, 90000, "h264");
		RTPTrack audio = bindTrack(rtpStream, "trackID=2", 8, 44100, "aac");
		// AAC-hbr as the SDP fmtp would give it (its key names are hidden)
		audio.setCodecConfig(new byte[]{0x12, 0x10});
		// These are the same AAC-hbr fields aacHbrDePacketizer sets, applied here to the
		// depacketizer instance that setup created for the track.
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEG4AAC.class, audio.getRTPDePacketizer(), "indexLength", 13);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEG4AAC.class, audio.getRTPDePacketizer(), "firstIndexLength", 3);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEG4AAC.class, audio.getRTPDePacketizer(), "indexDeltaLength", 3);
		RTPDePacketizerMPEG4AACTest.setField(RTPDePacketizerMPEG4AAC.class, audio.getRTPDePacketizer(), "configured", true);

		rtpStream.record(new RTPRequestStatus());
		MediaStreamLive stream = (MediaStreamLive)rtpStream.getStream();
		// Called after record, when the live stream exists, and before the tracks start playing.
		LiveStreamTest.passLicenceCheck(stream);
		video.play(new RTPRequestStatus(), false);
		audio.play(new RTPRequestStatus(), false);

		// Bound to an ephemeral port on loopback. The 5 s timeout keeps the report replies from
		// blocking forever.
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		sender.setSoTimeout(5000);
		// Both reports map 10 s: video to RTP time 90000 and audio to 44100.
		senderReport(sender, video.getRTCPInPortNum(), 90000);
		senderReport(sender, audio.getRTCPInPortNum(), 44100);

		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1000, 90000, false, 0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4));
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1001, 90000, false, 0x68, 0xce, 0x38, 0x80));
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1002, 90000, true, 0x65, 0x88, 0x84, 0x00, 0x10));
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1003, 93000, false, 0x5c, 0x81, 0x9a, 1, 2));
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1004, 93000, false, 0x5c, 0x01, 3, 4, 5));
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1005, 93000, true, 0x5c, 0x41, 6, 7, 8));
		// A single-NAL frame at 96000. It is not expected in the output.
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1006, 96000, true, 0x41, 0x31));
		// the depacketizer hands a frame on when the frame after the next one begins
		packets.add(RTPDePacketizerRFC3984H264Test.rtp(1007, 99000, true, 0x41, 0x32));
		// paced as a live source sends them: each datagram's buffer is done with before the next one comes
		for (byte[] packet : packets)
		{
			sender.send(new DatagramPacket(packet, packet.length, sender.getLocalAddress(), video.getRTPInPortNum()));
			Thread.sleep(20);
		}
		// Audio is not paced. AU i goes out in its own packet at 44100 + 1024 * i, with sequence
		// number 100 + i.
		byte[][] aus = {RTPDePacketizerMPEG4AACTest.au(0x21, 9), RTPDePacketizerMPEG4AACTest.au(0x31, 7)};
		for (int i = 0; i < aus.length; i++)
		{
			byte[] packet = RTPDePacketizerMPEG4AACTest.aacPacket(100 + i, 44100 + 1024 * i, aus[i]);
			sender.send(new DatagramPacket(packet, packet.length, sender.getLocalAddress(), audio.getRTPInPortNum()));
		}

		// Polls for up to 100 * 50 ms = 5 s until video reaches 10033 (RTP 93000) and audio
		// reaches 10023 (RTP 45124). It stops either way, and the asserts decide.
		for (int i = 0; i < 100 && (stream.getLastReceivedVideoTC() != 10033 || stream.getLastReceivedAudioTC() != 10023); i++)
			Thread.sleep(50);
		// Flushed before the play packets are read, so both tracks' frames are in the list.
		stream.flush();
		List<AMFPacket> videoFrames = frames(stream.getPlayPackets(), 9);
		List<AMFPacket> audioFrames = frames(stream.getPlayPackets(), 8);
		rtpStream.shutdown(new RTPRequestStatus());
		sender.close();

		// Two frames are expected, at 90000 and 93000. The 96000 frame is held, since 99000 begins
		// only the next frame, not the one after it.
		assertEquals(2, videoFrames.size());
		assertEquals(10000, videoFrames.get(0).getAbsTimecode());
		assertTrue(RTPDePacketizerRFC3984H264Test.contains(videoFrames.get(0).getData(), new byte[]{0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0x00, 0x10}));
		assertEquals(10033, videoFrames.get(1).getAbsTimecode());
		assertTrue(RTPDePacketizerRFC3984H264Test.contains(videoFrames.get(1).getData(), new byte[]{0, 0, 0, 10, 0x41, (byte)0x9a, 1, 2, 3, 4, 5, 6, 7, 8}));
		assertEquals(2, audioFrames.size());
		assertEquals(10000, audioFrames.get(0).getAbsTimecode());
		assertArrayEquals(RTPDePacketizerMPEG4AACTest.flv(aus[0]), audioFrames.get(0).getData());
		// 1024 samples at 44100 Hz is 23.2 ms, truncated to 23 past 10000.
		assertEquals(10023, audioFrames.get(1).getAbsTimecode());
		assertArrayEquals(RTPDePacketizerMPEG4AACTest.flv(aus[1]), audioFrames.get(1).getData());
	}
}
