package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	@Test
	public void pingReplyCompletesOnlyThePingWithItsId() throws Exception
	{
		Client client = new Client(VHostSingleton.getInstance("h5-client", true), 52);
		final List<Integer> completed = new ArrayList<Integer>();
		IModulePingResult result = new IModulePingResult()
		{
			public void onResult(IClient client, long pingTime, int pingId, boolean result)
			{
				completed.add(pingId);
			}
		};
		ClientPingResults pings = new ClientPingResults();
		pings.add(10, 10, result);
		pings.add(20, 20, result);
		pings.handleResult(client, 20, true);
		assertEquals(Arrays.asList(20), completed);
	}
}
