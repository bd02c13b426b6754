/*
 * Reads a whole UTF-8 text file of the DVR file system into memory on open, then hands it out in
 * pieces by character position.
 */
package com.lanteza.wms.dvr.impl.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected String text = null;
	protected int pos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public boolean exists()
	{
		return fileSystem.exists(name);
	}

	public void open() throws IOException
	{
		// Decoded in one step, so a multi-byte character never splits across read calls.
		text = new String(Files.readAllBytes(new File(fileSystem.getAbsolutePath(name)).toPath()), "UTF-8");
		pos = 0;
	}

	public void close() throws IOException
	{
		text = null;
	}

	public long length()
	{
		// Counts characters while open but falls back to the file system size while closed, and
		// the two differ when the text has multi-byte characters.
		return text != null ? text.length() : fileSystem.getSize(name);
	}

	public int read(char[] buf, int off, int len) throws IOException
	{
		// Copies what is left up to len and advances pos; at the end it returns 0, not -1.
		int count = Math.min(len, text.length() - pos);
		text.getChars(pos, pos + count, buf, off);
		pos += count;
		return count;
	}
}
