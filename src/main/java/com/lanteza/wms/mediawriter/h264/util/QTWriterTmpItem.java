/*
 * Holds the type string, file offset and size of one item, plus a header size that starts at 8;
 * the header size is the only value that can change after construction.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;

	private String typeStr = Base64.toString(53 * 45, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		// Joins the type, offset and size into one line of text for logging.
		return Base64.toString(-50 - -15, "")+typeStr + JSON.regionMatches("", 23 * 29)+offset + Base64.toString(12 - 8, "")+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

}
