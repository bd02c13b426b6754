package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	// first_chunk: the consecutive chunk number of the first chunk of this run of chunks that all have the same number of samples per chunk.
	// samples_per_chunk: the number of samples per chunk for this group of chunks.
	// sample_description_index: the associated sample description ID
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow * bytesPerRow + 4, 4);
		BufferUtils.longToByteArray(sampleDescIndex, block, currRow * bytesPerRow + 8, 4);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.toString(90 - 82, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
