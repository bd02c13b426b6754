/*
 * Gives the same results as BitReader.getInt while taking fewer steps per field.
 */
package com.lanteza.util;

// takes the bits of a field byte by byte rather than one at a time
public class BitReaderFast extends BitReader
{
	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
	}

	public int getInt(int bits)
	{
		long value = 0;
		int count = bits;
		while (count > 0)
		{
			int shift = bitPos & 7;
			// Takes whatever is left of the current byte or the rest of the field, whichever is
			// smaller: at bitPos 5 a 6-bit field takes 3 bits, then 3 bits from the next byte.
			int take = Math.min(8 - shift, count);
			int b = buffer[offset + (bitPos >> 3)] & 0xFF;
			value = (value << take) | ((b >> (8 - shift - take)) & ((1 << take) - 1));
			bitPos += take;
			count -= take;
		}
		return (int)value;
	}
}
