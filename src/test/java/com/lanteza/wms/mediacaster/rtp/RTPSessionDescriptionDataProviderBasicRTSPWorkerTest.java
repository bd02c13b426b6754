package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	private static Thread deliver(final RTPSessionDescriptionDataProviderBasicRTSPWorker worker, final String text)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				worker.onMessage(null, ByteBuffer.wrap(text.getBytes()));
			}
		};
		thread.start();
		return thread;
	}

	@Test
	public void bufferArrivingWhileAnotherIsProcessedIsQueuedForThatThread() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, null);

		Thread first;
		Thread second;
		synchronized (worker)
		{
			// the first buffer's thread now waits inside its processing
			first = deliver(worker, "RTSP/1.0 200 OK\r\n");
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			second = deliver(worker, "CSeq: 1\r\n");
			second.join(2000);
			assertFalse(second.isAlive());
		}
		first.join(2000);
		assertFalse(first.isAlive());
	}
}
