package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Reads a named text file of a DVR file system; it must be opened before length or read report on
 * its contents.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public boolean exists();
	public void open() throws IOException;
	public void close() throws IOException;
	public long length();
	/**
	 * Fills buf from off with at most len characters and returns how many were copied.
	 */
	public int read(char[] buf, int off, int len) throws IOException;
}
