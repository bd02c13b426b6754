package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.Assume;
import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsAreEvenDistinctAndReusedAfterRelease()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(7001);

		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertEquals(7000, first);
		assertEquals(7002, second);
		assertTrue(manager.isPortAutoAssigned(first + 1));
		assertEquals(-1, manager.acquireUDPPortPair(first + 1));

		manager.releaseUDPPortPair(first + 1);
		assertFalse(manager.isPortAutoAssigned(first));
		assertEquals(first, manager.acquireUDPPortPair(first));
		assertArrayEquals(new int[]{7002, 7003}, manager.expandToPortPair(7003));
	}

	// a vhost whose transport threads come from a pool of its own
	private static VHost vhostWithTransportPool(String name)
	{
		final ThreadPool pool = new ThreadPool(null, name + "-");
		pool.init(1);
		return new VHost(name)
		{
			public ThreadPool getTransportThreadPool()
			{
				return pool;
			}
		};
	}

	@Test
	public void unicastIncomingBindToAPortInUseGivesNoConnection() throws Exception
	{
		VHost vhost = vhostWithTransportPool("unicast-in");
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, vhost);

		DatagramSocket taken = new DatagramSocket(0);
		assertNull(incoming.bind(new RTPUDPDatagramConfig(), null, null, taken.getLocalPort()));
		assertEquals(0, incoming.getConnectionCount());
		taken.close();
		vhost.getTransportThreadPool().terminate();
	}

	@Test
	public void multicastOutgoingConnectionSendsToItsGroup() throws Exception
	{
		VHost vhost = vhostWithTransportPool("multicast-out");
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, vhost);

		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		InetAddress group = InetAddress.getByName("239.255.41.67");
		MulticastSocket receiver = new MulticastSocket(port);
		try
		{
			receiver.joinGroup(group);
		}
		catch (java.io.IOException e)
		{
			Assume.assumeNoException("this machine has no multicast route", e);
		}
		receiver.setSoTimeout(5000);

		UDPTransportOutgoingConnectionBase connection = (UDPTransportOutgoingConnectionBase)outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
		byte[] rtp = new byte[]{(byte)0x80, 96, 0, 1, 0, 0, 0, 10, 0, 0, 0, 7, 0x65, 1, 2, 3};
		connection.sendMessage(rtp, 0, rtp.length);

		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		receiver.receive(packet);
		assertEquals(rtp.length, packet.getLength());
		assertEquals(0x65, packet.getData()[12]);

		outgoing.disconnect(connection);
		receiver.close();
		vhost.getTransportThreadPool().terminate();
	}
}
