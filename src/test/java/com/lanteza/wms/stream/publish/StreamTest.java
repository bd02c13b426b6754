package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.vhost.StreamItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StreamTest
{
	// a published stream that keeps the timecode of every audio frame it is handed
	public static class CapturingStream extends MediaStreamDisconnected
	{
		static List<Long> audioTimecodes = new ArrayList<Long>();

		public void addAudioData(byte[] data, int offset, int len)
		{
			synchronized(audioTimecodes)
			{
				audioTimecodes.add(new Long(getAudioTC()));
			}
		}
	}

	// a VOD item's file extension comes from a hidden default, so the items here are live streams
	@Test
	public void streamRepublishesItsLiveItem() throws Exception
	{
		assertRepublishesCamera("h4-publish", false);
	}

	// a live-only item whose stream is not published is passed over, and the playlist goes on
	@Test
	public void streamPassesOverALiveOnlyItemThatIsNotPublished() throws Exception
	{
		assertRepublishesCamera("h4-publish-skip", true);
	}

	private void assertRepublishesCamera(String vhostName, boolean unpublishedItemFirst) throws Exception
	{
		CapturingStream.audioTimecodes.clear();
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance(vhostName);
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("capture", new StreamItem("capture", CapturingStream.class.getName(), null));

		Stream stream = Stream.createInstance(appInstance.getVHost(), "live", "channel1");
		IApplicationInstance publishInstance = stream.getPublisher().getAppInstance();
		Publisher source = Publisher.createInstance(publishInstance);
		source.setStreamType("live");
		source.publish("camera");
		LiveStreamTest.passLicenceCheck(source.getStream());
		source.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		source.addAudioData(LiveStreamTest.AAC_CONFIG, 0);
		source.addAudioData(LiveStreamTest.audioFrame(0), 20);

		stream.getPublisher().setStreamType("capture");
		if (unpublishedItemFirst)
		{
			stream.setRepeat(true);
			stream.play("missing", -1, -1, true);
		}
		stream.play("camera", -2, -1, !unpublishedItemFirst);
		Thread.sleep(300);
		for (int i = 1; i <= 20; i++)
		{
			source.addAudioData(LiveStreamTest.audioFrame(i), 20 + i * 40);
			Thread.sleep(10);
		}

		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			synchronized(CapturingStream.audioTimecodes)
			{
				if (CapturingStream.audioTimecodes.size() >= 19)
					break;
			}
			Thread.sleep(50);
		}
		stream.closeAndWait();
		source.unpublish();
		source.close();

		synchronized(CapturingStream.audioTimecodes)
		{
			assertTrue(CapturingStream.audioTimecodes.size() >= 19);
			for (int i = 1; i < CapturingStream.audioTimecodes.size(); i++)
				assertTrue(CapturingStream.audioTimecodes.get(i).longValue() >= CapturingStream.audioTimecodes.get(i - 1).longValue());
		}
	}
}
