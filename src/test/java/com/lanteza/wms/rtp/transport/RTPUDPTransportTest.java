package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPUDPTransportTest
{
	class Handler implements IUDPMessageHandler
	{
		CountDownLatch opened = new CountDownLatch(1);
		CountDownLatch received = new CountDownLatch(1);
		IUDPTransportSession session = null;
		SocketAddress source = null;
		byte[] data = null;

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
			opened.countDown();
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void handleMessage(SocketAddress address, Object message)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			data = new byte[buffer.remaining()];
			buffer.get(data);
			source = address;
			received.countDown();
		}
	}

	@Test
	public void datagramOnLoopbackReachesHandlerAndSessionAnswers() throws Exception
	{
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		RTPUDPTransport transport = new RTPUDPTransport()
		{
			public Executor getExecutor()
			{
				return executor;
			}
		};

		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();

		Handler handler = new Handler();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, -1, 1);
		assertEquals(port, bound.getPort());
		assertTrue(handler.opened.await(5, TimeUnit.SECONDS));

		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		sender.setSoTimeout(5000);
		byte[] rtp = new byte[]{(byte)0x80, 96, 0, 1, 0, 0, 0, 10, 0, 0, 0, 7, 0x65, 1, 2, 3};
		sender.send(new DatagramPacket(rtp, rtp.length, bound));

		assertTrue(handler.received.await(5, TimeUnit.SECONDS));
		assertArrayEquals(rtp, handler.data);
		assertEquals(sender.getLocalPort(), ((InetSocketAddress)handler.source).getPort());

		byte[] reply = new byte[]{(byte)0x80, (byte)201, 0, 1, 1, 2, 3, 4};
		handler.session.write(reply, 0, reply.length, handler.source);
		DatagramPacket answer = new DatagramPacket(new byte[64], 64);
		sender.receive(answer);
		assertEquals(reply.length, answer.getLength());
		assertEquals((byte)201, answer.getData()[1]);

		transport.unbindAll();
		sender.close();
		executor.shutdown();
	}

	// an outgoing bind with no remote port, then an incoming bind on a port in use
	@Test
	public void bindThatFailsGivesNoAddress() throws Exception
	{
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		RTPUDPTransportMina transport = new RTPUDPTransportMina()
		{
			public Executor getExecutor()
			{
				return executor;
			}
		};
		transport.setRTPContext(VHostSingleton.getInstance("h4-udp-fail", true).getRTPContext());

		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", port, null, -1, 2));

		DatagramSocket other = new DatagramSocket(0);
		assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), null, other.getLocalPort(), null, -1, 1));
		other.close();
		executor.shutdown();
	}

	@Test
	public void sendOnlyMulticastListenerStopsOnUnbind() throws Exception
	{
		RTPMulticastListener listener = new RTPMulticastListener();
		Handler handler = new Handler();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "239.255.41.53", 5004, 2);
		listener.setDaemon(true);
		listener.start();
		assertTrue(handler.opened.await(5, TimeUnit.SECONDS));

		listener.unbind();
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
	}

	@Test
	public void sharedMulticastListenerHandsDatagramToBoundGroup() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();

		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		Handler handler = new Handler();
		listener.bind("239.255.41.54", handler);
		listener.setDaemon(true);
		listener.start();

		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		byte[] rtp = new byte[]{(byte)0x80, 96, 0, 1, 0, 0, 0, 10, 0, 0, 0, 7, 0x65, 1, 2, 3};
		sender.send(new DatagramPacket(rtp, rtp.length, new InetSocketAddress("127.0.0.1", port)));

		assertTrue(handler.received.await(5, TimeUnit.SECONDS));
		assertArrayEquals(rtp, handler.data);

		listener.quit();
		listener.join(5000);
		sender.close();
	}
}
