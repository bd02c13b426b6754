package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.SampleTables;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import org.junit.Test;

// The MP4 box names the parser looks for are hidden strings, so a file can't be parsed here; the test builds the
// parsed file (moov with one video track: 250 frames at 25 fps, a key frame every 2 s) and indexes from there.
public class MediaReaderH264SanJoseTest
{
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

		assertEquals(5, item.getIndexCount());
		assertEquals(10000, item.getTrimmedDuration());

		byte[] abst = index.getABSTData(item);
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// the fragment run table closes the bootstrap: fragment number, start time, duration
		int pos = abst.length - 5 * 16;
		assertEquals(5, BufferUtils.byteArrayToInt(abst, pos - 4, 4));
		long end = 0;
		for (int i = 0; i < 5; i++)
		{
			assertEquals(i + 1, BufferUtils.byteArrayToInt(abst, pos, 4));
			assertEquals(end, BufferUtils.byteArrayToLong(abst, pos + 4, 8));
			end += BufferUtils.byteArrayToInt(abst, pos + 12, 4);
			pos += 16;
		}
		assertEquals(10000, end);
	}
}
