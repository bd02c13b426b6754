/*
 * Writes UTF-8 text to a file of the DVR file system, either replacing it or adding to its end.
 */
package com.lanteza.wms.dvr.impl.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String name = null;
	protected boolean append = false;
	protected Writer out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	/**
	 * Read only by open, so it must be set before open to have any effect.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// The append flag passed to FileOutputStream decides between adding to the file and
		// truncating it.
		out = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(name), append), "UTF-8");
	}

	public void write(String text) throws IOException
	{
		out.write(text);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		out = null;
	}
}
