package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPStreamerRequestTest
{
	@Test
	public void getPathGivesTheRequestPath() throws Exception
	{
		byte[] head = "GET /live/stream1 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("ISO-8859-1");
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setPath("live/stream1");
		request.setBody(ByteBuffer.wrap(head));
		request.setHeaderLength(head.length);
		request.setContentLength(0);

		assertEquals("live/stream1", new HTTPStreamerRequest(request).getPath());
	}
}
