package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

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

import org.junit.Test;

// The MP4 box names the parser looks for are hidden strings, so a file can't be parsed here; the test builds the
// parsed file (moov with one video track: 250 frames at 25 fps, a key frame every 2 s) and indexes from there.
public class MediaReaderH264SanJoseTest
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

	static MediaReaderH264SanJose reader()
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
