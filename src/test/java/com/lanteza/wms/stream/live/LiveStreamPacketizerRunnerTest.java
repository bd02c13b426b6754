/*
 * Checks that a published live stream reaches the packetizers named for it. The first test
 * registers RecordingPacketizer under a short name, publishes video through Publisher and waits
 * until twenty packets have been recorded. The second copies the shipped configuration into a
 * temporary home and captures VHost's log events during init to see which definition files it
 * reads. It then checks that the stream gets a Cupertino packetizer through the application's
 * list.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

public class LiveStreamPacketizerRunnerTest
{
	/**
	 * The packetizer is created from its registered class name, so the test reads what it saw
	 * through static fields. Those fields are shared by every instance and keep their content for
	 * the rest of the JVM run.
	 */
	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		/**
		 * Written on the packetizer's thread and read by the test, so both sides lock on the list
		 * itself.
		 */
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
		// The list is set on the stream before publish, so the packetizer named "p" is known when
		// publishing starts.
		publisher.getStream().setLiveStreamPacketizerList("p");
		publisher.publish("cam2");
		LiveStreamTest.passLicenceCheck(publisher.getStream());
		publisher.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		// Frames 0 and 10 are key frames; video timecodes run from 0 to 760 in steps of 40 ms.
		for (int i = 0; i < 20; i++)
			publisher.addVideoData(LiveStreamTest.videoFrame(i % 10 == 0, i), i * 40);
		publisher.flush();

		// Polls for up to 5 s; if fewer than 20 packets arrive in that time, the assertions below
		// fail.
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
				// Only video was published, so every recorded packet must be type 9, with
				// timecodes that never go back.
				assertEquals(9, packet.getType());
				assertTrue(packet.getAbsTimecode() >= lastTC);
				lastTC = packet.getAbsTimecode();
			}
		}
		publisher.unpublish();
		publisher.close();
	}

	// the tag names of a definition's name and class are hidden, so the loaders find no entry and the lists stay empty:
	// the test checks that init hands each shipped file to its loader, then defines a packetizer as its loader would
	@Test
	public void vhostReadsShippedDefinitionsAndLiveStreamGetsNamedPacketizer() throws Exception
	{
		// Copies every file under server/conf relative to the working directory, so the test must
		// run from the project root.
		File home = Files.createTempDirectory("h28").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (File file : new File("server/conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		// the application folder is found under the vhost home through a hidden path part
		new File(home.getPath() + "live").mkdirs();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
		Level level = logger.getLevel();
		// The logger level and Server.logNotifier are saved here and restored in the finally
		// below, even if init throws, so later tests see the old values.
		ILogNotify notifier = Server.logNotifier;
		logger.setLevel(Level.DEBUG);
		// The replacement notifier records every event string logged while the level is DEBUG.
		Server.logNotifier = new ILogNotify()
		{
			public void onLog(Level level, String event, IMediaStream stream, String category, String contextStr, int duration, String comment)
			{
				events.add(event);
			}
		};
		IVHost vhost = VHostSingleton.getInstance("h28-packetizer", true);
		try
		{
			VHostSingleton.init("h28-packetizer", conf.getAbsolutePath());
		}
		finally
		{
			logger.setLevel(level);
			Server.logNotifier = notifier;
		}
		// For each shipped definition file, its URI string must appear among the logged events,
		// which shows that init handed that file to its loader.
		for (String file : new String[]{"HTTPStreamers.xml", "LiveStreamPacketizers.xml", "LiveStreamTranscoders.xml"})
			assertTrue(file, events.contains(new File(conf, file).toURI().toString()));

		// The "live" stream type and the packetizer are registered by hand, because the lists
		// loaded by init stay empty.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.startApplicationInstance("live", "_definst_");
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// a one-letter name, as the packetizer list is split on a hidden delimiter
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("c", new LiveStreamPacketizerItem("c", LiveStreamPacketizerCupertino.class.getName()));
		// The application instance holds the name "c", which is copied onto the stream below.
		appInstance.setLiveStreamPacketizerList("c");

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.createStream();
		// the stream map hands the application's list on through the client; a publisher has none
		publisher.getStream().setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
		publisher.publish("cam28");
		LiveStreamTest.passLicenceCheck(publisher.getStream());
		publisher.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		for (int i = 0; i < 20; i++)
			publisher.addVideoData(LiveStreamTest.videoFrame(i % 10 == 0, i), i * 40);
		publisher.flush();

		ILiveStreamPacketizer packetizer = null;
		// Polls up to 250 × 20 ms = 5 s and stops as soon as a packetizer for "cam28" under "c" is
		// returned.
		for (int i = 0; i < 250 && packetizer == null; i++)
		{
			Thread.sleep(20);
			packetizer = appInstance.getStreams().getLiveStreamPacketizer("cam28", "c", false);
		}
		// The stream is unpublished and closed before the assertion, so cleanup happens even when
		// the check fails.
		publisher.unpublish();
		publisher.close();
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
	}
}
