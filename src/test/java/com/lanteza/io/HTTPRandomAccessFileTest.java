package com.lanteza.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	// the server closes before a response header arrives: open gives up instead of reading end-of-stream forever
	@Test(timeout = 10000, expected = IOException.class)
	public void openEndsWhenTheServerClosesEarly() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread()
		{
			public void run()
			{
				try
				{
					server.accept().close();
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		try
		{
			new HTTPRandomAccessFile().open("http://127.0.0.1:" + server.getLocalPort() + "/a.mp4");
		}
		finally
		{
			server.close();
		}
	}
}
