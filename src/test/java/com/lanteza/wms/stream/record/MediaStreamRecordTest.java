package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

// MediaStreamRecordWriter hands each chunk to the writer thread through a map whose keys are hidden
// strings, so the recorded file is never written at run time; the test follows the packets up to the
// writer that MediaWriterFactory picks from the vhost's MediaWriters list.
public class MediaStreamRecordTest
{
	public static class CapturingWriter implements IMediaWriter
	{
		static IMediaStream parent = null;
		static MediaWriterItem item = null;

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
			item = mediaWriterItem;
		}

		public void setParent(IMediaStream stream)
		{
			parent = stream;
		}

		public void writePackets(List list1, List list2, List list3, List list4, List list5, List list6, List list7, boolean newWrite, boolean lastPass)
		{
		}

		public long getDuration()
		{
			return 0;
		}

		public void putMetaData(String name, AMFData data)
		{
		}

		public void setVersionFile(boolean versionFile)
		{
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}
	}

	static IApplicationInstance startRecordAppInstance(String vhostName, String streamType, String baseClass) throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance(vhostName);
		File dir = new File(System.getProperty("java.io.tmpdir"), vhostName + "-content");
		dir.mkdirs();
		appInstance.setStreamStorageDir(dir.getPath());
		appInstance.getVHost().getStreamTypes().getStreamDefs().put(streamType, new StreamItem(streamType, baseClass, null));
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", CapturingWriter.class.getName()));
		CapturingWriter.parent = null;
		CapturingWriter.item = null;
		return appInstance;
	}

	static Publisher publish(IApplicationInstance appInstance, String streamType, String name) throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType(streamType);
		publisher.setFileExtension("flv");
		publisher.publish(name);
		return publisher;
	}

	@Test
	public void recordStreamCreatesTheListedWriterForItsPackets() throws Exception
	{
		IApplicationInstance appInstance = startRecordAppInstance("h4-record", "record", MediaStreamRecord.class.getName());
		Publisher publisher = publish(appInstance, "record", "rec1");
		assertTrue(publisher.getStream() instanceof MediaStreamRecord);
		publisher.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		for (int i = 0; i < 10; i++)
			publisher.addVideoData(LiveStreamTest.videoFrame(i == 0, i), i * 40);

		assertSame(publisher.getStream(), CapturingWriter.parent);
		assertSame(appInstance.getVHost().getMediaWriters().getMediaWriterDef("flv"), CapturingWriter.item);
		assertEquals(new File(appInstance.getStreamStorageDir(), "rec1.flv").getPath(), publisher.getStream().getStreamFileForWrite().getPath());
	}

	@Test
	public void liveRecordStreamRecordsAndPlaysLive() throws Exception
	{
		IApplicationInstance appInstance = startRecordAppInstance("h4-liverecord", "liverecord", MediaStreamLiveRecord.class.getName());
		Publisher publisher = publish(appInstance, "liverecord", "rec2");
		LiveStreamTest.passLicenceCheck(publisher.getStream());
		publisher.addVideoData(LiveStreamTest.AVC_CONFIG, 0);
		for (int i = 0; i < 10; i++)
			publisher.addVideoData(LiveStreamTest.videoFrame(i == 0, i), i * 40);
		publisher.flush();

		assertSame(publisher.getStream(), CapturingWriter.parent);
		assertEquals(7, publisher.getStream().getPublishVideoCodecId());
		assertEquals(11, publisher.getStream().getPlayPackets().size());
	}

	// the cut chunk's lists are lost in the writer's hidden-keyed map, so the test keeps the receiver's lists it cuts
	@Test
	public void dataPacketsMovedToTheNextChunkTakeTheirTypesAlong() throws Exception
	{
		IApplicationInstance appInstance = startRecordAppInstance("h2-record-data", "record", MediaStreamRecord.class.getName());
		Publisher publisher = publish(appInstance, "record", "rec3");
		Field field = MediaStreamRecord.class.getDeclaredField("recordReceiver");
		field.setAccessible(true);
		RecordReceiver receiver = (RecordReceiver)field.get(publisher.getStream());
		Field buffersField = RecordReceiver.class.getDeclaredField("dataBuffers");
		Field typesField = RecordReceiver.class.getDeclaredField("dataTypes");
		buffersField.setAccessible(true);
		typesField.setAccessible(true);
		byte[] data = {2, 0, 1, 'x'};
		publisher.addAudioData(LiveStreamTest.audioFrame(1), 0);
		publisher.addVideoData(LiveStreamTest.videoFrame(true, 1), 0);
		publisher.addDataData(data, 0);
		publisher.addDataData(data, 6000);
		publisher.addAudioData(LiveStreamTest.audioFrame(2), 6000);
		List buffers = (List)buffersField.get(receiver);
		List types = (List)typesField.get(receiver);
		publisher.addVideoData(LiveStreamTest.videoFrame(false, 2), 6000);

		assertEquals(1, buffers.size());
		assertEquals(buffers.size(), types.size());
	}
}
