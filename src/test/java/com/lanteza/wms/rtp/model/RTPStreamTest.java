package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.RTPTestStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamTest;

import org.junit.Test;

public class RTPStreamTest
{
	static void setField(RTPStream rtpStream, String name, Object value) throws Exception
	{
		Field field = RTPStream.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(rtpStream, value);
	}

	@Test
	public void vodPlayWithStopBeforeEndKeepsPlayLength() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("rtp-vod-range");
		RTPSession session = new RTPSession("1");
		session.setVHost(appInstance.getVHost());
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "sample");
		session.addRTSPStream(rtpStream);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("sample");
		setField(rtpStream, "stream", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, new RTPTestStream()));
		// a 10 s file
		setField(rtpStream, "mediaReader", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaReader.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getDuration"))
					return new Long(10000);
				Class<?> type = method.getReturnType();
				return type == boolean.class ? (Object)Boolean.FALSE : type == int.class ? (Object)new Integer(0) : type == long.class ? (Object)new Long(0) : null;
			}
		}));

		rtpStream.play(new RTPRequestStatus(), 0, 4.0);

		assertEquals(4000, rtpStream.getVODPlayLen());
	}
}
