/*
 * Maps a stream to a file under its app instance's storage path, using the stream's name and
 * extension. Reading and writing follow the same rule.
 */
package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getStreams().getAppInstance().getStreamStoragePath(), stream.getName(), stream.getExt());
	}

	public File streamToFileForRead(IMediaStream stream, String basePath, String name, String ext)
	{
		return toFile(basePath, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getStreams().getAppInstance().getStreamStoragePath(), stream.getName(), stream.getExt());
	}

	public File streamToFileForWrite(IMediaStream stream, String basePath, String name, String ext)
	{
		return toFile(basePath, name, ext);
	}

	protected File toFile(String basePath, String name, String ext)
	{
		if (name == null)
			return null;
		String fileName = (ext == null || ext.length() == 0) ? name : name + "." + ext;
		return basePath == null ? new File(fileName) : new File(basePath, fileName);
	}
}
