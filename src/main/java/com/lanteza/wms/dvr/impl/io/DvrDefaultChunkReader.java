/*
 * Reads a chunk file from the DVR file system through a read-only RandomAccessFile opened at the
 * chunk's absolute path. Callers call init, then open, read and close.
 */
package com.lanteza.wms.dvr.impl.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String chunkName = null;
	protected RandomAccessFile file = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.fileSystem = fileSystem;
		this.chunkName = chunkName;
	}

	public String getMediaName()
	{
		return chunkName;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(fileSystem.getAbsolutePath(chunkName), "r");
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		file = null;
	}

	public long length() throws IOException
	{
		// Before open, or after close, the size comes from the file system instead of the open
		// file.
		return file != null ? file.length() : fileSystem.getSize(chunkName);
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		// Loops because one RandomAccessFile read may return fewer bytes; the total is short of
		// len only at end of file, and 0 when already there.
		while (total < len)
		{
			int count = file.read(buf, off + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}
}
