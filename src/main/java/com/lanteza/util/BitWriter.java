/*
 * Tracks a bit position from the start of the buffer and advances it by each field written.
 */
package com.lanteza.util;

// writes big-endian bit fields into the given buffer
public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 7);
			// Every bit is either set or cleared, so earlier contents are overwritten: putInt(3,
			// 5) sets 0x80, clears 0x40 and sets 0x20.
			if (((value >> i) & 0x01) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			bitPos++;
		}
	}
}
