package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

public class ClientTest
{
	@Test
	public void streamPublishedWhileSendDirectMessagesRunsWaitsForTheLoop() throws Exception
	{
		final Client client = new Client(VHostSingleton.getInstance("h5-client", true), 51);
		final IMediaStream second = new MediaStreamDisconnected();
		final Thread publisher = new Thread()
		{
			public void run()
			{
				client.addPublishStreams(second);
			}
		};
		client.addPublishStreams(new MediaStreamDisconnected()
		{
			public void processSendDirectMessages()
			{
				publisher.start();
				try
				{
					publisher.join(500);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		client.getStreamSendDirectMessages();
		publisher.join();
		assertEquals(2, client.getPublishStreams().size());
	}
}
