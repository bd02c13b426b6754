package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.util.SortedMap;

import org.junit.Test;

// The MP4 box names the parser looks for are hidden strings, so a file can't be parsed here; the test builds the
// parsed file (moov with one video track: 250 frames at 25 fps, a key frame every 2 s) and indexes from there.
public class MediaReaderH264SmoothTest
{
	static byte[] ints(int... values)
	{
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
		return bytes;
	}

	static IFastIntBuffer table(int entrySize, int... values)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(ints(values));
		return buffer;
	}

	static IFastLongBuffer longTable(int... values)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(4);
		buffer.setDataSize(4);
		buffer.setData(ints(values));
		return buffer;
	}

	static MediaReaderH264Smooth reader()
	{
		int[] sizes = new int[250];
		for (int i = 0; i < sizes.length; i++)
			sizes[i] = 1000;
		// an H.264 sample description, whose data type name is hidden, marks the table as video
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8)
		{
			public boolean isValidVideoFormat()
			{
				return true;
			}
		};
		stbl.setTimeToSample(table(8, 250, 3600));
		stbl.setSampleSizes(table(4, sizes));
		stbl.setSampleToChunk(table(12, 1, 250, 1));
		stbl.setChunkOffsets(longTable(1000));
		stbl.setSyncSamples(longTable(1, 51, 101, 151, 201));
		stbl.setFrameWidth(640);
		stbl.setFrameHeight(360);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setMinfType(QTAtommoov.MINFTYPES_VIDEO[0]);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(90000);
		mdia.setDuration(250 * 3600);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.addTrak(trak);

		final QTMediaContainer parsed = new QTMediaContainer("", 0, 0, 8);
		parsed.setMoovAtom(moov);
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
			assertEquals(n * 50, frag.firstSample);
			end = frag.endTimecode;
			n++;
		}
		assertEquals(10000 * 10000L, end);
		assertEquals(640, entry.getMediaInfoVideo().getVideoWidth());
		assertEquals(10000 * 10000L, entry.getMediaInfoVideo().getVideoTrackDuration());
		assertEquals(1000 * 250 * 8 / 10, entry.getMediaInfoVideo().getVideoBitrate());
		assertFalse(entry.isAudio());
	}

	@Test
	public void playStartAndDurationTrimTheFragmentsToTheKeyFrameBeforeTheStart()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = entry(3000, 4000);
		reader().indexEntry(entry);

		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = entry.getVideoFrags();
		assertEquals(3, frags.size());
		assertEquals(2000 * 10000L, (long)frags.firstKey());
		assertEquals(6000 * 10000L, (long)frags.lastKey());
		assertEquals(7000 * 10000L, frags.get(frags.lastKey()).endTimecode);
	}
}
