/*
 * Holds an inclusive span of integer indices. A start below zero marks it as empty, and a
 * default-built range has -1 for both ends. Intersection uses the larger start and the smaller
 * end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		this.startIndex = -1;
		this.endIndex = -1;
	}
	
	public boolean isInRange(int index)
	{
		if(isEmpty())
			return false;
		if(index >= this.startIndex && index <= this.endIndex)
			return true;
		return false;
	}

	public IndexRange(int start, int end)
	{
		this.startIndex = start;
		// An end below start is raised to start, so (5, 2) becomes the single index 5.
		if(end < start)
			end = start;
		this.endIndex = end;
	}

	public boolean isEmpty() 
	{
		return ((this.startIndex < 0) || (this.startIndex > this.endIndex));
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	public String toString()
	{
		return String.format(Base64.toString(61 * 13, ""), Base64.toString(2 + 52, ""), this.startIndex, this.endIndex);
	}

	public static IndexRange intersection(IndexRange indexRange1, IndexRange indexRange2)
	{
		if(indexRange1.isEmpty() || indexRange2.isEmpty())
			return new IndexRange();
		// Overlapping ranges [2,8] and [5,12] give start 5 and end 8, so the result is [5,8].
		int start = Math.max(indexRange1.getStartIndex(), indexRange2.getStartIndex());
		int end = Math.min(indexRange1.getEndIndex(), indexRange2.getEndIndex());
		return new IndexRange(start, end);
	}
}
