package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * Gathers one incoming message's payload as it arrives in pieces and decodes it to an AMFDataList
 * once complete. setSize gives the expected length, addData appends pieces, and isPartial compares
 * the bytes received so far with that length. getMessage parses and caches the result only when
 * nothing is missing.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		// The first piece allocates the larger of size and len, so calling setSize before the
		// first addData lets later pieces fit without copying. For size 300 with pieces of 128,
		// 128 and 44, only one allocation happens.
		if (data == null)
			data = new byte[Math.max(size, len)];
		else if (dataLen + len > data.length)
		{
			// Grows to exactly the needed length, costing one copy per piece that overflows.
			byte[] newData = new byte[dataLen + len];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// New bytes invalidate any cached parse.
		message = null;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// When the array is exactly full, the internal array itself is returned, so a caller's
		// changes show up here. Otherwise a trimmed copy is returned, and with no data an empty
		// array.
		if (data.length == dataLen)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	public boolean isPartial()
	{
		// With size 0 a message is never partial, even before any data arrives.
		return dataLen < size;
	}

	public AMFDataList getMessage()
	{
		if (message == null && data != null && !isPartial())
		{
			// AMF3 command and data messages start with a format byte
			int offset = (type == 17 || type == 15) ? 1 : 0;
			// A payload holding only the format byte leaves message null.
			if (dataLen > offset)
				message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}
