/*
 * Shared helpers and tests for live streams. startAppInstance builds a vhost with a live
 * application instance under a temporary home, and publish feeds a stream with codec configuration
 * and twenty interleaved video and audio frames. rtmpMessages parses the bytes a player writes
 * back into RTMP messages. The two tests check the published stream's codecs and packet order, and
 * the order and range of what a live player writes. Other test classes reuse these helpers.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamTest
{
	/**
	 * Sent once at timecode 0 ahead of the frames; livePlayerWritesPublishedPacketsInOrder expects
	 * the first written video message to have exactly this length.
	 */
	public static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
	public static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	public static IApplicationInstance startAppInstance(String vhostName) throws Exception
	{
		// Every vhost shares the home folder h4home with one conf folder per vhost name, so each
		// test passes a different name.
		File home = new File(System.getProperty("java.io.tmpdir"), "h4home");
		File conf = new File(home, vhostName);
		conf.mkdirs();
		// the application folder is found under the vhost home through a hidden path part
		new File(home.getPath() + "live").mkdirs();
		// The client id generator is initialised with empty properties before the vhost and any
		// clients are created.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// the config lists' element names are hidden, so every loader reports its list; keep that out of the test output
		PrintStream err = System.err;
		// System.err is replaced only for init and the application start, and the finally restores
		// it even if either throws.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			vhost.init(conf.getPath());
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
			vhost.startApplicationInstance("live", "_definst_");
		}
		finally
		{
			System.setErr(err);
		}
		return vhost.getApplication("live").getAppInstance("_definst_");
	}

	// the per-stream licence check runs on the first packet; the test starts just behind it
	public static void passLicenceCheck(IMediaStream stream) throws Exception
	{
		// Reads the stream's private liveReceiver field by name, so the field names used here must
		// match MediaStreamLive and LiveReceiver.
		Field receiverField = stream.getClass().getDeclaredField("liveReceiver");
		receiverField.setAccessible(true);
		Object receiver = receiverField.get(stream);
		// licenseChecked on the receiver is set to FALSE before the first packet is added.
		Field checked = LiveReceiver.class.getDeclaredField("licenseChecked");
		checked.setAccessible(true);
		checked.set(receiver, Boolean.FALSE);
	}

	public static byte[] videoFrame(boolean key, int n)
	{
		// The first byte marks a key frame (0x17) or another frame (0x27). n goes into the last
		// byte so frames differ, and the cast wraps values above 127.
		return new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)n};
	}

	public static byte[] audioFrame(int n)
	{
		return new byte[]{(byte)0xAF, 1, 0x21, (byte)n};
	}

	public static Publisher publish(IApplicationInstance appInstance, String name) throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish(name);
		passLicenceCheck(publisher.getStream());
		publisher.addVideoData(AVC_CONFIG, 0);
		publisher.addAudioData(AAC_CONFIG, 0);
		// Video goes at i × 40 and audio at i × 40 + 20, so timecodes alternate 0, 20, 40, …,
		// ending with video at 760 and audio at 780.
		for (int i = 0; i < 20; i++)
		{
			publisher.addVideoData(videoFrame(i % 10 == 0, i), i * 40);
			publisher.addAudioData(audioFrame(i), i * 40 + 20);
		}
		publisher.flush();
		return publisher;
	}

	@Test
	public void publishedPacketsReachLiveStreamInOrderWithDetectedCodec() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance("h4-live");
		Publisher publisher = publish(appInstance, "cam1");

		IMediaStream source = appInstance.getStreams().getStream("cam1");
		assertNotNull(source);
		assertEquals(7, source.getPublishVideoCodecId());
		assertEquals(10, source.getPublishAudioCodecId());

		List<AMFPacket> packets = source.getPlayPackets();
		// publish adds 42 packets (two configurations plus 20 video and 20 audio frames), and at
		// least 40 must be kept for playing.
		assertTrue(packets.size() >= 40);
		long lastTC = -1;
		long lastSeq = -1;
		for (AMFPacket packet : packets)
		{
			assertTrue(packet.getAbsTimecode() >= lastTC);
			// Sequence numbers must rise strictly, while timecodes may repeat.
			assertTrue(packet.getSeq() > lastSeq);
			lastTC = packet.getAbsTimecode();
			lastSeq = packet.getSeq();
		}

		publisher.unpublish();
		publisher.close();
	}

	@Test
	public void livePlayerWritesPublishedPacketsInOrder() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance("h4-liveplay");
		Publisher publisher = publish(appInstance, "cam3");

		Client client = new Client(appInstance.getVHost(), 77);
		client.setAppInstance(appInstance);
		client.setStreamType("live");
		IMediaStream player = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(player.getPlayer() instanceof MediaStreamLivePlay);
		client.addPlayStreams(player);
		player.setOpen(true);
		player.setPlay(true);
		player.setName("cam3", null, "flv", "", -1, -1, 1);
		player.getPlayer().startPlay();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single play call must write everything published so far; the returned count equals the
		// bytes written.
		int written = player.getPlayer().play(out, client.getRespAMFAudioObj(player), client.getRespAMFVideoObj(player), client.getRespAMFDataObj(player), new long[8]);
		assertEquals(out.size(), written);

		int video = 0;
		long lastTC = -1;
		for (long[] message : rtmpMessages(out.toByteArray(), client.getSendChunkSize()))
		{
			if (message[0] != 8 && message[0] != 9)
				continue;
			// The post-increment counts every video message, but only the first is checked: its
			// length must equal AVC_CONFIG, so the configuration goes out ahead of the frames.
			if (message[0] == 9 && video++ == 0)
				assertEquals(AVC_CONFIG.length, message[2]);
			assertTrue(message[1] >= lastTC);
			lastTC = message[1];
		}
		assertTrue(video > 1);
		// 780 is the last audio frame's timecode (19 × 40 + 20), so the whole published range came
		// out in the one call.
		assertEquals(780, lastTC);

		publisher.unpublish();
		publisher.close();
	}

	// RTMP messages in the written chunks: {type, absolute timecode, length, offset of the first payload byte}
	public static List<long[]> rtmpMessages(byte[] data, int chunkSize)
	{
		// last keeps, for each chunk stream id, the header {type, absolute timecode, length, last
		// delta}; remaining keeps how many payload bytes of the current message are still to come.
		List<long[]> messages = new ArrayList<long[]>();
		Map<Integer, long[]> last = new HashMap<Integer, long[]>();
		Map<Integer, Integer> remaining = new HashMap<Integer, Integer>();
		int pos = 0;
		while (pos < data.length)
		{
			// The top two bits of the first byte are the header format and the low six bits the
			// chunk stream id. Ids 0 and 1 mean one or two more bytes, offset by 64; a first byte
			// of 0x03 gives format 0 and id 3.
			int fmt = (data[pos] & 0xFF) >> 6;
			int csid = data[pos++] & 0x3F;
			if (csid < 2)
				csid = 64 + (data[pos++] & 0xFF) + (csid == 1 ? (data[pos++] & 0xFF) << 8 : 0);
			// A copy of the previous header on the same id supplies whatever fields this chunk's
			// header leaves out.
			long[] header = last.containsKey(csid) ? last.get(csid).clone() : new long[4];
			long ts = 0;
			if (fmt <= 2)
				ts = readInt(data, pos, 3);
			if (fmt <= 1)
			{
				header[2] = readInt(data, pos + 3, 3);
				header[0] = data[pos + 6] & 0xFF;
			}
			// The message header is 11, 7, 3 or 0 bytes long for formats 0 to 3.
			pos += fmt == 0 ? 11 : (fmt == 1 ? 7 : (fmt == 2 ? 3 : 0));
			// A timestamp field of 0xFFFFFF means a 4-byte extended timestamp follows the header.
			// Format 3 never reads one here, because ts stays 0 for it.
			if (ts == 0xFFFFFF)
			{
				ts = readInt(data, pos, 4);
				pos += 4;
			}
			Integer left = remaining.get(csid);
			// A new message starts only when the id has no payload left; otherwise the chunk just
			// continues the current payload and adds no entry.
			if (left == null || left.intValue() == 0)
			{
				// Format 0 gives an absolute time, formats 1 and 2 add their delta, and format 3
				// repeats the last delta: 40 with format 0, then 20 with format 1, gives 60, and a
				// format 3 after that gives 80.
				header[1] = fmt == 0 ? ts : header[1] + (fmt == 3 ? header[3] : ts);
				if (fmt != 3)
					header[3] = ts;
				left = new Integer((int)header[2]);
				// pos now points just past the header, so the stored offset is the first payload
				// byte.
				messages.add(new long[]{header[0], header[1], header[2], pos});
			}
			// Each chunk carries at most chunkSize payload bytes, so a 300-byte message with a
			// chunk size of 128 is read as 128, 128 and 44.
			int n = Math.min(left.intValue(), chunkSize);
			pos += n;
			remaining.put(csid, new Integer(left.intValue() - n));
			last.put(csid, header);
		}
		return messages;
	}

	public static long readInt(byte[] data, int pos, int len)
	{
		// Reads len bytes big-endian, so {0x00, 0x01, 0x2C} with len 3 gives 300.
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}
}
