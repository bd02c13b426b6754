/*
 * Checks RtmpChunkedInfo on a buffered HTTP chunked body. processBytes takes the whole buffer and
 * the offset where the body starts, and answers need-data, done or error. One instance is reused,
 * each call passing the buffer grown so far.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	private static ByteBuffer buffer(String text)
	{
		return ByteBuffer.wrap(text.getBytes());
	}

	// an HTTP chunked body after its header: complete only once the zero-size chunk has arrived
	@Test
	public void chunkedBodyNeedsDataUntilLastChunk()
	{
		String header = "POST /send HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n";
		RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
		// The size line announces 5 bytes but only "hel" follows, so more data is needed.
		assertEquals(RtmpChunkedInfo.CHUNKED_NEEDDATA, chunkedInfo.processBytes(buffer(header + "5\r\nhel"), header.length()));
		// The second size "a" with the extension ";x=1" announces 10 bytes, matched by
		// "0123456789"; both chunks are whole, but no zero-size chunk has come yet.
		assertEquals(RtmpChunkedInfo.CHUNKED_NEEDDATA, chunkedInfo.processBytes(buffer(header + "5\r\nhello\r\na;x=1\r\n0123456789\r\n"), header.length()));
		assertEquals(RtmpChunkedInfo.CHUNKED_DONE, chunkedInfo.processBytes(buffer(header + "5\r\nhello\r\na;x=1\r\n0123456789\r\n0\r\n\r\n"), header.length()));
		// "zz" is not a hexadecimal size, so parsing from offset 0 ends in an error.
		assertEquals(RtmpChunkedInfo.CHUNKED_ERROR, chunkedInfo.processBytes(buffer("zz\r\nhello\r\n"), 0));
	}
}
