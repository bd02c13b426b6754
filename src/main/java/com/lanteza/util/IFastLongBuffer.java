/*
 * Contract of FastLongBuffer: set the sizes, then either give the whole table with setData or give
 * a reader, start position and total size followed by allocateBuffer and optionally generateIndex,
 * then read longs by entry.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setTotalSize(long totalSize);

	public void allocateBuffer();

	public void generateIndex();

	public int size();

	public long get(int entry);

	public long get(int entry, int element);
}
