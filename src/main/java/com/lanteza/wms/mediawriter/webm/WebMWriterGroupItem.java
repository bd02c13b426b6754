/*
 * Remembers an element id and the offset of its eight-byte size placeholder, recorded by
 * pushGroupStart and filled by popGroupStart.
 */
package com.lanteza.wms.mediawriter.webm;

public class WebMWriterGroupItem
{
	long id = 0;
	int sizeOffset = 0;

	public WebMWriterGroupItem(long id, int sizeOffset)
	{
		this.id = id;
		this.sizeOffset = sizeOffset;
	}

	public long getId()
	{
		return id;
	}

	public int getSizeOffset()
	{
		return sizeOffset;
	}
}
