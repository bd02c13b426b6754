/*
 * Holds what every reader shares: the application, stream and path parts passed to init, the read
 * position that seek sets and getFilePointer reports, and a direction flag that starts at 1. init
 * only stores values and does no file I/O. Subclasses supply open, read and the file queries built
 * on getPath.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	// the media name plus its extension when the name carries none, under the base path
	public String getPath()
	{
		String name = mediaName == null ? "" : mediaName;
		// The extension is added only when no dot follows the last slash: "dir.v2/clip" becomes
		// "dir.v2/clip.mp4" for extension mp4, while "clip.flv" stays unchanged; the name is then
		// joined to the base path with File.separator.
		if (mediaExtension != null && mediaExtension.length() > 0 && name.lastIndexOf('.') <= name.lastIndexOf('/'))
			name += "." + mediaExtension;
		if (basePath == null || basePath.length() == 0)
			return name;
		return basePath + File.separator + name;
	}
}
