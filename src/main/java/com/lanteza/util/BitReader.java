/*
 * Reads fields of 1 to 32 bits from a byte range, most significant bit first, tracking a bit
 * position counted from the range start.
 */
package com.lanteza.util;

// reads big-endian bit fields; counts are in bits
public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int bitLength = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.bitLength = length * 8;
	}

	public int getBit()
	{
		int value = (buffer[offset + (bitPos >> 3)] >> (7 - (bitPos & 7))) & 0x01;
		bitPos++;
		return value;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends the field by shifting it to the top of the int and back: the 4 bits 1110
		// read as 14, and (14 << 28) >> 28 gives -2.
		return bits < 32 ? (value << (32 - bits)) >> (32 - bits) : value;
	}

	public int peekInt(int bits)
	{
		int pos = bitPos;
		int value = getInt(bits);
		bitPos = pos;
		return value;
	}

	// unsigned Exp-Golomb code ue(v)
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Counts zero bits up to the first 1, which is consumed, and then reads that many bits as
		// a suffix: 00111 has 2 zeros and the suffix 11 = 3, so the result is (1 << 2) - 1 + 3 =
		// 6.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return bitLength - bitPos;
	}

	public int count()
	{
		return bitPos;
	}
}
