/*
 * Turns raw bytes from a MINA session into CommandInterfaceRequestMessage objects, and turns
 * CommandInterfaceResponseMessage objects back into bytes. The decoder builds up bytes until a
 * full header block and its body are present, then emits one request. The encoder writes a status
 * line, a Date header and a Content-Length header, followed by the body.
 * Server.startCommandInterface places this factory in the acceptor's filter chain as "codec".
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

// reads the command interface's HTTP requests and writes its responses
public class CommandInterfaceProtocolCodecFactory implements ProtocolCodecFactory
{
	/**
	 * One encoder instance serves every session because encode keeps nothing between calls.
	 */
	private ProtocolEncoder encoder = new CommandInterfaceResponseEncoder();

	/**
	 * Returns a new decoder on each call.
	 */
	public ProtocolDecoder getDecoder()
	{
		return new CommandInterfaceRequestDecoder();
	}

	public ProtocolEncoder getEncoder()
	{
		return encoder;
	}

	static class CommandInterfaceRequestDecoder extends CumulativeProtocolDecoder
	{
		/**
		 * Returning false tells CumulativeProtocolDecoder to wait for more bytes and keep the
		 * unread ones. Returning true means one message was written, and the method is called
		 * again if bytes remain.
		 */
		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			int start = in.position();
			int limit = in.limit();
			int headerEnd = -1;
			// Stops 3 short of limit so that the four-byte CRLFCRLF test never reads past the
			// data.
			for (int i = start; i + 3 < limit; i++)
			{
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
				{
					headerEnd = i;
					break;
				}
			}
			// The position has not moved yet, so the same bytes are scanned again when more data
			// arrives.
			if (headerEnd < 0)
				return false;

			byte[] headerBytes = new byte[headerEnd - start];
			// Moves the position to headerEnd, the first byte of the blank-line marker.
			in.get(headerBytes);
			String[] lines = new String(headerBytes, "UTF-8").split("\r\n");
			CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
			// If the request line has fewer than three space-separated parts, method, path and
			// protocol all stay null.
			String[] requestLine = lines[0].trim().split(" ");
			if (requestLine.length >= 3)
			{
				message.setMethod(requestLine[0]);
				message.setPath(requestLine[1]);
				message.setProtocolStr(requestLine[2]);
			}
			for (int i = 1; i < lines.length; i++)
			{
				int pos = lines[i].indexOf(':');
				// Lines with no colon, or with the colon first, are skipped. A repeated header
				// keeps its last value.
				if (pos > 0)
					message.setHeader(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
			}

			// A Content-Length that is not a number throws NumberFormatException out of doDecode.
			long contentLength = message.getContentLength();
			// Compares the bytes after the marker with the declared length. Example: headerEnd
			// 100, limit 150, length 60 gives 46 available, which is less than 60, so the method
			// waits.
			if (limit - (headerEnd + 4) < contentLength)
			{
				// Rewinds to the request start so the header is parsed again once the body is
				// complete.
				in.position(start);
				return false;
			}
			in.position(headerEnd + 4);
			if (contentLength > 0)
			{
				// The cast cannot overflow because the check above already bounds contentLength by
				// the available int-sized byte count.
				byte[] body = new byte[(int)contentLength];
				in.get(body);
				message.setBody(body);
			}
			// The position now sits just past the body, so a pipelined next request stays in the
			// buffer for the next call.
			out.write(message);
			return true;
		}
	}

	static class CommandInterfaceResponseEncoder extends ProtocolEncoderAdapter
	{
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			// Any message that is not a CommandInterfaceResponseMessage fails here with
			// ClassCastException.
			CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
			byte[] body = response.getBody();
			// A null body is written as Content-Length 0 with nothing after the headers.
			int bodyLength = body == null ? 0 : body.length;
			String header = "HTTP/1.1 " + response.getResponseCode() + " " + HTTPUtils.statusCodeToStr(response.getResponseCode()) + "\r\n"
				+ "Date: " + CommandInterface.httpDate() + "\r\n"
				+ "Content-Length: " + bodyLength + "\r\n\r\n";
			ByteBuffer buffer = ByteBuffer.allocate(header.length() + bodyLength);
			buffer.put(header.getBytes("UTF-8"));
			if (body != null)
				buffer.put(body);
			// Flips the buffer so the written bytes, from 0 to the end of the body, are the ones
			// sent.
			buffer.flip();
			out.write(buffer);
		}
	}
}
