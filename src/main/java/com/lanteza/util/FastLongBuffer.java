/*
 * Long view of FastBufferBase that returns each value as read, without a cast.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry)
	{
		return getValue(entry, 0);
	}

	public long get(int entry, int element)
	{
		return getValue(entry, element);
	}
}
