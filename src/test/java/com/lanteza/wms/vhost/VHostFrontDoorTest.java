package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.Test;

public class VHostFrontDoorTest
{
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// as the start does after the licence step: a vhost on the shipped config with a host port on 127.0.0.1
	@Test
	public void hostPortHandsFirstBytesToServerHandler() throws Exception
	{
		final SocketAcceptor[] acceptor = new SocketAcceptor[1];
		VHost vhost = (VHost)VHostSingleton.getInstance(IVHost.VHOST_DEFAULT, true);
		vhost.addAcceptorListener(new IAcceptorNotify()
		{
			public void onAcceptorCreate(HostPort hostPort, Map params)
			{
				acceptor[0] = (SocketAcceptor)params.get(IVHost.ACCEPTORS_ACCEPTOR);
			}

			public void onAcceptorDestroy(HostPort hostPort, Map params)
			{
			}
		});
		VHostSingleton.init(IVHost.VHOST_DEFAULT, new File("server/conf").getAbsolutePath());

		// no handler pool: ServerHandler runs on the I/O thread (the threaded handler's session key is a hidden string, as is ServerHandler's)
		vhost.setCoreHandlerPoolSize(0);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		vhost.getHostPortsList().add(hostPort);
		vhost.startHostPorts(Server.getInstance());
		assertNotNull(acceptor[0]);

		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		OutputStream out = socket.getOutputStream();
		out.write(c0c1);
		out.flush();

		InetSocketAddress address = new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
		RtmpSessionInfo sessionInfo = null;
		IoSession session = null;
		for (int i = 0; i < 100 && (sessionInfo == null || !sessionInfo.isIdleRunning()); i++)
		{
			Thread.sleep(50);
			Set sessions = acceptor[0].getManagedSessions(address);
			if (sessions.size() == 0)
				continue;
			session = (IoSession)sessions.iterator().next();
			for (Object key : session.getAttributeKeys())
				if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
					sessionInfo = (RtmpSessionInfo)session.getAttribute((String)key);
		}
		socket.close();
		vhost.unbindAllHostPorts();

		assertNull(vhost.getApplication("no-such-application"));
		assertNotNull(sessionInfo);
		assertEquals(1537, session.getReadBytes());
		assertEquals(1, sessionInfo.getProtocol());
		assertTrue(sessionInfo.isIdleRunning());
	}

	@Test
	public void watchdogWhoseWorkFailsStillSleepsAndHalts() throws Exception
	{
		VHostWatchdog watchdog = new VHostWatchdog(new VHost("h2-watchdog")
		{
			public void doWatchdog()
			{
				throw new IllegalStateException("watchdog work failed");
			}
		}, 20);
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(200);

		watchdog.halt();
		watchdog.join(1000);

		assertFalse(watchdog.isAlive());
		assertTrue(watchdog.getRunCount() < 50);
	}
}
