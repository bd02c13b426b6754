/*
 * Int view of FastBufferBase; values wider than 4 bytes keep only their low 32 bits.
 */
package com.lanteza.util;

public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry)
	{
		return (int)getValue(entry, 0);
	}

	public int get(int entry, int element)
	{
		return (int)getValue(entry, element);
	}
}
