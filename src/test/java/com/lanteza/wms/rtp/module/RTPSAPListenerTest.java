package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTPSAPListenerTest
{
	private static final String SAP_GROUP = "224.2.127.254";

	private RTPSAPEvent announce(byte[] packet) throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();

		final LinkedBlockingQueue<RTPSAPEvent> events = new LinkedBlockingQueue<RTPSAPEvent>();
		RTPSAPListener listener = new RTPSAPListener();
		listener.setAddress(SAP_GROUP);
		listener.setPort(port);
		listener.setRTPSAPListener(new IRTPSAPEvent()
		{
			public void onRTPSAPEvent(RTPSAPEvent event)
			{
				events.add(event);
			}
		});
		listener.setDaemon(true);
		listener.start();

		MulticastSocket sender = new MulticastSocket();
		RTPSAPEvent event = null;
		for (int i = 0; i < 50 && event == null; i++)
		{
			sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(SAP_GROUP), port));
			event = events.poll(100, TimeUnit.MILLISECONDS);
		}
		sender.close();
		listener.quit();
		return event;
	}

	private byte[] sapPacket(int flags, byte[] auth, String sdp) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(flags);
		out.write(auth.length / 4);
		out.write(0x12);
		out.write(0x34);
		out.write(new byte[]{(byte)192, (byte)168, 1, 5});
		out.write(auth);
		out.write("application/sdp".getBytes("US-ASCII"));
		out.write(0);
		out.write(sdp.getBytes("US-ASCII"));
		return out.toByteArray();
	}

	@Test
	public void announcementHeaderParses() throws Exception
	{
		String sdp = "v=0\r\no=- 1 1 IN IP4 192.168.1.5\r\ns=cam\r\nc=IN IP4 239.1.1.1/16\r\nt=0 0\r\nm=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
		RTPSAPEvent event = announce(sapPacket(0x20, new byte[0], sdp));

		assertNotNull(event);
		assertEquals(1, event.version);
		assertFalse(event.isIPV6);
		assertFalse(event.isDelete);
		assertFalse(event.isEncrypt);
		assertFalse(event.isCompress);
		assertEquals(0x1234, event.hashId);
		assertArrayEquals(new byte[]{(byte)192, (byte)168, 1, 5}, event.srcAddress);
		assertNull(event.authData);
	}

	@Test
	public void deletionWithAuthenticationDataParses() throws Exception
	{
		byte[] auth = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
		RTPSAPEvent event = announce(sapPacket(0x24, auth, "v=0\r\n"));

		assertNotNull(event);
		assertTrue(event.isDelete);
		assertArrayEquals(auth, event.authData);
		assertArrayEquals(new byte[]{(byte)192, (byte)168, 1, 5}, event.srcAddress);
	}

	@Test
	public void socketThatFailsToOpenEndsTheLoop() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		// not a multicast group, so joining it fails
		listener.setAddress("127.0.0.1");
		listener.setPort(0);
		listener.setDaemon(true);
		listener.start();
		listener.join(2000);
		boolean alive = listener.isAlive();
		listener.quit();

		assertFalse(alive);
	}
}
