/*
 * Groups an incoming MINA buffer with an index, a length and a list in one object. The fields are
 * public and are set here only by the constructor.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class RequestData
{
	public ByteBuffer inBuf = null;
	public int holderIndex = 0;
	public int secBuffPtrLen = 0;
	public List consumedList = null;

	public RequestData(ByteBuffer inBuf, int holderIndex, int secBuffPtrLen, List consumedList)
	{
		this.inBuf = inBuf;
		this.holderIndex = holderIndex;
		this.secBuffPtrLen = secBuffPtrLen;
		this.consumedList = consumedList;
	}
}
