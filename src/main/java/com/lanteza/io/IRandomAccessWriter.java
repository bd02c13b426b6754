/*
 * Contract for writing a range of bytes, with a channel and timecode, into an output buffer.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream dst, int offset, int length, int channel, int timecode);
}
