/*
 * Turns int lists into the buffer types the sample tables hold. It also builds a ready-made 25 fps
 * video track and a container around a track, so reader tests can start from parsed structures.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

// sample tables and a parsed moov as the MP4 parser builds them (its box names are hidden strings, so tests build them)
public class SampleTables
{
	/**
	 * Each value takes 4 bytes at offset 4 * i through BufferUtils.intToByteArray, so n values
	 * give 4n bytes.
	 */
	public static byte[] ints(int... values)
	{
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
		return bytes;
	}

	/**
	 * entrySize is the byte width of one table row: 4 for one-int rows, 8 for pairs such as stts
	 * and ctts, and 12 for stsc triples. Every field inside a row is 4 bytes wide.
	 */
	public static IFastIntBuffer table(int entrySize, int... values)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(ints(values));
		return buffer;
	}

	/**
	 * Rows hold one 4-byte value each, as in 32-bit chunk offset and sync sample tables.
	 */
	public static IFastLongBuffer longTable(int... values)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(4);
		buffer.setDataSize(4);
		buffer.setData(ints(values));
		return buffer;
	}

	// one 640x360 video track: 250 frames of 1000 bytes at 25 fps, a key frame every 2 s
	public static QTAtomtrak videoTrack()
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
		// One run of 250 samples of 3600 units at 90000 gives 40 ms per frame. The mdia duration
		// below is the same 900000 units, which is 10 s.
		stbl.setTimeToSample(table(8, 250, 3600));
		stbl.setSampleSizes(table(4, sizes));
		// A single chunk of all 250 samples at offset 1000 puts sample i at 1000 + 1000 * i.
		stbl.setSampleToChunk(table(12, 1, 250, 1));
		stbl.setChunkOffsets(longTable(1000));
		// Key frames every 50 samples, 1-based, are 50 * 40 ms = 2 s apart.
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
		return trak;
	}

	public static QTMediaContainer container(QTAtomtrak trak)
	{
		// The moov holds the one track, and the container wraps the moov the way a parse result
		// does.
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.addTrak(trak);
		QTMediaContainer parsed = new QTMediaContainer("", 0, 0, 8);
		parsed.setMoovAtom(moov);
		return parsed;
	}
}
