/*
 * Reads a file on disk through a RandomAccessFile while keeping its own position in the inherited
 * pos field. Each read seeks to that position first and then advances it by the bytes delivered.
 * open must come before read, and close may be called more than once.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;

public class DirectRandomAccessReader extends RandomAccessReaderBase
{
	private WowzaRandomAccessFile file = null;

	public void open() throws IOException
	{
		file = new WowzaRandomAccessFile(getPath(), "r");
		pos = 0;
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		file = null;
	}

	public boolean isOpen()
	{
		return file != null;
	}

	public boolean exists()
	{
		return new File(getPath()).exists();
	}

	public long lastModified()
	{
		return new File(getPath()).lastModified();
	}

	public long length()
	{
		try
		{
			if (file != null)
				return file.length();
		}
		catch (IOException e)
		{
		}
		// When the reader is closed, or the open file cannot report its size, the size is taken
		// from the path on disk instead.
		return new File(getPath()).length();
	}

	public int read(byte[] buffer, int offset, int length)
	{
		if (file == null)
			return -1;
		try
		{
			// The seek is needed on every call because seek() in the base class changes only pos
			// and never touches the file handle.
			file.seek(pos);
			int total = 0;
			while (total < length)
			{
				int count = file.read(buffer, offset + total, length - total);
				if (count < 0)
					break;
				total += count;
			}
			pos += total;
			// Returns -1 only when a non-empty request read nothing: asking for 10 bytes at end of
			// file gives -1, while a 0-byte request gives 0.
			return total == 0 && length > 0 ? -1 : total;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(e.toString());
		}
		return -1;
	}
}
