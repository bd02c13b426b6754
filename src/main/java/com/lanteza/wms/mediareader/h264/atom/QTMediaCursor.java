/*
 * Walks one track's samples through its sample table and keeps the current sample's timecode, file
 * location, size, description, composition offset and key-frame flag. moveToSample locates a
 * sample from scratch by scanning the time-to-sample, composition and sample-to-chunk tables, and
 * records how far into each run the sample sits. moveNextSample advances those run counters step
 * by step instead of rescanning, and updateState refreshes the derived fields after either move.
 * Times stay in the media timescale and are converted on request to milliseconds, 10,000,000 units
 * per second, 90 kHz or a given scale.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor implements IQTMediaCursor
{
	private QTAtomstbl stbl = null;
	/**
	 * Defaults to 1 so the time conversions never divide by zero when mdia has no positive
	 * timescale.
	 */
	private long timescale = 1;
	private long sampleCount = 0;

	/**
	 * Stays -1 when the track has no stbl or no samples, because the constructor's moveToSample(0)
	 * then fails.
	 */
	private long sample = -1;
	private long timecode = 0;
	private long fileLoc = 0;
	private long sampleSize = 0;
	private long sampleDesc = 0;
	private int ctts = 0;
	private boolean keyFrame = false;

	// positions in the sample tables for the current sample
	private int sttsIndex = 0;
	/**
	 * Each *Left counter holds the samples remaining in the current run, including the current
	 * sample.
	 */
	private long sttsLeft = 0;
	private int stscIndex = 0;
	private int chunk = 0;
	private long chunkLeft = 0;
	private int cttsIndex = 0;
	private long cttsLeft = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak.getMdiaAtom();
		if (mdia != null && mdia.getMinfAtom() != null)
			stbl = mdia.getMinfAtom().getStblAtom();
		if (mdia != null && mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();
		if (stbl != null)
		{
			// Sample count comes from the size table when present, otherwise from the sum of the
			// time-to-sample run counts.
			if (stbl.getSampleSizes() != null)
				sampleCount = stbl.getSampleSizes().size();
			else if (stbl.getTimeToSample() != null)
			{
				IFastIntBuffer stts = stbl.getTimeToSample();
				for (int i = 0; i < stts.size(); i++)
					sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			}
		}
		// Positions the cursor on the first sample; on an empty track every field keeps its
		// default.
		moveToSample(0);
	}

	public long sampleToSize(int sample)
	{
		if (stbl == null)
			return 0;
		// A positive uniform size, or a missing per-sample table, means every sample has stbl's
		// single size.
		if (stbl.getSampleSize() > 0 || stbl.getSampleSizes() == null)
			return stbl.getSampleSize();
		// Masking reads the 32-bit entry as unsigned, so large sizes stay positive.
		return stbl.getSampleSizes().get(sample) & 0xffffffffL;
	}

	private int samplesPerChunk(int stscIndex)
	{
		return stbl.getSampleToChunk().get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
	}

	private int firstChunk(int stscIndex)
	{
		// The table stores 1-based chunk numbers; subtracting one gives the 0-based index into
		// chunkOffsets.
		return stbl.getSampleToChunk().get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
	}

	private void updateState()
	{
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		sampleSize = sampleToSize((int)sample);
		if (stsc != null && stsc.size() > 0)
			sampleDesc = stsc.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
		IFastIntBuffer cttsValues = stbl.getCttsValues();
		ctts = (cttsValues != null && cttsIndex < cttsValues.size()) ? cttsValues.get(cttsIndex, QTAtomstbl.CTTS_DURATION) : 0;
		keyFrame = isSyncSample(sample);
		// fileLoc is overwritten with -1 here only when the chunk has no offset entry; otherwise
		// the location computed by the caller stands.
		if (chunkOffsets == null || chunk >= chunkOffsets.size())
			fileLoc = -1;
	}

	private boolean isSyncSample(long sample)
	{
		IFastLongBuffer syncSamples = stbl.getSyncSamples();
		if (syncSamples == null)
			return true;
		// Binary search relies on ascending sync entries. Each entry is 1-based, so it is
		// decremented before being compared with the 0-based sample.
		int low = 0;
		int high = syncSamples.size() - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid) - 1;
			if (value == sample)
				return true;
			if (value < sample)
				low = mid + 1;
			else
				high = mid - 1;
		}
		return false;
	}

	public boolean moveToSample(long sample)
	{
		if (!isSampleValid(sample))
			return false;

		IFastIntBuffer stts = stbl.getTimeToSample();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastIntBuffer cttsValues = stbl.getCttsValues();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();

		timecode = 0;
		long left = sample;
		sttsIndex = 0;
		sttsLeft = 0;
		// Example: runs (3, 40), (2, 20) and sample 4. The first run adds 120 and leaves left at
		// 1, then the second run gives timecode 140 with sttsLeft at 1.
		while (stts != null && sttsIndex < stts.size())
		{
			long count = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			if (left < count)
			{
				timecode += left * duration;
				sttsLeft = count - left;
				break;
			}
			timecode += count * duration;
			left -= count;
			sttsIndex++;
		}

		left = sample;
		cttsIndex = 0;
		cttsLeft = 0;
		// Only the run position is found here; updateState reads the offset value at cttsIndex.
		while (cttsValues != null && cttsIndex < cttsValues.size())
		{
			long count = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			if (left < count)
			{
				cttsLeft = count - left;
				break;
			}
			left -= count;
			cttsIndex++;
		}

		left = sample;
		stscIndex = 0;
		chunk = 0;
		chunkLeft = 0;
		int sampleInChunk = 0;
		if (stsc != null)
		{
			while (stscIndex < stsc.size())
			{
				int perChunk = samplesPerChunk(stscIndex);
				// A row's chunks extend up to the next row's first chunk. The last row is treated
				// as unbounded, and the division keeps chunks * perChunk from overflowing.
				long chunks = (stscIndex + 1 < stsc.size()) ? firstChunk(stscIndex + 1) - firstChunk(stscIndex) : Long.MAX_VALUE / Math.max(perChunk, 1);
				// Rows with zero samples per chunk are skipped. Example: rows (1, 5), (3, 2) and
				// sample 12. The first row covers chunks 0 and 1, which is ten samples, leaving 2.
				// Those land in chunk 2 + 2/2 = 3 at position 0.
				if (perChunk > 0 && left < chunks * perChunk)
				{
					chunk = firstChunk(stscIndex) + (int)(left / perChunk);
					sampleInChunk = (int)(left % perChunk);
					chunkLeft = perChunk - sampleInChunk;
					break;
				}
				left -= chunks * perChunk;
				stscIndex++;
			}
		}

		this.sample = sample;
		if (chunkOffsets != null && chunk < chunkOffsets.size())
		{
			fileLoc = chunkOffsets.get(chunk);
			// The position inside the chunk is the chunk offset plus the sizes of the earlier
			// samples in that chunk.
			for (int i = 0; i < sampleInChunk; i++)
				fileLoc += sampleToSize((int)(sample - sampleInChunk + i));
		}
		updateState();
		return true;
	}

	public boolean moveNextSample()
	{
		if (!isSampleValid(sample + 1))
			return false;

		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts != null && sttsIndex < stts.size())
			timecode += stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
		// When a run is used up the cursor moves to the next row and reloads its count; on the
		// last row the index stays, so that row's duration keeps applying.
		if (--sttsLeft <= 0 && stts != null && sttsIndex + 1 < stts.size())
		{
			sttsIndex++;
			sttsLeft = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
		}

		IFastIntBuffer cttsValues = stbl.getCttsValues();
		if (--cttsLeft <= 0 && cttsValues != null && cttsIndex + 1 < cttsValues.size())
		{
			cttsIndex++;
			cttsLeft = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
		}

		long lastSize = sampleSize;
		sample++;
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		// Crossing into a new chunk jumps to that chunk's stored offset; inside a chunk the
		// location advances by the previous sample's size.
		if (--chunkLeft <= 0 && stsc != null)
		{
			chunk++;
			// The row advances once the new chunk reaches the next row's first chunk, so chunkLeft
			// takes that row's samples per chunk.
			if (stscIndex + 1 < stsc.size() && chunk >= firstChunk(stscIndex + 1))
				stscIndex++;
			chunkLeft = samplesPerChunk(stscIndex);
			fileLoc = (chunkOffsets != null && chunk < chunkOffsets.size()) ? chunkOffsets.get(chunk) : -1;
		}
		else
			fileLoc += lastSize;
		updateState();
		return true;
	}

	public boolean movePrevSample()
	{
		// Stepping back rescans the tables through moveToSample, because the run counters only
		// move forward.
		if (sample <= 0)
			return false;
		return moveToSample(sample - 1);
	}

	public boolean isSampleValid(long sample)
	{
		// Also false after close, since stbl is then null.
		return stbl != null && sample >= 0 && sample < sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		// Table description indexes are 1-based; this returns them 0-based, and returns 0 when
		// none was read.
		if (sampleDesc >= 1)
			return sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSize()
	{
		return sampleSize;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public int getCTTSMillis()
	{
		// Both ends are rounded separately, so the result equals the difference between the two
		// millisecond times.
		return (int)(timecodeToTimeMillis(timecode + ctts) - timecodeToTimeMillis(timecode));
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long getTimeScaled(int toScale)
	{
		// The product is computed in long arithmetic before division, then rounded; e.g. timecode
		// 3003 at timescale 30000 with toScale 1000 gives 100.
		return Math.round((double)(timecode * toScale) / timescale);
	}

	public long getAudioTime()
	{
		// Integer division truncates here, unlike the rounding used in the millisecond
		// conversions.
		return (timecode * 8000L * 4L) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round(timecode * 90000.0 / timescale);
	}

	public double getSeekPoint()
	{
		return (double)timecode / timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round(((double)timeMillis * timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((double)timecode * 1000.0 / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// Truncating integer math; e.g. timecode 1 at timescale 3 gives 3333333.
		return timecode * 10000000L / timescale;
	}

	public long timecodeToTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long sampleToTimecode(long sample)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		long time = 0;
		for (int i = 0; stts != null && i < stts.size(); i++)
		{
			long count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			if (sample < count)
				return time + sample * duration;
			time += count * duration;
			sample -= count;
		}
		return time;
	}

	public long timecodeToSample(long timecode)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		long sample = 0;
		for (int i = 0; stts != null && i < stts.size(); i++)
		{
			long count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			// Example: runs (3, 40), (2, 20) and timecode 130. The first run covers 120, leaving
			// 10, so the result is 3 + 10/20 = 3. Zero-duration runs are passed over.
			if (duration > 0 && timecode < count * duration)
				return sample + timecode / duration;
			timecode -= count * duration;
			sample += count;
		}
		// A timecode past the end is clamped to the last sample, or to 0 when the track is empty.
		return Math.max(0, Math.min(sample, sampleCount - 1));
	}

	public int sampleToCTTS(long sample)
	{
		IFastIntBuffer cttsValues = stbl == null ? null : stbl.getCttsValues();
		for (int i = 0; cttsValues != null && i < cttsValues.size(); i++)
		{
			long count = cttsValues.get(i, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			if (sample < count)
				return cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
			sample -= count;
		}
		return 0;
	}

	public int getKeyFrameCount()
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		// Without a sync table every sample counts as a key frame, so key-frame indices map
		// directly to samples.
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.size();
	}

	public long getKeyFrameSample(int index)
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		if (syncSamples == null)
			return index;
		return syncSamples.get(index) - 1;
	}

	public long findKeySample(long sample, int direction)
	{
		int count = getKeyFrameCount();
		long before = -1;
		long after = -1;
		// Scans ascending key samples in order. before ends as the last key at or below the
		// sample, and after as the first key at or above it, which also stops the loop; an exact
		// match sets both.
		for (int i = 0; i < count; i++)
		{
			long keySample = getKeyFrameSample(i);
			if (keySample <= sample)
				before = keySample;
			if (keySample >= sample)
			{
				after = keySample;
				break;
			}
		}
		// Direction 2 prefers the next key frame. Direction 3 picks the nearer one, with ties
		// going backward, and any other value prefers the previous one. Each falls back to the
		// other side, or returns -1 when there is no key frame.
		switch (direction)
		{
		case 2:
			return after >= 0 ? after : before;
		case 3:
			if (before >= 0 && after >= 0)
				return (sample - before <= after - sample) ? before : after;
			return before >= 0 ? before : after;
		}
		return before >= 0 ? before : after;
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] timecodes = new long[getKeyFrameCount()];
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = sampleToTimecode(getKeyFrameSample(i));
		return timecodes;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] times = getKeyFrameTimecodes();
		for (int i = 0; i < times.length; i++)
			times[i] = timecodeToTimeMillis(times[i]);
		return times;
	}

	public long getTotalTrackSize()
	{
		if (stbl == null)
			return 0;
		// When the size is uniform, the total is a multiplication instead of a sum over samples.
		if (stbl.getSampleSize() > 0 || stbl.getSampleSizes() == null)
			return stbl.getSampleSize() * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += sampleToSize(i);
		return total;
	}

	public int getTrackBiterate(long duration)
	{
		if (duration <= 0)
			return 0;
		// With duration in milliseconds this gives bits per second; e.g. 1,000,000 bytes over 8000
		// gives 1,000,000.
		return (int)(getTotalTrackSize() * 8L * 1000L / duration);
	}

	public void setCursorType(int cursorType)
	{
	}

	public void close()
	{
		// Dropping stbl makes later moves fail and makes lookups return 0 or their defaults.
		stbl = null;
		sampleCount = 0;
	}
}
