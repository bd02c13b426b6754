/*
 * Builds MP4 sample tables in memory and checks three things. QTMediaCursor must turn the tables
 * into per-sample file offsets, sizes, millisecond times, key-frame flags and composition offsets.
 * H264Cursor must merge a video track and an audio track into one time-ordered walk, with a
 * position that can be saved and restored. QTFragmentTrakData.flush must write fragment run
 * entries into a track's sample table so the same cursor reads them. Every track comes from
 * track(), which nests the tables in stbl, minf, mdia and trak.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanteza.wms.mediareader.h264.SampleTables.longTable;
import static com.lanteza.wms.mediareader.h264.SampleTables.table;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import org.junit.Test;

// sample tables as the MP4 parser builds them from the stts, stsz, stsc, stco, stss and ctts boxes
public class H264CursorTest
{
	/**
	 * Any of the tables may be null. The timescale goes on mdia, and the cursor uses it to turn
	 * table durations into milliseconds.
	 */
	static QTAtomtrak track(long timescale, IFastIntBuffer stts, IFastIntBuffer stsz, IFastIntBuffer stsc, IFastLongBuffer stco, IFastLongBuffer stss, IFastIntBuffer ctts)
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		stbl.setTimeToSample(stts);
		stbl.setSampleSizes(stsz);
		stbl.setSampleToChunk(stsc);
		stbl.setChunkOffsets(stco);
		stbl.setSyncSamples(stss);
		stbl.setCttsValues(ctts);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// five video samples at 30 fps in two chunks (2 + 3 samples), key frames 1 and 4, a composition offset on the first
	static QTAtomtrak videoTrack()
	{
		// Deltas of 3000 at 90000 give 33.3 ms per frame. Chunk 1 holds samples 0-1 at offset 1000
		// and chunk 2 holds samples 2-4 at 5000, so sample 3 sits at 5000 + 300 = 5300. Sync
		// entries are 1-based, so samples 0 and 3 are the key frames.
		return track(90000, table(8, 5, 3000), table(4, 100, 200, 300, 400, 500), table(12, 1, 2, 1, 2, 3, 1), longTable(1000, 5000), longTable(1, 4), table(8, 1, 6000, 4, 0));
	}

	// four AAC frames at 48 kHz in one chunk
	static QTAtomtrak audioTrack()
	{
		// Frames of 1024 units at 48000 last 21.3 ms each, so they fall at 0, 21, 43 and 64 ms.
		// Their file offsets are 2000, 2010, 2021 and 2033.
		return track(48000, table(8, 4, 1024), table(4, 10, 11, 12, 13), table(12, 1, 4, 1), longTable(2000), null, null);
	}

	@Test
	public void mediaCursorWalksTheSampleTables()
	{
		QTMediaCursor cursor = new QTMediaCursor(videoTrack());
		assertEquals(5, cursor.getSampleCount());
		long[] locations = {1000, 1100, 5000, 5300, 5700};
		// Times are rounded: sample 2 is at 6000 / 90 = 66.7 ms and is expected as 67.
		long[] times = {0, 33, 67, 100, 133};
		for (int i = 0; i < 5; i++)
		{
			assertEquals(i, cursor.getSample());
			assertEquals(locations[i], cursor.getFileLoc());
			assertEquals(100 * (i + 1), cursor.getSize());
			assertEquals(times[i], cursor.getTimeMillis());
			assertEquals(i == 0 || i == 3, cursor.isKeyFrame());
			assertEquals(i == 0 ? 6000 : 0, cursor.getCTTS());
			// moveNextSample returns false on the last sample, so the loop ends with the cursor
			// still on sample 4.
			assertEquals(i < 4, cursor.moveNextSample());
		}

		assertTrue(cursor.moveToSample(3));
		assertEquals(5300, cursor.getFileLoc());
		// Starting from sample 2, a second argument of 1 finds the key frame before it (0) and 2
		// finds the one after it (3).
		assertEquals(0, cursor.findKeySample(2, 1));
		assertEquals(3, cursor.findKeySample(2, 2));
		// 7000 media units fall inside sample 2, which spans 6000 up to 9000.
		assertEquals(2, cursor.timecodeToSample(7000));
		// Index 5 is past the last sample, 4, so the move is refused.
		assertFalse(cursor.moveToSample(5));
	}

	@Test
	public void cursorInterleavesTracksByTime()
	{
		H264Cursor cursor = new H264Cursor(videoTrack(), audioTrack(), null, 2);
		// Ordered by time, with video first on a tie: V0 at 0 ms, A0 at 0, A1 at 21, V1 at 33, A2
		// at 43, A3 at 64, then the remaining video at 67, 100 and 133 ms. Type 9 is video and 8
		// is audio.
		int[] types = {9, 8, 8, 9, 8, 8, 9, 9, 9};
		long[] locations = {1000, 2000, 2010, 1100, 2021, 2033, 5000, 5300, 5700};
		int count = 0;
		while (!cursor.isAtEnd())
		{
			assertEquals(types[count], cursor.getCurrentType());
			assertEquals(locations[count], cursor.getFileLoc());
			cursor.moveNextSample();
			count++;
		}
		assertEquals(9, count);

		// a saved position resumes the same interleaving
		cursor.setVideoSample(1);
		cursor.setAudioSample(2);
		// Video sample 1 (33 ms) is earlier than audio sample 2 (43 ms), so video is current. The
		// restored position must bring that sample back after moveNextSample has moved past it.
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.setCurrentPosition(position);
		assertEquals(9, cursor.getCurrentType());
		assertEquals(1100, cursor.getFileLoc());
	}

	@Test
	public void fragmentRunsFlushIntoSampleTables()
	{
		// two fragments of one track, as parseAtomtraf hands their trun entries over
		QTAtomtrak trak = track(1000, null, null, null, null, null, null);
		QTFragmentTrakData data = new QTFragmentTrakData();
		int[] sizes = {50, 60, 70, 80, 90};
		for (int i = 0; i < 5; i++)
		{
			// Three deltas of 40 then two of 20, at timescale 1000, give times 0, 40, 80, 120 and
			// 140.
			data.addTimeToSample(i < 3 ? 40 : 20);
			data.addSampleSize(sizes[i]);
			data.addCTTS(0);
			if (i == 0 || i == 3)
				data.addSyncSample(i);
			if (i == 2)
			{
				// A chunk is added after the sample entries it covers. The three samples so far
				// form a chunk at 300, so sample 2 lands at 300 + 50 + 60 = 410.
				data.addChunk(3, 1);
				data.addChunkFileOffset(300);
			}
		}
		// The last two samples form a chunk at 900, which puts them at 900 and 900 + 80 = 980.
		data.addChunk(2, 1);
		data.addChunkFileOffset(900);
		// flush writes into the stbl that the track already holds, so the cursor built next reads
		// the fragment samples.
		data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());

		QTMediaCursor cursor = new QTMediaCursor(trak);
		assertEquals(5, cursor.getSampleCount());
		long[] locations = {300, 350, 410, 900, 980};
		long[] times = {0, 40, 80, 120, 140};
		for (int i = 0; i < 5; i++)
		{
			assertEquals(locations[i], cursor.getFileLoc());
			assertEquals(times[i], cursor.getTimeMillis());
			assertEquals(i == 0 || i == 3, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
	}
}
