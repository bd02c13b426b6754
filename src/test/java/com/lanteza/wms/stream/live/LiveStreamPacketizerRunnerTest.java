package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerRunnerTest
{
	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		static List<AMFPacket> packets = new ArrayList<AMFPacket>();
		static IMediaStream startedStream = null;

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			synchronized(packets)
			{
				packets.add(packet);
			}
		}

		public void internalStartStream(IMediaStream stream)
		{
			startedStream = stream;
		}

		public void internalResetStream(IMediaStream stream)
		{
		}
	}

	@Test
	public void liveStreamWithPacketizerHandsItThePackets() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h4-packetizer");
		// the packetizer list is split on a hidden delimiter, so a one-letter name stays whole
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("p", new LiveStreamPacketizerItem("p", RecordingPacketizer.class.getName()));

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.createStream();
		publisher.getStream().setLiveStreamPacketizerList("p");
		publisher.publish("cam2");
		LiveStreamTest.passLicenceCheck(publisher.getStream());
		publisher.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		for (int i = 0; i < 20; i++)
			publisher.addVideoData(LiveStreamTest.videoFrame(i % 10 == 0, i), i * 40);
		publisher.flush();

		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			synchronized(RecordingPacketizer.packets)
			{
				if (RecordingPacketizer.packets.size() >= 20)
					break;
			}
			Thread.sleep(20);
		}

		assertSame(publisher.getStream(), RecordingPacketizer.startedStream);
		synchronized(RecordingPacketizer.packets)
		{
			assertTrue(RecordingPacketizer.packets.size() >= 20);
			long lastTC = -1;
			for (AMFPacket packet : RecordingPacketizer.packets)
			{
				assertEquals(9, packet.getType());
				assertTrue(packet.getAbsTimecode() >= lastTC);
				lastTC = packet.getAbsTimecode();
			}
		}
		publisher.unpublish();
		publisher.close();
	}
}
