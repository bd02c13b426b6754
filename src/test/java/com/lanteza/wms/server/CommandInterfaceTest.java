/*
 * Exercises the command interface from two sides. The first test starts it on a free loopback port
 * through the Server singleton, sends a raw HTTP request in two writes and reads back only the
 * status line. The second drives the codec's decoder directly with a stub session and a capturing
 * output. It then hands the decoded request to a command handler to see which registered command
 * comes back.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

public class CommandInterfaceTest
{
	/**
	 * Asks the OS for a free TCP port by binding port 0, then releases it so the command interface
	 * can bind that number.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// a request on the command interface's port goes through its codec and comes back answered
	@Test
	public void requestOnPortIsDecodedAndAnswered() throws Exception
	{
		Server server = Server.getInstance();
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		// The interface must be listening before the socket below connects, so this call comes
		// first.
		server.startCommandInterface(hostPort);

		Socket socket = new Socket("127.0.0.1", hostPort.getPort());
		OutputStream out = socket.getOutputStream();
		out.write("GET /?vhost=x HTTP/1.1\r\nDate: ".getBytes());
		out.flush();
		// The 100 ms pause makes it likely that the request arrives in two reads, so the server
		// has to keep a partial header between them.
		Thread.sleep(100);
		// The empty line after the Date value ends the header, which completes the request.
		out.write((CommandInterface.httpDate() + "\r\n\r\n").getBytes());
		out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Only the first response line is read before the socket is closed; headers and body are
		// never consumed.
		String statusLine = in.readLine();
		socket.close();

		// the request carries no key made from the admin GUID, so the command interface refuses it
		assertTrue(statusLine, statusLine.startsWith("HTTP/1.1 404"));
	}

	// the codec's request, split over two reads, is what the command handler picks its command by
	@Test
	public void decodedRequestSelectsCommand() throws Exception
	{
		// A one-element array lets the anonymous output hand the decoded message back; the slot
		// stays null until the decoder writes a complete request.
		final Object[] decoded = new Object[1];
		ProtocolDecoderOutput output = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded[0] = message;
			}

			public void flush()
			{
			}
		};
		// Every abstract member is stubbed with null or zero, so the decoder runs without a real
		// service, handler, filter chain or addresses.
		IoSession session = new BaseIoSession()
		{
			protected void updateTrafficMask()
			{
			}

			public org.apache.mina.common.IoService getService()
			{
				return null;
			}

			public org.apache.mina.common.IoServiceConfig getServiceConfig()
			{
				return null;
			}

			public org.apache.mina.common.IoHandler getHandler()
			{
				return null;
			}

			public org.apache.mina.common.IoSessionConfig getConfig()
			{
				return null;
			}

			public org.apache.mina.common.IoFilterChain getFilterChain()
			{
				return null;
			}

			public org.apache.mina.common.TransportType getTransportType()
			{
				return null;
			}

			public java.net.SocketAddress getRemoteAddress()
			{
				return null;
			}

			public java.net.SocketAddress getLocalAddress()
			{
				return null;
			}

			public java.net.SocketAddress getServiceAddress()
			{
				return null;
			}

			public int getScheduledWriteRequests()
			{
				return 0;
			}

			public int getScheduledWriteBytes()
			{
				return 0;
			}
		};
		org.apache.mina.filter.codec.ProtocolDecoder decoder = new CommandInterfaceProtocolCodecFactory().getDecoder();
		// Content-Length is 5 but only "ab" follows the header, so this first call must emit
		// nothing and the decoder has to keep the partial body.
		decoder.decode(session, ByteBuffer.wrap("POST /cmd?action=Stop&vhost=a%20b HTTP/1.1\r\nContent-Length: 5\r\n\r\nab".getBytes()), output);
		assertEquals(null, decoded[0]);
		// "cde" brings the body to the 5 declared bytes, and only now is the request written to
		// the output.
		decoder.decode(session, ByteBuffer.wrap("cde".getBytes()), output);

		CommandInterfaceRequestMessage message = (CommandInterfaceRequestMessage)decoded[0];
		assertEquals("POST", message.getMethod());
		// %20 in the query string is decoded, so the value read back is "a b".
		assertEquals("a b", message.getQueryParam("vhost"));
		assertEquals("abcde", new String(message.getBody()));

		ICommandInterfaceCommand never = new ICommandInterfaceCommand()
		{
			public boolean canHandle(CommandInterfaceRequestMessage message)
			{
				return false;
			}

			public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
			{
			}
		};
		ICommandInterfaceCommand stop = new ICommandInterfaceCommand()
		{
			public boolean canHandle(CommandInterfaceRequestMessage message)
			{
				return message.getQueryParam("vhost") != null;
			}

			public void invoke(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
			{
			}
		};
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		// Both commands go in under the same name "stop"; never always declines. The assertion
		// therefore shows the handler skips a command whose canHandle is false and returns the
		// next one registered under that name.
		handler.addCommand("stop", never);
		handler.addCommand("stop", stop);
		// The URL carries "Stop", so it is lowercased here to match the key "stop" used when
		// registering.
		assertSame(stop, handler.getCommand(message.getQueryParam("action").toLowerCase(), message));
	}
}
