/*
 * Maps a stream to its read or write file, working either from the stream alone or from an
 * explicit path, name and extension.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String basePath, String name, String ext);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String basePath, String name, String ext);
}
