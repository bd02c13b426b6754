/*
 * Contract for a file reader addressed by base path, media name and extension, with a position of
 * its own: seek sets it, read fills a buffer from it and getFilePointer reports it. open must be
 * called before read.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long lastModified();

	public long length();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();
}
