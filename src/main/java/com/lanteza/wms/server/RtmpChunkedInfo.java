/*
 * Checks whether an HTTP chunked body is complete, without keeping state: every call rescans from
 * the given offset. The result is DONE at the zero-size chunk, NEEDDATA when a size line or a
 * chunk's data plus its CRLF is not fully in the buffer, and ERROR when a size cannot be read.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int CHUNKED_DONE = 0;
	public static final int CHUNKED_NEEDDATA = 2;
	public static final int CHUNKED_ERROR = 3;

	// scans the HTTP chunked body that starts at offset; the buffer holds the whole message so far
	public int processBytes(ByteBuffer buffer, int offset)
	{
		int limit = buffer.limit();
		int pos = offset;
		while (true)
		{
			int lineEnd = -1;
			for (int i = pos; i + 1 < limit; i++)
			{
				if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n')
				{
					lineEnd = i;
					break;
				}
			}
			if (lineEnd < 0)
				return CHUNKED_NEEDDATA;

			// Chunk extensions after ';' are ignored, so "1a;x=y" reads as 1a.
			StringBuffer sizeStr = new StringBuffer();
			for (int i = pos; i < lineEnd; i++)
			{
				char c = (char)(buffer.get(i) & 0xff);
				if (c == ';')
					break;
				sizeStr.append(c);
			}
			int size = 0;
			try
			{
				// An empty line or non-hex text ends up in the catch. "-5" parses to -5 and is
				// rejected below.
				size = Integer.parseInt(sizeStr.toString().trim(), 16);
			}
			catch (Exception e)
			{
				return CHUNKED_ERROR;
			}
			pos = lineEnd + 2;
			if (size < 0)
				return CHUNKED_ERROR;
			// Returns at the terminating zero chunk without checking for trailers or a final CRLF.
			if (size == 0)
				return CHUNKED_DONE;
			if (size > limit - pos - 2)
				return CHUNKED_NEEDDATA;
			// Example: "5\r\nhello\r\n0\r\n" moves pos past "5\r\n", skips 5 data bytes plus CRLF,
			// then reads 0 and returns DONE.
			pos += size + 2;
		}
	}
}
