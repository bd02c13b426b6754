package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TranscoderSessionTest
{
	// SPS of a 64x64 baseline stream at 25 fps, and a PPS
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1F, (byte)0xF4, 0x21, 0x36, 0x02, 0x20, 0x00, 0x00, 0x03, 0x00, 0x20, 0x00, 0x00, 0x06, 0x58};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	static void set(Object target, Class<?> cls, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static Object get(Object target, String name) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	// the stand-in's instance behind a native handle
	static Object standInInstance(TranscoderSessionNativeStandIn nativeSession, long handle) throws Exception
	{
		return ((Map)get(nativeSession, "instances")).get(new Long(handle));
	}

	// what the constructor sets up once its licence check has passed
	static LiveStreamTranscoder behindLicenceCheck() throws Exception
	{
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)((sun.misc.Unsafe)unsafeField.get(null)).allocateInstance(LiveStreamTranscoder.class);
		set(transcoder, LiveStreamTranscoderBase.class, "properties", new WMSProperties());
		set(transcoder, LiveStreamTranscoder.class, "transcodingSession", new TranscoderSession());
		set(transcoder, LiveStreamTranscoder.class, "transcodingStream", new TranscoderStream());
		set(transcoder, LiveStreamTranscoder.class, "actionListeners", new HashSet<ILiveStreamTranscoderActionNotify>());
		set(transcoder, LiveStreamTranscoder.class, "licenseHolder", new LicenseHolder());
		set(transcoder, LiveStreamTranscoder.class, "videoDecodingBuffers", 1);
		set(transcoder, LiveStreamTranscoder.class, "videoEncodingBuffers", 2);
		set(transcoder, LiveStreamTranscoder.class, "audioDecodingBuffers", 1);
		set(transcoder, LiveStreamTranscoder.class, "audioEncodingBuffers", 2);
		set(transcoder, LiveStreamTranscoder.class, "streamNameGroupDelayStartTimeout", 5000L);
		set(transcoder, LiveStreamTranscoder.class, "sortPackets", true);
		set(transcoder, LiveStreamTranscoder.class, "sortBufferSize", 750);
		set(transcoder, LiveStreamTranscoder.class, "sortFlushInterval", 75);
		set(transcoder, LiveStreamTranscoder.class, "sourceStreamFrameRate", 29.97);
		set(transcoder, LiveStreamTranscoder.class, "sourceStreamMaxFrameRate", 80.0);
		set(transcoder, LiveStreamTranscoder.class, "addTranscoderInfoToOnMetadata", true);
		return transcoder;
	}

	// the template as the loader builds it: a destination with a video encode (none for codec 0) and audio passed through
	static void addDestination(TranscoderStream stream, String name, int videoCodec)
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		destination.setStreamName("cam1_" + name);
		if (videoCodec != 0)
		{
			TranscoderStreamDestinationVideo video = destination.addVideo();
			video.setCodec(videoCodec);
			video.setBitrate(400000);
			video.setFrameSizeWidth(64);
			video.setFrameSizeHeight(64);
			video.init(destination);
		}
		TranscoderStreamDestinationAudio audio = destination.addAudio();
		audio.setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		audio.init(destination);
		stream.putDestination(name, destination);
	}

	// publishing of each rendition starts as the session destination does once the licence allows it
	static Publisher publishRendition(IApplicationInstance appInstance, TranscoderSessionDestination sessionDestination) throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish(sessionDestination.getDstStreamName());
		LiveStreamTest.passLicenceCheck(publisher.getStream());
		set(sessionDestination, TranscoderSessionDestination.class, "publisher", publisher);
		return publisher;
	}

	static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	static byte[] avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x17);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(SPS[1]);
		out.write(SPS[2]);
		out.write(SPS[3]);
		out.write(0xff);
		out.write(0xe1);
		out.write(0);
		out.write(SPS.length);
		out.write(SPS, 0, SPS.length);
		out.write(1);
		out.write(0);
		out.write(PPS.length);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	// frames carry start-code NAL units, key frames with their parameter sets, as an encoder hands them out
	static byte[] videoFrame(boolean key, int n)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		byte[] startCode = {0, 0, 0, 1};
		if (key)
		{
			out.write(startCode, 0, 4);
			out.write(SPS, 0, SPS.length);
			out.write(startCode, 0, 4);
			out.write(PPS, 0, PPS.length);
		}
		out.write(startCode, 0, 4);
		out.write(key ? 0x65 : 0x41);
		out.write(0x88);
		out.write(n);
		return out.toByteArray();
	}

	static LiveStreamTranscoder startSession(IApplicationInstance appInstance, IMediaStream source, String[] names, int[] videoCodecs) throws Exception
	{
		LiveStreamTranscoder transcoder = behindLicenceCheck();
		for (int i = 0; i < names.length; i++)
			addDestination(transcoder.getTranscodingStream(), names[i], videoCodecs[i]);
		transcoder.init(source.getName(), source, "transcoder", appInstance, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName()));
		// the native instance as a checked licence response would leave it
		TranscoderSession session = transcoder.getTranscodingSession();
		Object instance = standInInstance(session.getNativeSession(), session.getNativeObj());
		set(instance, instance.getClass(), "licensed", true);
		return transcoder;
	}

	static void feed(TranscoderSession session, IMediaStream source, List<Long> videoTimecodes, List<Long> audioTimecodes)
	{
		session.handlePacket(source, packet(9, avcConfig(), 0));
		session.handlePacket(source, packet(8, LiveStreamTest.AAC_CONFIG, 0));
		for (int i = 0; i < 30; i++)
		{
			long timecode = 1000 + i * 40;
			session.handlePacket(source, packet(9, videoFrame(i % 10 == 0, i), timecode));
			session.handlePacket(source, packet(8, LiveStreamTest.audioFrame(i), timecode + 20));
			videoTimecodes.add(timecode);
			audioTimecodes.add(timecode + 20);
		}
	}

	static List<AMFPacket> waitForPackets(IMediaStream stream, int type, int count) throws Exception
	{
		List<AMFPacket> result = new ArrayList<AMFPacket>();
		for (int wait = 0; wait < 100 && result.size() < count; wait++)
		{
			Thread.sleep(50);
			result.clear();
			for (AMFPacket packet : stream.getPlayPackets())
			{
				if (packet.getType() != type)
					continue;
				if ((type == 9 && FLVUtils.isVideoCodecConfig(packet)) || (type == 8 && FLVUtils.isAudioCodecConfig(packet)))
					continue;
				result.add(packet);
			}
		}
		return result;
	}

	static List<Long> timecodes(List<AMFPacket> packets)
	{
		List<Long> result = new ArrayList<Long>();
		for (AMFPacket packet : packets)
			result.add(packet.getAbsTimecode());
		return result;
	}

	@Test
	public void renditionsCarryTheSourceTimecodes() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h10-transcode");
		Publisher source = Publisher.createInstance(appInstance);
		source.setStreamType("live");
		source.publish("cam1");

		LiveStreamTranscoder transcoder = startSession(appInstance, source.getStream(), new String[]{"360p", "audio"}, new int[]{7, 0});
		TranscoderSession session = transcoder.getTranscodingSession();
		Publisher rendition = publishRendition(appInstance, session.getSessionDestination("360p"));
		Publisher audioRendition = publishRendition(appInstance, session.getSessionDestination("audio"));

		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		feed(session, source.getStream(), videoTimecodes, audioTimecodes);

		List<AMFPacket> video = waitForPackets(rendition.getStream(), 9, videoTimecodes.size());
		List<AMFPacket> audio = waitForPackets(rendition.getStream(), 8, audioTimecodes.size());
		// the live stream may still hold its newest packet back
		assertTrue(video.size() >= videoTimecodes.size() - 1 && audio.size() >= audioTimecodes.size() - 1);
		assertEquals(videoTimecodes.subList(0, video.size()), timecodes(video));
		assertEquals(audioTimecodes.subList(0, audio.size()), timecodes(audio));
		List<AMFPacket> audioOnly = waitForPackets(audioRendition.getStream(), 8, audioTimecodes.size());
		assertTrue(audioOnly.size() >= audioTimecodes.size() - 1);
		assertEquals(audioTimecodes.subList(0, audioOnly.size()), timecodes(audioOnly));
		assertTrue(FLVUtils.isVideoKeyFrame(video.get(0)));
		assertEquals(7, FLVUtils.getVideoCodec(video.get(0)));

		TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode("360p");
		assertNotNull(encode.getCodecInfo());
		assertEquals(64, encode.getCodecInfo().getVideoWidth());

		transcoder.shutdown(source.getStream());
		source.unpublish();
		source.close();
	}

	@Test
	public void unknownEncoderIsRefused() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h10-refuse");
		Publisher source = Publisher.createInstance(appInstance);
		source.setStreamType("live");
		source.publish("cam2");

		// codec 4 has no encoder in the native library
		LiveStreamTranscoder transcoder = startSession(appInstance, source.getStream(), new String[]{"good", "bad"}, new int[]{7, 4});
		TranscoderSession session = transcoder.getTranscodingSession();
		Publisher good = publishRendition(appInstance, session.getSessionDestination("good"));
		Publisher bad = publishRendition(appInstance, session.getSessionDestination("bad"));

		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		feed(session, source.getStream(), videoTimecodes, audioTimecodes);

		assertTrue(waitForPackets(good.getStream(), 9, videoTimecodes.size()).size() >= videoTimecodes.size() - 1);
		assertTrue(waitForPackets(bad.getStream(), 8, audioTimecodes.size()).size() >= audioTimecodes.size() - 1);
		assertEquals(0, waitForPackets(bad.getStream(), 9, 1).size());
		assertNull(session.getSessionVideo().getEncode("bad").getCodecInfo());
		assertTrue(session.getSessionVideo().getEncode("bad").isSetup());

		transcoder.shutdown(source.getStream());
		source.unpublish();
		source.close();
	}

	@Test
	public void setDataFrameMetadataIsSentAgainUnchanged() throws Exception
	{
		LiveStreamTranscoder transcoder = behindLicenceCheck();
		TranscoderSession session = transcoder.getTranscodingSession();
		set(session, TranscoderSession.class, "liveStreamTranscoder", transcoder);
		addDestination(transcoder.getTranscodingStream(), "360p", 7);
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(session, transcoder.getTranscodingStream().getDestination("360p"));
		AMFDataList metadata = new AMFDataList();
		metadata.add(new AMFDataItem("onMetaData"));
		metadata.add(new AMFDataMixedArray());
		AMFPacket packet = packet(18, metadata.serialize(), 0);

		sessionDestination.updateOnMetadata(packet, 0, true);
		sessionDestination.sendOnMetadataUpdate();
		// the same metadata set again as a named data frame is passed on, not dropped as already sent
		sessionDestination.updateOnMetadata(packet, 40, true);
		assertNotNull(get(sessionDestination, "pendingMetadata"));
	}

	@Test
	public void vodDestinationIsRefusedAtTheLicenceStep() throws Exception
	{
		TranscoderVODDestination destination = new TranscoderVODSession().addDestination("800000");
		destination.init();
		Object instance = standInInstance((TranscoderSessionNativeStandIn)get(destination, "nativeSession"), ((Long)get(destination, "instanceHandle")).longValue());
		destination.setupEncoder(7);
		assertTrue(((Map)get(instance, "encoders")).isEmpty());

		// behind the gate, with the codec info transcode2 takes from the codec config, the encoder is set up
		set(instance, instance.getClass(), "licensed", true);
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		codecInfo.setFrameRate(25);
		set(destination, TranscoderVODDestination.class, "videoCodecInfo", codecInfo);
		destination.setupEncoder(7);
		assertEquals(1, ((Map)get(instance, "encoders")).size());
	}
}
