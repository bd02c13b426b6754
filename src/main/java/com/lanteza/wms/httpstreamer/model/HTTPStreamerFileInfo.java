/*
 * Immutable record of a file's name, size and length, set once in the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		// Text after the last dot: "clip.mp4" gives "mp4" and "a.tar.gz" gives "gz"; no dot or a
		// null name gives an empty string.
		int pos = fileName==null?-1:fileName.lastIndexOf('.');
		return pos<0?"":fileName.substring(pos+1);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
