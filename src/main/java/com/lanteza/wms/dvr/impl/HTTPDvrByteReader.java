/*
 * HTTP byte reader that fetches one resource with a single GET and keeps the whole response,
 * headers included, in one buffer. readDirect builds the request text in the inherited msgBuf
 * through getGetCommand. It then tries up to maxRetries times to connect and send it, keeping the
 * first 2xx response. sendRequest writes to the inherited socket and reads until the header is
 * parsed and, unless told otherwise, the full response has arrived, growing the buffer as it goes.
 * readDirect always closes the connection at the end, and sendRequest also closes it on failure or
 * a non keep-alive reply.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private final static Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
    public HTTPDvrByteReader(String host, int port)
    {
        super(host, port);
    }
    
    @Override
    protected void getGetCommand(String fname)
    {
        // msgBuf is reused across calls, so it is cleared first, or the previous request's text
        // would be sent again.
        this.msgBuf.setLength(0); 
        msgBuf.append(JSON.regionMatches("",441) + getRequestPath(fname, host, port) + JSON.regionMatches("",170) + Base64.toString(93-87,""));
        msgBuf.append(JSON.regionMatches("",41*49) + host + "" + port + JSON.regionMatches("",-57-(-63)));
        if (userAgent != null)
        	msgBuf.append(JSON.regionMatches("",-53-18) + userAgent + JSON.regionMatches("",5));
        msgBuf.append(JSON.regionMatches("",759)); 
        
        msgBuf.append(Base64.toString(970/214,""));
        msgBuf.append(Base64.toString(92-64,""));
    }

    public HTTPByteReaderResult readDirect(String file_path)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = file_path;

		// get the http get command
		getGetCommand(file_path);

		byte[] summary_req = msgBuf.toString().getBytes();

		// A pass that cannot open a connection still uses up one attempt. Null results and non-2xx
		// replies leave result null, so the loop tries again.
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (!isOpen())
				continue;
			
			SendResult sendResult = sendRequest(summary_req, 0,false);
			if (sendResult != null && sendResult.buffer != null)
			{
				if (sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength; 
					result.headerLength = sendResult.headerLength;
				}
			}


			if (result != null)
				break;
		}

		// Closing on success and failure alike means no connection is kept between readDirect
		// calls.
		close();
		return result;
	}
    
    @Override
	public SendResult sendRequest(byte[] bufToSend, int headroom,boolean ignoreFullLengthRead)
	{
		if (socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
			return null;

		SendResult sendResult = new SendResult();
		// readDirect passes headroom 0, so its buffer starts at 4096 bytes.
		sendResult.buffer = new byte[headroom + 4096];

		// write out http request
		try
		{
			out.write(bufToSend);

			int bufsize = 0;
			int readPos = 0;
			long responseSize = -1;

			// read loop
			while (true)
			{
				bufsize = sendResult.buffer.length - readPos;
				if (bufsize <= 0)
				{
					// Before the size is known, the buffer grows by 1024 bytes at a time. Once
					// responseSize is known and larger, it at least doubles but never passes
					// responseSize. Example with responseSize 20000: 4096 becomes min(20000,
					// max(5120, 8192)) = 8192, then 16384, then 20000.
					int newSize = sendResult.buffer.length + 1024;
					if (responseSize > sendResult.buffer.length)
						newSize = (int)Math.min(responseSize, Math.max((long)newSize, (long)sendResult.buffer.length * 2));
					byte[] tmpMsgBuf = new byte[newSize];
					System.arraycopy(sendResult.buffer, 0, tmpMsgBuf, 0, sendResult.buffer.length);
					sendResult.buffer = tmpMsgBuf;
					bufsize = sendResult.buffer.length - readPos;
				}
				
				int rBytes = in.read(sendResult.buffer,readPos,bufsize);
                // End of stream discards any partial response. The null result also makes the code
                // below close the socket.
                if (rBytes == -1)
                {
                    sendResult = null;
                    break;
                }
				readPos+=rBytes;
				if (!sendResult.gotHeader)
				{
					// The header is parsed again from offset 0 over all bytes read so far, until
					// parseHeader marks it complete.
					parseHeader(sendResult, sendResult.buffer, 0, readPos,ignoreFullLengthRead);
					if (sendResult.gotHeader)
					{
						// the buffer grows towards the full response body as the data arrives
						if (sendResult.contentLength < 0 || sendResult.contentLength > Integer.MAX_VALUE - readPos)
						{
							sendResult = null;
							break;
						}
						// The check above keeps this sum within int range, so the cast when sizing
						// the buffer cannot overflow.
						responseSize = readPos + sendResult.contentLength;
					}
				}

                // Reading continues while the header is incomplete, or while fewer than
                // sendResult.size() bytes are in hand and full reads are required. With
                // ignoreFullLengthRead set, reading stops as soon as the header is parsed.
                if (!sendResult.gotHeader || ((readPos  < sendResult.size()) && !ignoreFullLengthRead ))
                    continue;

				break;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(
    				Base64.toString(905/205,"")+getConextPath()+Base64.toString(-32-(-50),"")+e.toString());
			sendResult = null;
		}

		// Closing here means the next request on this reader must reconnect.
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}

}
