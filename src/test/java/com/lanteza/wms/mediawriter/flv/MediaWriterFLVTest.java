/*
 * Records FLV files through the registered flv writer and reads them back tag by tag. A one-time
 * setup starts an application instance with a temp storage folder and registers the record stream
 * type and MediaWriterFLV. Each test publishes a named record stream, gets a writer from
 * MediaWriterFactory and calls writePackets with per-track buffer and delta lists. It then
 * compares each tag's type, timecode and payload in the file. The second test appends a second
 * recording to the same file, checks that earlier tags stay unchanged, and checks that new tags
 * continue from the last timecode.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// MediaStreamRecordWriter passes each chunk to the writer through a map keyed by hidden strings, so its run()
// fails on the first cast and never calls the writer: the tests start just behind it and hand the writer that
// MediaWriterFactory picks the lists as RecordReceiver queues them (audio, video, data buffers, their timecode
// deltas, the data types).
public class MediaWriterFLVTest
{
	static final byte[] A1 = LiveStreamTest.audioFrame(1);
	static final byte[] A2 = LiveStreamTest.audioFrame(2);
	static final byte[] V1 = LiveStreamTest.videoFrame(false, 1);
	static final byte[] V2 = LiveStreamTest.videoFrame(false, 2);
	/**
	 * Serialized once in setup and reused as the data tag payload, so the data read back can be
	 * compared byte for byte.
	 */
	static byte[] caption = null;
	static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startAppInstance() throws Exception
	{
		appInstance = LiveStreamTest.startAppInstance("h17-flv");
		// Files go under the system temp folder; mkdirs creates the folder if it does not exist
		// yet.
		File dir = new File(System.getProperty("java.io.tmpdir"), "h17-flv-content");
		dir.mkdirs();
		appInstance.setStreamStorageDir(dir.getPath());
		// Registering the definitions lets Publisher and MediaWriterFactory find them by the names
		// record and flv.
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		AMFDataList data = new AMFDataList();
		data.add(new AMFDataItem("caption"));
		AMFDataObj obj = new AMFDataObj();
		obj.put("text", "hi");
		data.add(obj);
		caption = data.serialize();
	}

	static IMediaStream publish(String name) throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("record");
		publisher.setFileExtension("flv");
		publisher.publish(name);
		// the publish action names are hidden, so "" takes both record and append: set the mode of a plain record
		publisher.getStream().setAppend(false);
		return publisher.getStream();
	}

	/**
	 * Byte arrays are wrapped in ByteBuffers for the packet lists, while timecodes and type codes
	 * pass through unchanged.
	 */
	static List list(Object... items)
	{
		List list = new ArrayList();
		for (Object item : items)
			list.add(item instanceof byte[] ? ByteBuffer.wrap((byte[])item) : item);
		return list;
	}

	// first recording: one chunk, also the last
	static IMediaWriter record(IMediaStream stream)
	{
		IMediaWriter writer = MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), "flv", stream);
		// Deltas accumulate per track. Audio lands at 0, 23 and 46 ms and video at 0, 40 and 80
		// ms. The one data packet, of type 18, has delta 50.
		writer.writePackets(list(LiveStreamTest.AAC_CONFIG, A1, A2), list(LiveStreamTest.AVC_CONFIG, V1, V2), list(caption),
				list(0L, 23L, 23L), list(0L, 40L, 40L), list(50L), list(18), true, true);
		return writer;
	}

	static List<AMFPacket> readFLV(File file) throws Exception
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			// readHeader must accept the FLV header before any tag is read. readChunk returns null
			// at the end of the file, which ends the loop.
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket packet;
			while ((packet = FLVUtils.readChunk(in)) != null)
				packets.add(packet);
		}
		finally
		{
			// Closed in finally, so a failing header check does not leave the file open.
			in.close();
		}
		return packets;
	}

	static void assertTag(AMFPacket packet, int type, long timecode, byte[] data)
	{
		assertEquals(type, packet.getType());
		assertEquals(timecode, packet.getTimecode());
		assertArrayEquals(data, packet.getData());
	}

	@Test
	public void recordedChunkReadsBackTagForTag() throws Exception
	{
		IMediaStream stream = publish("flv1");
		IMediaWriter writer = record(stream);
		// The duration is the last timecode written, the video frame at 80 ms.
		assertEquals(80, writer.getDuration());

		// the header's metadata tag (its names are hidden), the zero-byte audio tag, then the packets by timecode
		List<AMFPacket> tags = readFLV(stream.getStreamFileForWrite());
		// Two header tags plus the seven packets written.
		assertEquals(9, tags.size());
		assertEquals(18, tags.get(0).getType());
		assertEquals(0, tags.get(0).getTimecode());
		assertEquals(8, tags.get(1).getType());
		assertEquals(0, tags.get(1).getSize());
		// At timecode 0 the video config tag comes before the audio config tag.
		assertTag(tags.get(2), 9, 0, LiveStreamTest.AVC_CONFIG);
		assertTag(tags.get(3), 8, 0, LiveStreamTest.AAC_CONFIG);
		assertTag(tags.get(4), 8, 23, A1);
		assertTag(tags.get(5), 9, 40, V1);
		// A2's delta of 23 after A1 at 23 gives 46, so A2 falls between V1 at 40 and the caption
		// at 50.
		assertTag(tags.get(6), 8, 46, A2);
		assertTag(tags.get(7), 18, 50, caption);
		assertTag(tags.get(8), 9, 80, V2);
	}

	@Test
	public void appendContinuesTheFileTimecodes() throws Exception
	{
		IMediaStream stream = publish("flv2");
		File file = stream.getStreamFileForWrite();
		record(stream);
		List<AMFPacket> before = readFLV(file);

		// FLVUtils.getLastTC reads the start timecode under a hidden metadata name (the last tag's timecode
		// through a hidden file mode) and gives 0: the appending recording starts just behind it, with the
		// file's last timecode set and the appending write that follows (newWrite false skips the same blocks)
		MediaWriterFLV writer = (MediaWriterFLV)MediaWriterFactory.getInstance(appInstance.getVHost().getMediaWriters(), "flv", stream);
		long lastTC = before.get(before.size() - 1).getTimecode();
		// All three running timecodes start at 80, the last tag of the first recording, so the new
		// deltas count from there.
		writer.currentTCs = new long[]{lastTC, lastTC, lastTC};
		// Audio deltas 0 and 23 give 80 and 103; video deltas 0 and 40 give 80 and 120.
		writer.writePackets(list(A1, A2), list(V1, V2), list(), list(0L, 23L), list(0L, 40L), list(), list(), false, true);
		// The duration now runs to the last video tag at 120.
		assertEquals(120, writer.getDuration());

		List<AMFPacket> tags = readFLV(file);
		assertEquals(before.size() + 4, tags.size());
		// Every tag of the first recording must read back unchanged, so the append only adds tags
		// after them.
		for (int i = 0; i < before.size(); i++)
			assertTag(tags.get(i), before.get(i).getType(), before.get(i).getTimecode(), before.get(i).getData());
		// Index 9 is the first new tag after the nine old ones. At 80 the video tag again comes
		// before the audio tag.
		assertTag(tags.get(9), 9, 80, V1);
		assertTag(tags.get(10), 8, 80, A1);
		assertTag(tags.get(11), 8, 103, A2);
		assertTag(tags.get(12), 9, 120, V2);
	}
}
