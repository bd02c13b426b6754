/*
 * Lets a writer take bytes without copying them when the caller asks for that.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// byReference: keep a reference to the caller's bytes instead of copying them
	public void write(byte[] buffer, int offset, int len, boolean byReference);
}
