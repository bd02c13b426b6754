package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	static final String PACKETIZER = "cupertinostreamingpacketizer";
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	static IApplicationInstance startAppInstance(String vhostName) throws Exception
	{
		File conf = new File(System.getProperty("java.io.tmpdir"), vhostName + "-conf");
		conf.mkdirs();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		vhost.init(conf.getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		vhost.startApplicationInstance("live", "_definst_");
		return vhost.getApplication("live").getAppInstance("_definst_");
	}

	// a live stream published with the H.264 and AAC configs
	static Publisher publish(IApplicationInstance appInstance, String name) throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish(name);
		Field receiverField = MediaStreamLive.class.getDeclaredField("liveReceiver");
		receiverField.setAccessible(true);
		Field checked = LiveReceiver.class.getDeclaredField("licenseChecked");
		checked.setAccessible(true);
		checked.set(receiverField.get(publisher.getStream()), Boolean.FALSE);
		publisher.addVideoData(AVC_CONFIG, 0);
		publisher.addAudioData(AAC_CONFIG, 0);
		publisher.flush();
		return publisher;
	}

	// 25 s of 25 fps video with a key frame every 2 s and one AAC frame beside each video frame, as the packetizer runner hands them on
	static void feed(LiveStreamPacketizerCupertino packetizer, IMediaStream stream)
	{
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, packet(9, AVC_CONFIG, 0));
		packetizer.internalHandlePacket(stream, packet(8, AAC_CONFIG, 0));
		for (int i = 0; i < 625; i++)
		{
			packetizer.internalHandlePacket(stream, packet(9, videoFrame(i % 50 == 0, i), i * 40));
			packetizer.internalHandlePacket(stream, packet(8, new byte[]{(byte)0xAF, 1, 0x21, (byte)i}, i * 40 + 20));
		}
	}

	static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static byte[] videoFrame(boolean key, int n)
	{
		return new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)n};
	}

	static long readTimestamp(byte[] b, int p)
	{
		return (((long)(b[p] >> 1) & 0x07) << 30) | ((long)(b[p + 1] & 0xff) << 22) | ((long)((b[p + 2] & 0xff) >> 1) << 15) | ((long)(b[p + 3] & 0xff) << 7) | ((b[p + 4] & 0xff) >> 1);
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// {pid, pts, stream id, payload offset} for each PES start in the transport stream
	static List<long[]> pesStarts(byte[] ts)
	{
		List<long[]> starts = new ArrayList<long[]>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xff);
			int pid = ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
			boolean pusi = (ts[pos + 1] & 0x40) != 0;
			int p = pos + 4;
			if ((ts[pos + 3] & 0x20) != 0)
				p += 1 + (ts[p] & 0xff);
			if (!pusi || pid == 0 || pid == 0x1000)
				continue;
			assertEquals(0, ts[p]);
			assertEquals(0, ts[p + 1]);
			assertEquals(1, ts[p + 2]);
			assertTrue((ts[p + 7] & 0x80) != 0);
			starts.add(new long[]{pid, readTimestamp(ts, p + 9), ts[p + 3] & 0xff, p + 9 + (ts[p + 8] & 0xff)});
		}
		return starts;
	}

	@Test
	public void publishedH264AndAACComeOutAsTSChunksWithPTSFromTimecodes() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance("h9-cupertino-live");
		Publisher publisher = publish(appInstance, "cam1");
		IMediaStream stream = publisher.getStream();

		// created through the stream map as for a published stream, then fed as the packetizer runner does
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("cam1", PACKETIZER, true);
		assertNotNull(packetizer);
		feed(packetizer, stream);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(0, chunk.getStartTimecode());
		assertTrue(chunk.getDuration() >= 9000);
		byte[] ts = chunkBytes(chunk);
		assertEquals(0, ts.length % 188);
		assertEquals(0, ts[1] & 0x1f);
		assertEquals(0, ts[2]);
		assertEquals(0x10, ts[188 + 1] & 0x1f);
		assertEquals(0x00, ts[188 + 2]);
		assertEquals(0x02, ts[188 + 5]);

		int video = 0;
		int audio = 0;
		for (long[] start : pesStarts(ts))
		{
			if (start[0] == CupertinoTSPacketizer.VIDEO_PID)
			{
				assertEquals(0xe0, start[2]);
				assertEquals(chunk.getStartTimecode() * 90 + video * 40 * 90, start[1]);
				video++;
			}
			else if (start[0] == CupertinoTSPacketizer.AUDIO_PID)
			{
				assertEquals(0xc0, start[2]);
				audio++;
			}
		}
		assertEquals(chunk.getVideoCount(), video);
		assertTrue(video * 40 >= chunk.getDuration() - 40);
		assertTrue(audio > 0);

		LiveStreamPacketizerCupertinoChunk next = packetizer.getChunkByFilename("media_2.ts");
		assertNotNull(next);
		assertEquals(chunk.getStartTimecode() + chunk.getDuration(), next.getStartTimecode());
		for (long[] start : pesStarts(chunkBytes(next)))
		{
			if (start[0] == CupertinoTSPacketizer.VIDEO_PID)
			{
				assertEquals(next.getStartTimecode() * 90, start[1]);
				break;
			}
		}

		publisher.unpublish();
		publisher.close();
	}

	@Test
	public void streamWithUnpacketizedVideoForcedToTSDeclaresNoVideoTrack() throws Exception
	{
		IApplicationInstance appInstance = startAppInstance("h4-cupertino-forcedts");
		Publisher publisher = publish(appInstance, "cam2");
		IMediaStream stream = publisher.getStream();

		// video is not packetized, so the AAC stream is audio-only and every chunk is forced to TS
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("cam2", PACKETIZER, true);
		packetizer.setPacketizeVideo(false);
		packetizer.setPacketizeAllStreamsAsTS(true);
		feed(packetizer, stream);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		byte[] ts = chunkBytes(chunk);
		// the PMT lists the AAC track alone, and the PCR is carried on the audio PID
		assertEquals(0x02, ts[188 + 5]);
		assertEquals(CupertinoTSPacketizer.AUDIO_PID, ((ts[188 + 13] & 0x1f) << 8) | (ts[188 + 14] & 0xff));
		assertEquals(0x0f, ts[188 + 17]);

		publisher.unpublish();
		publisher.close();
	}
}
