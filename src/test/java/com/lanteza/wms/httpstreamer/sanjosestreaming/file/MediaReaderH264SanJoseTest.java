/*
 * Tests the San Jose media reader on an MP4 that SampleTables builds already parsed. The first
 * test indexes the 10 s track into key-frame fragments and reads the fragment run table back out
 * of the bootstrap. The second test reads real sample bytes from a temp file for two renditions;
 * only the rendition whose bitrate names a transcoder destination passes its packets to that
 * destination's transcode2. Reader instances are anonymous subclasses whose instance initializers
 * set the protected fields that indexFile and fillChunk read.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseTest;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.SampleTables;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// The MP4 box names the parser looks for are hidden strings, so a file can't be parsed here; the test builds the
// parsed file (moov with one video track: 250 frames at 25 fps, a key frame every 2 s) and indexes from there.
public class MediaReaderH264SanJoseTest
{
	/**
	 * The initializer sets container, cursor, duration (in ms) and the captions flag before
	 * indexFile uses them.
	 */
	static MediaReaderH264SanJose reader()
	{
		QTAtomtrak trak = SampleTables.videoTrack();
		final QTMediaContainer parsed = SampleTables.container(trak);
		final H264Cursor trackCursor = new H264Cursor(trak, null, null, 2);
		return new MediaReaderH264SanJose()
		{
			{
				container = parsed;
				cursor = trackCursor;
				duration = 10000;
				captionsEnabled = false;
			}
		};
	}

	@Test
	public void fileIsSplitIntoKeyFrameFragmentsCoveringItsDurationInTheBootstrap()
	{
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init = false;
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		reader().indexFile(item);

		// 10000 ms with a key frame every 2000 ms gives 5 fragments.
		assertEquals(5, item.getIndexCount());
		assertEquals(10000, item.getTrimmedDuration());

		byte[] abst = index.getABSTData(item);
		// The bootstrap's first 4 bytes hold its own total length.
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// the fragment run table closes the bootstrap: fragment number, start time, duration
		int pos = abst.length - 5 * 16;
		assertEquals(5, BufferUtils.byteArrayToInt(abst, pos - 4, 4));
		long end = 0;
		for (int i = 0; i < 5; i++)
		{
			assertEquals(i + 1, BufferUtils.byteArrayToInt(abst, pos, 4));
			assertEquals(end, BufferUtils.byteArrayToLong(abst, pos + 4, 8));
			// Each start must equal the sum of the earlier durations: 0, 2000, 4000, 6000, 8000.
			end += BufferUtils.byteArrayToInt(abst, pos + 12, 4);
			pos += 16;
		}
		assertEquals(10000, end);
	}

	// the index's transcoder session has a destination for the 800 kbps rendition; the media reader reads the
	// samples from a file (sample n: 1000 bytes of value n) on the vhost's IO scheduler, as an HTTP session does
	@Test
	public void chunkOfARenditionWithATranscoderDestinationIsHandedToItsTranscode2() throws Exception
	{
		final IApplicationInstance app = LiveStreamTest.startAppInstance("sanjosetranscode");
		final File file = File.createTempFile("sanjosetranscode", ".mp4");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// 1000 zero bytes come before the samples, so sample n is 1000 bytes of value n.
		out.write(new byte[1000]);
		for (int i = 0; i < 250; i++)
		{
			byte[] sample = new byte[1000];
			Arrays.fill(sample, (byte)i);
			out.write(sample);
		}
		out.close();

		// Holds a copy of every list handed to transcode2, so later changes to the caller's list
		// don't alter what was recorded.
		final List<List<AMFPacket>> handed = new ArrayList<List<AMFPacket>>();
		TranscoderVODSession session = new TranscoderVODSession();
		TranscoderVODDestination destination = new TranscoderVODDestination()
		{
			public void transcode2(List<AMFPacket> packets)
			{
				handed.add(new ArrayList<AMFPacket>(packets));
				super.transcode2(packets);
			}
		};
		// The name is the 800000 bitrate as a string, so only the rendition with that bitrate
		// matches it.
		destination.setName("800000");
		destination.setSession(session);
		// The destination goes straight into the session's private destinations map, under the
		// same name.
		Field destinations = TranscoderVODSession.class.getDeclaredField("destinations");
		destinations.setAccessible(true);
		((Map)destinations.get(session)).put("800000", destination);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init = false;
		index.transcoderSession = session;
		// Rendition 0 (800000) has a destination and rendition 1 (400000) has none.
		long[] bitrates = {800000, 400000};
		byte[][] chunks = new byte[2][];
		for (int n = 0; n < 2; n++)
		{
			MediaReaderH264SanJose reader = new MediaReaderH264SanJose()
			{
				{
					container = SampleTables.container(SampleTables.videoTrack());
					cursor = new H264Cursor(container.getMoovAtom().getVideoTrack(0), null, null, 2);
					duration = 10000;
					captionsEnabled = false;
					// fillChunk needs a stream and an open file reader to read the sample bytes;
					// indexFile alone does not use them.
					stream = app.getStreams().getStreamClientless(1, "live");
					videoFileStream = RandomAccessReaderFactory.createInstance(app, DirectRandomAccessReader.class.getName(), file.getParent(), file.getName(), "", stream);
					videoFileStream.open();
				}
			};
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
			item.setBitrate(bitrates[n]);
			reader.indexFile(item);
			LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
			// Index item 1 is the second fragment, samples 50 to 99, starting at 2000 ms.
			reader.fillChunk(item, item.getIndexItem(1), chunk);
			chunks[n] = LiveStreamPacketizerSanJoseTest.chunkBytes(chunk);
		}

		// the second fragment's 50 samples (50..99) reach the destination, in order and with the file's bytes
		assertEquals(1, handed.size());
		// Only one call was recorded across both renditions, which came from the 800000 rendition.
		List<AMFPacket> packets = handed.get(0);
		assertEquals(50, packets.size());
		for (int i = 0; i < 50; i++)
		{
			assertEquals(9, packets.get(i).getType());
			// Sample 50 + i is at (50 + i) × 40 ms, e.g. sample 50 at 2000 ms.
			assertEquals(2000 + i * 40, packets.get(i).getAbsTimecode());
			// Each packet has a 5-byte header before the file bytes, so data[5] is the first byte
			// of sample 50 + i.
			assertEquals(50 + i, packets.get(i).getData()[5]);
		}
		// the rendition with no destination gets the same samples as FLV tags (11-byte header, 4-byte size footer);
		// transcode2 stops at its dump file (hidden name and mode) and leaves its packets as they were, so both chunks match
		assertEquals(50 * (11 + 1005 + 4), chunks[1].length);
		// Byte 5 of the first tag's payload (after its 11-byte header) is sample 50's value.
		assertEquals(50, chunks[1][11 + 5]);
		// 50 × 1020 = 51000 bytes in each chunk, and the two chunks must be identical.
		assertArrayEquals(chunks[1], chunks[0]);
	}
}
