/*
 * Serves big-endian values by entry and element index. They come either from a whole table passed
 * to setData or from one page at a time read through a shared reader. The sizes, reader, start
 * position, total size and allocateBuffer must all be set up before any get.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed-size entries read from memory or paged in from a reader; values are big-endian
public class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int bufferSize = 0;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected long totalSize = 0;
	protected long bufferPos = -1;
	protected int bufferLength = 0;
	protected long[] pageFirstValues = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
		this.bufferPos = 0;
		this.bufferLength = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * Call this after setEntrySize and setBufferSize: 1000 bytes with 12-byte entries become 996,
	 * and a size below one entry becomes one entry.
	 */
	public void allocateBuffer()
	{
		// whole entries per page
		bufferSize = Math.max(entrySize, bufferSize - (bufferSize % entrySize));
		data = new byte[bufferSize];
		bufferPos = -1;
	}

	// the first value of every page, for lookups across pages
	public void generateIndex()
	{
		// Rounds up so that a partial last page still counts: 10000 bytes in 4096-byte pages gives
		// 3 pages. bufferSize must be positive, so allocateBuffer comes first.
		int pages = (int)((totalSize + bufferSize - 1) / bufferSize);
		pageFirstValues = new long[pages];
		for (int i = 0; i < pages; i++)
			pageFirstValues[i] = getValue((int)(((long)i * bufferSize) / entrySize), 0);
	}

	public int size()
	{
		return (int)(totalSize / entrySize);
	}

	protected long getValue(int entry, int element)
	{
		long pos = (long)entry * entrySize + (long)element * dataSize;
		// Loads a page when a reader is set and the value is not wholly inside the loaded bytes.
		// With 8-byte entries and 4096-byte pages, entry 600 lies at 4800, so the page at 4096 is
		// read and the value is taken at offset 704.
		if (reader != null && (bufferPos < 0 || pos < bufferPos || pos + dataSize > bufferPos + bufferLength))
		{
			long pagePos = (pos / bufferSize) * bufferSize;
			// The seek and the read must not interleave with other users of the same reader.
			synchronized(reader)
			{
				reader.seek(readerStartPos + pagePos);
				bufferLength = reader.read(data, 0, (int)Math.min(bufferSize, totalSize - pagePos));
			}
			bufferPos = pagePos;
		}
		return BufferUtils.byteArrayToLong(data, (int)(pos - bufferPos), dataSize);
	}
}
