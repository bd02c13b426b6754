/*
 * Contract for queueing reads of a length at a file position into a buffer, then flushing them
 * against a reader.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public IRandomAccessReader getReader();

	public void addRequest(long pos, int length, byte[] buffer, int offset);

	public void flushReads();
}
