package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaStreamMediaCasterPlayTest
{
	public static class CountingCaster extends MediaCaster
	{
		static List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
		static int created = 0;

		public CountingCaster()
		{
			created++;
		}

		public void registerPlayer(IMediaStreamPlay player)
		{
			players.add(player);
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
			players.remove(player);
		}

		public void shutdown(boolean isTimeout)
		{
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}

		public void resetStream()
		{
		}

		public void resetStreamTimecodes()
		{
		}
	}

	@Test
	public void playClassAcquiresItsCasterAndReleasesItOnStop() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h4-mediacaster");
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("caster", new StreamItem("caster", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName()));

		Client client = new Client(appInstance.getVHost(), 91);
		client.setAppInstance(appInstance);
		client.setStreamType("caster");
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		MediaStreamMediaCasterPlay player = (MediaStreamMediaCasterPlay)stream.getPlayer();

		// the caster type name comes from a hidden property default: list the caster under whatever name the play class uses
		Field typeField = MediaStreamMediaCasterPlay.class.getDeclaredField("mediaCasterType");
		typeField.setAccessible(true);
		String casterType = (String)typeField.get(player);
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put(casterType, new MediaCasterItem(casterType, "caster", CountingCaster.class.getName()));
		player.init(stream, appInstance.getStreams());

		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("camera1", null, "stream", "", -2, -1, 1);
		player.startPlay();
		assertEquals(1, CountingCaster.created);
		assertEquals(1, CountingCaster.players.size());
		assertTrue(CountingCaster.players.get(0) == player);

		player.close();
		assertEquals(0, CountingCaster.players.size());
	}
}
