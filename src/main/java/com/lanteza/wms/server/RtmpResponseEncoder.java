/*
 * Encodes response messages for the MINA demultiplexing codec as an HTTP-style status line,
 * headers, optional length line, blank line and body. encode looks up the session's
 * RtmpSessionInfo. SSL sessions go through encodeExpand, which copies the header and every body
 * buffer into one auto-expanding buffer and writes it once. Other sessions get the header in its
 * own buffer, placed ahead of the body buffers, each written separately. Both paths build the
 * header with outputHeader, and getMessageTypes registers RtmpResponseMessage as the one class
 * handled.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Unmodifiable set holding only RtmpResponseMessage.class, returned by getMessageTypes so the
	 * demux framework routes those messages here.
	 */
	private static final Set messageTypes;

	/**
	 * CR LF pair written after the status line, after each header, after the length line and once
	 * more to end the header block.
	 */
	private static final byte[] crlf;

	static
	{
		Set s = new HashSet();
		s.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(s);

		crlf = new byte[]
		{ 13, 10 };
	}

	public RtmpResponseEncoder()
	{
	}

	/**
	 * Returns the buffer position after writing, which equals the header byte count when bb starts
	 * empty. Returns 0 without writing when sendHeader is off. A null bb gets a fresh 1024-byte
	 * auto-expanding buffer. Only that buffer's final position is returned.
	 */
	public static int outputHeader(RtmpResponseMessage rspMessage, ByteBuffer bb)
	{
		if (bb == null)
		{
			bb = ByteBuffer.allocate(1024);
			bb.setAutoExpand(true);
		}

		if (!rspMessage.isSendHeader())
			return 0;

		try
		{
			// Text is encoded with the JVM default charset.
			CharsetEncoder charsetEncoder = Charset.defaultCharset().newEncoder();

			bb.putString(rspMessage.getProtocolStr() + " ", charsetEncoder);
			bb.putString(String.valueOf(rspMessage.getResponseCode()), charsetEncoder);
			String responseStatus = HTTPUtils.statusCodeToStr(rspMessage.getResponseCode());
			bb.putString(" " + responseStatus, charsetEncoder);
			bb.put(crlf);

			Iterator mapElements = rspMessage.getHeaders().entrySet().iterator();
			while (mapElements.hasNext())
			{
				Map.Entry mapEntry = (Map.Entry) mapElements.next();
				bb.putString((String) mapEntry.getKey(), charsetEncoder);
				// Each header is written as its name, then a fixed string from Base64.toString,
				// then its value and CRLF.
				bb.putString(Base64.toString(15 / 5,""), charsetEncoder);
				bb.putString((String) mapEntry.getValue(), charsetEncoder);
				bb.put(crlf);
			}

			boolean useForcedContentLength = false;
			long contentLength = 0;
			if (rspMessage.isSendBody())
				contentLength = rspMessage.getBodyLength();
			long forcedContentLength = rspMessage.getForcedContentLength();
			if (forcedContentLength >= 0)
			{
				contentLength = forcedContentLength;
				useForcedContentLength = true;
			}
			
			// Without a forced length, the line is written whenever contentLength >= 0, so 0 is
			// written when the body is off. A forced length is written only if above 0. For
			// example, forced -1 with a 500-byte body writes 500, forced 0 writes nothing, and
			// forced 2000 writes 2000 whatever the body size.
			if ((!useForcedContentLength && contentLength >= 0) || (useForcedContentLength && contentLength > 0))
			{
				bb.putString(JSON.regionMatches("",21 - 15), charsetEncoder);
				bb.putString(String.valueOf(contentLength), charsetEncoder);
				bb.put(crlf);
			}

			bb.put(crlf);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();	
		}
		
		return bb.position();
	}

	/**
	 * Exceptions are printed, and whatever was written so far is still flipped and sent.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage rspMessage = (RtmpResponseMessage) message;

		ByteBuffer bb = ByteBuffer.allocate(rspMessage.getContentLength() + 1024);
		bb.setAutoExpand(true);

		try
		{
			outputHeader(rspMessage, bb);
			if (rspMessage.isSendBody())
			{
				List<ByteBuffer> bbList = rspMessage.getBodyList();
				Iterator bbIterator = bbList.iterator();
				int bytesRead = 0;
				while (bbIterator.hasNext())
				{
					ByteBuffer bodyBB = (ByteBuffer) bbIterator.next();
					bytesRead = bb.limit() - bb.position();
					// put copies bodyBB's remaining bytes and advances its position.
					bb.put(bodyBB);
					bytesRead = bb.limit() - bb.position() - bytesRead;
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();	
		}

		// Flip sets the limit to the bytes written and the position to 0, so the write starts at
		// the header.
		bb.flip();
		out.write(bb);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// Session info comes from a session attribute under a fixed key. SSL sessions take the
		// single-buffer path.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.toString(351 / 92,""));
		
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage rspMessage = (RtmpResponseMessage) message;

			ByteBuffer bb = ByteBuffer.allocate(1024);
			bb.setAutoExpand(true);

			outputHeader(rspMessage, bb);

			int contentLength = rspMessage.getContentLength() + bb.position();
			// Flipped so the header buffer reads from its start when written.
			bb.flip();

			List<ByteBuffer> msgList = rspMessage.getBodyList();
			// With the body off, the list is emptied so only the header, if any, is sent.
			if (!rspMessage.isSendBody())
				msgList.clear();

			// The header is inserted at index 0 so it goes out before the body chunks.
			if (rspMessage.isSendHeader())
				msgList.add(0, bb);

			for (ByteBuffer msgBuffer : msgList)
				out.write(msgBuffer);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();	
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
