package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.LiveStreamTest;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void reconnectorThatFailsNoLongerCountsAsRunning() throws Exception
	{
		final IApplicationInstance started = LiveStreamTest.startAppInstance("h2-receiver");
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver()
		{
			{
				appInstance = started;
			}
		};
		// a reconnect was started, then disconnect cleared the URL list
		receiver.isReconnectorRunning = true;
		receiver.disconnect();

		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
