/*
 * Declares a reader for one named DVR chunk. init binds it to an application instance, a stream,
 * an IDvrFileSystem and the chunk name, and read fills a byte range and returns an int count.
 */
package com.lanteza.wms.dvr.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName);
	public String getMediaName();
	public void open() throws IOException;
	public void close() throws IOException;
	public long length() throws IOException;
	public int read(byte[] buf, int off, int len) throws IOException;
}
