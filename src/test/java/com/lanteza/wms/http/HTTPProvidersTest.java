/*
 * Tests two HTTP providers. get builds an RtmpRequestMessage for a plain GET, wraps it and an
 * RtmpResponseMessage in HTTPRequest and HTTPResponse, and reads the response body back as
 * ISO-8859-1 text.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPProvidersTest
{
	// hands a GET to the provider the way HTTPRequestAdapter hands it (its filter check stops at a hidden separator in HTTProvider2Base.init)
	private static String get(IHTTPProvider2 provider, String path) throws Exception
	{
		HostPort hostPort = new HostPort();

		// The raw request head becomes the message body, with the header length equal to its
		// length and content length 0, so no content follows the head.
		byte[] head = ("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes("ISO-8859-1");
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setHostPort(hostPort);
		request.setPath(path);
		request.setBody(ByteBuffer.wrap(head));
		request.setHeaderLength(head.length);
		request.setContentLength(0);

		RtmpResponseMessage response = new RtmpResponseMessage("h7-http");
		provider.onHTTPRequest(request.getVHost(), new HTTPRequest(request), new HTTPResponse(response));

		ByteBuffer body = response.getBody();
		// A provider that wrote no body gives an empty string, so the assertions fail on the
		// content rather than on null.
		if (body == null)
			return "";
		// Reads from the buffer's current position to its limit.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, "ISO-8859-1");
	}

	@Test
	public void serverVersionAnswersWithServerNameTwice() throws Exception
	{
		// serverName is static, so this value holds for every later use in the same JVM. The
		// answer must contain "H7TestServer " at two different positions.
		MediaStreamBase.serverName = "H7TestServer";
		String answer = get(new HTTPServerVersion(), "ServerVersion");
		int first = answer.indexOf("H7TestServer ");
		assertTrue(first >= 0);
		assertTrue(answer.indexOf("H7TestServer ", first + 1) > first);
	}

	@Test
	public void connectionCountsAnswerWithServerCounters() throws Exception
	{
		String answer = get(new HTTPConnectionCountsXML(), "connectioncounts");
		// The answer must include the server's current connection count as decimal text.
		assertTrue(answer.contains(String.valueOf(Server.getInstance().getConnectionCounter().getCurrent())));
	}
}
