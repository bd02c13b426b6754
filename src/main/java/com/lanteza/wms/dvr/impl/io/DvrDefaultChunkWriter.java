/*
 * Writes a chunk file to the DVR file system in the order init, open, write, close, through a
 * FileOutputStream at the chunk's absolute path.
 */
package com.lanteza.wms.dvr.impl.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String chunkName = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.fileSystem = fileSystem;
		this.chunkName = chunkName;
	}

	public void open() throws IOException
	{
		// Without the append flag, an existing file of that name is truncated.
		out = new FileOutputStream(fileSystem.getAbsolutePath(chunkName));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		// Cleared so a second close does nothing.
		out = null;
	}
}
