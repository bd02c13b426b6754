/*
 * set() stores each masked reading and moves highBits across a wrap, get() adds the two parts back
 * together, and setAbs() and setHighBits() seed the state directly.
 */
package com.lanteza.util;

// extends a counter of the given bit width that wraps around into a continuous long
public class RolloverLong
{
	private long mask = 0;
	private long highBits = 0;
	private long last = -1;

	public RolloverLong(int bits)
	{
		// bits must be 1 to 63, because Java shifts a long by bits mod 64.
		this.mask = (1L << bits) - 1;
	}

	public void set(long value)
	{
		value &= mask;
		if (last >= 0)
		{
			long half = (mask + 1) >> 1;
			// With 8 bits, last 250 then 5 is a drop of 245, more than half of 256, so highBits
			// gains 256 and get() gives 261. A jump up by more than half undoes a wrap, for a
			// reading from before it.
			if (value < last && last - value > half)
				highBits += mask + 1;
			else if (value > last && value - last > half && highBits > 0)
				highBits -= mask + 1;
		}
		last = value;
	}

	public long get()
	{
		return highBits + (last < 0 ? 0 : last);
	}

	public void setAbs(long value)
	{
		highBits = value & ~mask;
		last = value & mask;
	}

	public void setHighBits(long highBits)
	{
		this.highBits = highBits & ~mask;
	}
}
