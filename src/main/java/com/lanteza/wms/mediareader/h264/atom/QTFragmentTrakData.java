/*
 * Accumulates one track's sample tables across fragments by encoding each entry into a byte
 * stream. flush then hands those streams to a QTAtomstbl as buffers. Durations and composition
 * offsets are run-length coded: equal consecutive values only bump a counter, and a (count, value)
 * pair is written when the value changes. Call flush once, after all fragments are read, because
 * the last open run is written only there.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

public class QTFragmentTrakData
{
	private long currentSample = 0;
	private int chunkCount = 0;
	private int lastDuration = -1;
	private int lastCTTS = 0;
	private int lastSamplesPerChunk = -1;
	private int lastSampleDesc = -1;
	private int durationCount = 0;
	private int cttsCount = 0;
	private boolean hasCTTS = false;

	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private ByteArrayOutputStream cttsValues = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	/**
	 * Encodes value into len bytes through BufferUtils and appends them; table entries use 4 bytes
	 * and chunk offsets use 8.
	 */
	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		byte[] bytes = new byte[len];
		BufferUtils.longToByteArray(value, bytes, 0, len);
		out.write(bytes, 0, len);
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Example: durations 40, 40, 40, 20 write (3, 40) when 20 arrives, and the (1, 20) run stays
	 * open. The durationCount check keeps the initial lastDuration of -1 from being written as an
	 * empty run.
	 */
	public void addTimeToSample(int duration)
	{
		if (duration != lastDuration && durationCount > 0)
		{
			write(timeToSample, durationCount, 4);
			write(timeToSample, lastDuration, 4);
			durationCount = 0;
		}
		lastDuration = duration;
		durationCount++;
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
	}

	public void addSyncSample(long sample)
	{
		// Stored 1-based, so sample 0 is written as 1; QTMediaCursor subtracts one when reading
		// these entries back.
		write(syncSamples, sample + 1, 4);
	}

	public void addCTTS(int ctts)
	{
		// flush installs the composition table only when at least one nonzero offset was seen, so
		// an all-zero track leaves stbl's table untouched.
		if (ctts != 0)
			hasCTTS = true;
		if (ctts != lastCTTS && cttsCount > 0)
		{
			write(cttsValues, cttsCount, 4);
			write(cttsValues, lastCTTS, 4);
			cttsCount = 0;
		}
		lastCTTS = ctts;
		cttsCount++;
	}

	public void addChunk(int samplesPerChunk, int sampleDesc)
	{
		// chunkCount is incremented first, so first-chunk numbers are 1-based. Example: chunks
		// holding 5, 5 and 3 samples write the rows (1, 5, d) and (3, 3, d).
		chunkCount++;
		if (samplesPerChunk != lastSamplesPerChunk || sampleDesc != lastSampleDesc)
		{
			write(sampleToChunk, chunkCount, 4);
			write(sampleToChunk, samplesPerChunk, 4);
			write(sampleToChunk, sampleDesc, 4);
			lastSamplesPerChunk = samplesPerChunk;
			lastSampleDesc = sampleDesc;
		}
	}

	public void addChunkFileOffset(long offset)
	{
		write(chunkOffsets, offset, 8);
	}

	private static IFastIntBuffer intBuffer(ByteArrayOutputStream out, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	private static IFastLongBuffer longBuffer(ByteArrayOutputStream out, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	public void flush(QTAtomstbl stbl)
	{
		if (durationCount > 0)
		{
			write(timeToSample, durationCount, 4);
			write(timeToSample, lastDuration, 4);
			durationCount = 0;
		}
		if (cttsCount > 0)
		{
			write(cttsValues, cttsCount, 4);
			write(cttsValues, lastCTTS, 4);
			cttsCount = 0;
		}
		stbl.setTimeToSample(intBuffer(timeToSample, 8));
		stbl.setSampleSizes(intBuffer(sampleSizes, 4));
		// A uniform size of zero makes QTMediaCursor read sizes from the per-sample table set just
		// above.
		stbl.setSampleSize(0);
		stbl.setSampleToChunk(intBuffer(sampleToChunk, 12));
		stbl.setChunkOffsets(longBuffer(chunkOffsets, 8));
		// With no sync entries the table is set to null, which QTMediaCursor treats as every
		// sample being a key frame.
		stbl.setSyncSamples(syncSamples.size() > 0 ? longBuffer(syncSamples, 4) : null);
		if (hasCTTS)
			stbl.setCttsValues(intBuffer(cttsValues, 8));
	}
}
