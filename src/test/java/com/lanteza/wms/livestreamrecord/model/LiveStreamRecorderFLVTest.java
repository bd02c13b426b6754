package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.publish.Publisher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamRecorderFLVTest
{
	private static List<AMFPacket> readFLV(File file) throws Exception
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket packet;
			while ((packet = FLVUtils.readChunk(in)) != null)
				packets.add(packet);
		}
		finally
		{
			in.close();
		}
		return packets;
	}

	// first video frame after the codec config
	private static AMFPacket firstVideo(List<AMFPacket> packets)
	{
		for (AMFPacket packet : packets)
		{
			if (packet.getType() == 9 && packet.getSecondByte() == 1)
				return packet;
		}
		return null;
	}

	@Test
	public void recordsLiveStreamAndSplitsAtSizeLimit() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h7-record");
		Publisher publisher = LiveStreamTest.publish(appInstance, "cam7");
		IMediaStream stream = appInstance.getStreams().getStream("cam7");

		File dir = new File(System.getProperty("java.io.tmpdir"), "h7-record-content");
		dir.mkdirs();
		for (File old : dir.listFiles())
			old.delete();

		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.init(appInstance);
		recorder.startRecordingSegmentBySize(stream, new File(dir, "cam7.flv").getPath(), null, 400);
		recorder.work();
		for (int i = 20; i < 60; i++)
		{
			publisher.addVideoData(LiveStreamTest.videoFrame(i % 10 == 0, i), i * 40);
			publisher.addAudioData(LiveStreamTest.audioFrame(i), i * 40 + 20);
		}
		publisher.flush();
		recorder.work();
		recorder.stopRecording();

		File first = new File(dir, "cam7_0.flv");
		File second = new File(dir, "cam7_1.flv");
		assertTrue(first.exists());
		assertTrue(second.exists());

		// the first segment was closed at the key frame after it passed the limit, the next one starts on that key frame
		List<AMFPacket> firstPackets = readFLV(first);
		List<AMFPacket> secondPackets = readFLV(second);
		assertTrue(firstPackets.size() > 0);
		assertTrue(FLVUtils.isVideoKeyFrame(firstVideo(firstPackets)));
		assertTrue(first.length() > 400 - 64);
		assertTrue(FLVUtils.isVideoKeyFrame(firstVideo(secondPackets)));
		// the next segment starts at timecode 0 with its codec config and that key frame
		assertEquals(0, secondPackets.get(0).getTimecode());
		assertEquals(0, firstVideo(secondPackets).getTimecode());
	}

	// a file template without the segment number names the base file again, and an unsegmented recording starts on it
	@Test(timeout = 10000)
	public void recordingWithATemplateWithoutSegmentNumberStartsOnTheExistingFile() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h7-record-template");
		LiveStreamTest.publish(appInstance, "cam8");
		File target = new File(System.getProperty("java.io.tmpdir"), "h7-record-template.flv");
		FileOutputStream old = new FileOutputStream(target);
		old.write(new byte[]{1, 2, 3});
		old.close();

		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.init(appInstance);
		recorder.getFileVersionDelegate().setFileTemplate("${BaseFileName}");
		recorder.startRecording(appInstance.getStreams().getStream("cam8"), target.getPath(), false);
		recorder.stopRecording();

		assertEquals(target.getAbsolutePath(), recorder.getFilePath());
		readFLV(target);
	}

	// notes the new-file flag of each write
	public static class NewWriteFlags implements IMediaWriter
	{
		static final List<Boolean> flags = new ArrayList<Boolean>();

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void setParent(IMediaStream parent) {}
		public void writePackets(List list1, List list2, List list3, List list4, List list5, List list6, List list7, boolean newWrite, boolean lastPass)
		{
			flags.add(newWrite);
		}
		public long getDuration() { return 0; }
		public void putMetaData(String name, AMFData data) {}
		public void setVersionFile(boolean versionFile) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
	}

	// the flush that releases the not yet created writer at the first start leaves the first write flagged as new
	@Test(timeout = 10000)
	public void mediaWriterRecordingFlagsItsFirstWriteAsNew() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h1-record-writer");
		LiveStreamTest.publish(appInstance, "cam9");
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put("flags", new MediaWriterItem("flags", NewWriteFlags.class.getName()));

		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.init(appInstance);
		recorder.setMediaWriterType("flags");
		recorder.startRecording(appInstance.getStreams().getStream("cam9"), new File(System.getProperty("java.io.tmpdir"), "h1-record-writer.mp4").getPath(), false);
		recorder.work();
		recorder.stopRecording();

		assertTrue(NewWriteFlags.flags.size() > 0);
		assertTrue(NewWriteFlags.flags.get(0));
	}
}
