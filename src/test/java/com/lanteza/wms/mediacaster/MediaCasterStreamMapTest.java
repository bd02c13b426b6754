package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class MediaCasterStreamMapTest
{
	class Counter implements IMediaCasterNotify
	{
		int created = 0;
		int destroyed = 0;
		int players = 0;

		public void onMediaCasterCreate(IMediaCaster mediaCaster)
		{
			created++;
		}

		public void onMediaCasterDestroy(IMediaCaster mediaCaster)
		{
			destroyed++;
		}

		public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
		{
			players++;
		}

		public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
		{
			players--;
		}

		public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
		{
		}
	}

	static IMediaStreamPlay player()
	{
		return (IMediaStreamPlay)Proxy.newProxyInstance(MediaCasterStreamMapTest.class.getClassLoader(), new Class[]{IMediaStreamPlay.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode"))
					return new Integer(System.identityHashCode(proxy));
				return null;
			}
		});
	}

	@Test
	public void twoPlayersShareOneCasterThatStopsAfterBothRelease() throws Exception
	{
		Constructor<ApplicationInstance> constructor = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		constructor.setAccessible(true);
		final String home = new File(System.getProperty("java.io.tmpdir"), "vhost-" + System.nanoTime()).getPath();
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getHomePath"))
					return home;
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return new Integer(0);
				if (type == long.class)
					return new Long(0);
				return null;
			}
		});
		ApplicationInstance appInstance = constructor.newInstance("_definst_", new Application("live", vhost));
		Counter counter = new Counter();
		appInstance.addMediaCasterListener(counter);

		MediaCasterItem mcdef = new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName());
		MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();

		IMediaStreamPlay player1 = player();
		IMediaStreamPlay player2 = player();
		MediaCasterStreamItem item1 = streamMap.acquire("camera.sdp", mcdef);
		item1.registerPlayer(player1);
		MediaCasterStreamItem item2 = streamMap.acquire("camera.sdp", mcdef);
		item2.registerPlayer(player2);

		assertSame(item1, item2);
		assertTrue(item1.getMediaCaster() instanceof RTPMediaCaster);
		assertEquals(1, counter.created);
		assertEquals(2, counter.players);
		assertEquals(1, streamMap.getMediaCasterCount());

		item1.unregisterPlayer(player1);
		streamMap.release(item1, true);
		assertEquals(1, streamMap.getMediaCasterCount());
		assertEquals(0, counter.destroyed);

		item2.unregisterPlayer(player2);
		streamMap.release(item2, true);
		assertEquals(0, streamMap.getMediaCasterCount());
		assertEquals(1, counter.destroyed);
		assertEquals(0, counter.players);
	}
}
