/*
 * Checks how the Smooth Streaming media reader splits a 10 s track that SampleTables builds
 * already parsed into video fragments. One test indexes the whole file and the other indexes a
 * play window. Fragment times are in 100 ns units, that is ms × 10000.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.SampleTables;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.util.SortedMap;

import org.junit.Test;

// The MP4 box names the parser looks for are hidden strings, so a file can't be parsed here; the test builds the
// parsed file (moov with one video track: 250 frames at 25 fps, a key frame every 2 s) and indexes from there.
public class MediaReaderH264SmoothTest
{
	/**
	 * Smooth video is switched on after construction, which the initializer alone does not do.
	 */
	static MediaReaderH264Smooth reader()
	{
		QTAtomtrak trak = SampleTables.videoTrack();
		final QTMediaContainer parsed = SampleTables.container(trak);
		final H264Cursor trackCursor = new H264Cursor(trak, null, null, 2);
		MediaReaderH264Smooth reader = new MediaReaderH264Smooth()
		{
			{
				container = parsed;
				cursor = trackCursor;
				this.duration = 10000;
			}
		};
		reader.setSmoothVideo(true);
		return reader;
	}

	static HTTPStreamerSmoothStreamerIndexEntry entry(long playStart, long playDuration)
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "0");
		entry.setVideo(true);
		entry.setPlayStart(playStart);
		entry.setPlayDuration(playDuration);
		return entry;
	}

	@Test
	public void videoFragmentsStartOnKeyFramesAndCoverTheDuration()
	{
		// A play duration of −1 indexes from playStart to the end of the file.
		HTTPStreamerSmoothStreamerIndexEntry entry = entry(0, -1);
		reader().indexEntry(entry);

		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = entry.getVideoFrags();
		assertEquals(5, frags.size());
		long end = 0;
		int n = 0;
		for (Long start : frags.keySet())
		{
			SmoothStreamerIndexBaseFrag frag = frags.get(start);
			assertEquals(end, frag.timecode);
			// Fragment n starts at sample 50 × n, the key frame 2000 × n ms in.
			assertEquals(n * 50, frag.firstSample);
			end = frag.endTimecode;
			n++;
		}
		// 10000 ms × 10000 = 100000000 in 100 ns units.
		assertEquals(10000 * 10000L, end);
		assertEquals(640, entry.getMediaInfoVideo().getVideoWidth());
		assertEquals(10000 * 10000L, entry.getMediaInfoVideo().getVideoTrackDuration());
		// 250 samples × 1000 bytes × 8 bits over 10 s gives 200000 bit/s.
		assertEquals(1000 * 250 * 8 / 10, entry.getMediaInfoVideo().getVideoBitrate());
		assertFalse(entry.isAudio());
	}

	@Test
	public void playStartAndDurationTrimTheFragmentsToTheKeyFrameBeforeTheStart()
	{
		// The start at 3000 ms falls back to the key frame at 2000 ms, and the window ends at 3000
		// + 4000 = 7000 ms, leaving fragments at 2000, 4000 and 6000, the last one cut at 7000.
		HTTPStreamerSmoothStreamerIndexEntry entry = entry(3000, 4000);
		reader().indexEntry(entry);

		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = entry.getVideoFrags();
		assertEquals(3, frags.size());
		assertEquals(2000 * 10000L, (long)frags.firstKey());
		assertEquals(6000 * 10000L, (long)frags.lastKey());
		assertEquals(7000 * 10000L, frags.get(frags.lastKey()).endTimecode);
	}
}
