/*
 * Keeps a growable table of long values, one slot per second of media position. indexFileSet fills
 * the table in order, and indexFileGet reads it back by millisecond position. length counts the
 * slots in use. The array's capacity grows in steps of 3600 and can be trimmed to length with
 * indexFileShrink. hitEnd is a flag stored alongside the table and copied by clone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		// The whole array is copied, spare capacity included. The clone's entries and length match
		// the original, but later writes to either one stay separate.
		MediaStreamIndex newIndex = new MediaStreamIndex();
		newIndex.length = 0;
		newIndex.hitEnd = hitEnd;

		if (index != null)
		{
			newIndex.index = new long[index.length];
			System.arraycopy(index, 0, newIndex.index, 0, newIndex.index.length);
			newIndex.length = length;
		}

		return newIndex;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.toString(2109,"") + length);
		for(int i=0;i<length;i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.regionMatches("",165) + i + JSON.regionMatches("",333) + index[i]);
		}
	}
	
	public void indexFileIncSize(int newSize)
	{
		int curSize = (index == null)?0:index.length;
		if (newSize <= curSize)
			return;

		long newIndex[] = new long[newSize];
		if (index != null)
			System.arraycopy(index, 0, newIndex, 0, curSize);
		index = newIndex;
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;

		// An empty table drops its array, so later lookups by indexFileGet return -1.
		if (length == 0)
		{
			index = null;
			return;
		}
		else if (length == index.length)
		{
			return;
		}

		long newIndex[] = new long[length];
		System.arraycopy(index, 0, newIndex, 0, length);
		index = newIndex;
	}

	public void indexFileSet(int i, long time)
	{
		// Grow the list until we have room for the element
		int curSize = (index == null)?0:index.length;
		// Capacity rises by 3600 slots over its current size. A first call on an empty index with
		// i=0 creates 3600 slots. An i that is 3600 or more past capacity still does not fit, and
		// the check below leaves it unstored.
		if (i >= curSize)
			indexFileIncSize(curSize + 3600);

		// Set the new element
		if (i < index.length)
		{
			index[i] = time;
			length = i + 1;
		}
	}

	// Requires that all arrays come in increasing order of indexFileSet()
	public long indexFileGet(long position)
	{
		if (position < 0)
			position = 0;

		// Positions are milliseconds mapped to one-second slots. A position of 2500 reads slot 2.
		// With length 3, a position of 9000 falls back to slot 2, the last one.
		int index = (int)(position / 1000);

		if (this.index == null)
			return -1;

		// If the index is in range then return the element, else return the last element in the list
		if (index < length)
			return this.index[index];
		else
			return this.index[length - 1];
	}

	public long indexFileLast()
	{
		if (index == null)
			return -1;
		return index[length-1];
	}

	public long get(int i)
	{
		return index[i];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	/**
	 * Returns the live array itself, which may have spare slots beyond length.
	 */
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
