/*
 * Contract of FastIntBuffer: set the sizes, then either give the whole table with setData or give
 * a reader, start position and total size followed by allocateBuffer, then read ints by entry and
 * element.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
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

	public int size();

	public int get(int entry);

	public int get(int entry, int element);
}
