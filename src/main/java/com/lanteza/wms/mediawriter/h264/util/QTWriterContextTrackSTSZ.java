/*
 * Stores each sample size as a 4-byte row and tracks alongside whether every size added so far is
 * the same, so isAllSameSize and getFixedSize can describe the whole list.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet; the first addSize replaces it.
	 */
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		// False with no samples; sizes 100, 100 give true, while 100, 120 give false from then on.
		return (allSameSize && fixedSize != -1);
	}

	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long sampleSize)
	{
		if (fixedSize == -1)
			fixedSize = sampleSize;
		else if (fixedSize != sampleSize)
			allSameSize = false;

		// Every size is still written to the block even while all sizes match.
		BufferUtils.longToByteArray(sampleSize, block, currRow * bytesPerRow, bytesPerRow);

		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.toString(-6 - -25, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
