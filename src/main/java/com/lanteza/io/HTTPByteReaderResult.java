/*
 * Holds fetched bytes together with their content and header lengths, as public fields.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
