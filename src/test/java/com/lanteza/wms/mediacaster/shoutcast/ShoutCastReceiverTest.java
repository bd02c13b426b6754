package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

public class ShoutCastReceiverTest
{
	@Test
	public void reconnectorThatIsInterruptedNoLongerCountsAsPending() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		Field pending = ShoutCastReceiver.class.getDeclaredField("reconnectPending");
		pending.setAccessible(true);
		pending.setBoolean(receiver, true);

		// the reconnect task's wait is interrupted
		Thread.currentThread().interrupt();
		try
		{
			receiver.new Reconnector(receiver).run();
		}
		finally
		{
			Thread.interrupted();
		}

		assertFalse(pending.getBoolean(receiver));
	}
}
