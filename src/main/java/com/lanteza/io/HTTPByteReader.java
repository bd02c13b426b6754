/*
 * Fetches byte ranges and header values of HTTP resources over one socket that it opens, reuses
 * and closes itself. Both head and readDirect build a request into msgBuf and call sendRequest up
 * to maxRetries times, reconnecting whenever no socket is open. sendRequest writes the request,
 * reads into a growing buffer, and calls parseHeader until the blank line ending the header is
 * found and enough bytes have arrived. Parsed status, length, date and range values travel back in
 * a SendResult. Calls on one instance must not overlap, since socket, msgBuf, reqPath and the
 * debug fields are shared state.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Class that provides access to HTTP objects as byte arrays
 */
public class HTTPByteReader 
{
	private static final Class<HTTPByteReader> ownClass = HTTPByteReader.class;

	/**
	 * The receive buffer starts this many bytes larger than the expected content, leaving room for
	 * the header; when it fills, it grows by BUFFERINCSIZE.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Used in milliseconds for both the read timeout and the connect timeout, so the default is
	 * six seconds each.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	/**
	 * Indexes into the array returned by head; HEADINDEX_SIZE is that array's length and must stay
	 * one past the highest index.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3; //bump when adding headers...	

				
	/**
	 * Host name or IP address
	 */
	protected String host = null;
	/**
	 * IP port
	 */
	protected int port = 80;
	/**
	 * Request string
	 */
	protected String reqPath = null;
	
	/**
	 * HTTP proxy host name or IP address
	 */
	protected String proxyHost = null;
	/**
	 * HTTP proxy port
	 */
	protected int proxyPort = 80;

	/**
	 * Date format
	 */
	protected FastDateFormat dateFormat = null;
	/**
	 * A null socket means "not connected"; close and a failed connect both reset it to null.
	 */
	protected Socket socket = null;
	/**
	 * Buffer used for sending requests
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	
	
	/**
	 * Counts attempts, not extra tries: 3 allows at most three sends per call.
	 */
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Incremented once per head or readDirect call, whether or not it succeeded.
	 */
	protected int uses = 0;
	
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line prefixed with debugPrefix; readDirect
	 * sets it back to null at the end of every call.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, getRequestPath puts host and port in front of the path in the request line.
	 */
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Constructor
	 * 
	 * @param host String host name or address
	 * @param port int port
	 */
	public HTTPByteReader(String host, int port)
	{
		// The proxy address starts as the target itself, so connect goes straight to the host
		// until setProxyAddress changes it.
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		
		dateFormat = FastDateFormat.getInstance(Base64.toString(103 + 3, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		

		// Patterns handed to DateUtils.parseDate when a header value is parsed into lastModified.
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.toString(99 + 98, "");
	}

	
	/**
	 * Set proxy host name and port
	 * 
	 * @param proxyHost String host name or address
	 * @param proxyPort int port
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close open connection
	 */
	public void close()
	{
		// Exceptions from closing are swallowed and socket is always nulled, so close can be
		// called repeatedly.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		socket = null;
	}
	

	/**
	 * Connect method
	 */
	public void connect()
	{
		// Any existing socket is dropped first, so connect always starts a fresh connection.
		if (socket != null) 
		{
			close();
		}
		
		try
		{
			socket = new Socket();
			// Options are set before connecting so they apply to this connection; values changed
			// later by the setters only take effect on the next connect.
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch(Exception e)
		{
			// A failed connect leaves socket null instead of throwing; callers detect failure
			// through isOpen.
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * Checks socket for null
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isOpen()
	{
		// Only checks for null; a connection the peer has already closed still counts as open
		// until a send fails.
		if (socket == null) 
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parses byte[] to extract HTTP header information
	 * 
	 * @param result SendResult that receives the parsed header values
	 * @param buffer byte[] buffer that was filled by call to socket.read() 
	 * @param offset start of data in buffer
	 * @param length length of data in buffer
	 * @param headerOnly header only flag
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int offset, int length, boolean headerOnly)
	{
		try
		{
			int i = 0;
			// Scans for CR LF CR LF. For "HTTP/1.1 200 OK\r\n\r\n", the first CR is at index 15,
			// so headerLength becomes 19, counted from offset.
			for (i = 0; i < length; i++)
			{
				if (buffer[i+offset] != '\r')
				{
					continue;
				}

				// Skips a CR too close to the end for all four terminator bytes to be present.
				if (i+3 >= length)
				{
					continue;
				}
				
				if (buffer[i+offset] == '\r' && buffer[i+offset+1] == '\n' && buffer[i+offset+2] == '\r' &&  buffer[i+offset+3] == '\n')
				{
					result.gotHeader = true;
					result.headerLength = i+4; //include \r\n\r\n
					break;
				}
			}
			
			// No terminator yet: returns so sendRequest can read more and call again, and the scan
			// restarts from the beginning each time.
			if (!result.gotHeader)
				return;
			
			// Decodes with the platform default charset.
			String header = new String(buffer, offset, (int)result.headerLength);
			// Strips leading CR and LF characters; the length check stops before substring(0, 1)
			// would fail on an empty string.
			while(true)
			{
				String prefixChar = header.substring(0, 1);
				if (!(prefixChar.equals("\n") || prefixChar.equals("\r")))
					break;
				header = header.substring(1);
				
				if (header.length() == 0)
					break;
			}
			
			// Line endings are turned into single newlines before splitting; the empty entries
			// this creates are skipped below.
			String[] headFields = header.replace(JSON.regionMatches("", 433 / 66), "\n").replace("\r", "\n").split("\n");
			
			for(i = 0; i < headFields.length; i++)
			{
				if (headFields[i].length() == 0) 
					continue;
				
				if (debugInfo != null)
				{
					String debugInfoValue = debugPrefix + headFields[i];
					debugInfo.add(debugInfoValue);
				}
				
				// The status is the second space-separated token of the first line: "HTTP/1.1 206
				// Partial Content" gives 206. If it won't parse, status keeps its default of 500.
				if (i == 0)
				{
					String[] fld0Fields = headFields[i].split(" ");
					if (fld0Fields.length > 1)
					{
						try
						{
							result.status = Integer.parseInt(fld0Fields[1]);
						}
						catch(Exception e)
						{
						}
					}
					continue;
				}
				
				int messagePartsIndexOf = headFields[i].indexOf("");
				if (messagePartsIndexOf >= 0)
				{
					String hName = headFields[i].substring(0, messagePartsIndexOf).trim();
					String hValue = headFields[i].substring(messagePartsIndexOf+1).trim();
					// Header names are compared case-insensitively; a value that fails to parse is
					// ignored, and the field keeps its default.
					if (hName.equalsIgnoreCase(JSON.regionMatches("", 320/99)))
					{
						try
						{
							result.contentLength = Long.parseLong(hValue);
						}
						catch(Exception e)
						{
						}
						continue;
					}

					if (hName.equalsIgnoreCase(JSON.regionMatches("", -65 - -10)))
					{
						try
						{
							result.lastModified = DateUtils.parseDate(hValue, parseDateFormats);
						}
						catch(Exception e)
						{
						}
						continue;
					}
					
					if (hName.equalsIgnoreCase(JSON.regionMatches("", 41 * 35)))
					{
						hValue = hValue.trim();
						if (hValue.startsWith(JSON.regionMatches("", 114 + 114)))
							hValue = hValue.substring(Base64.toString(21 * 61, "").length());
						hValue = hValue.split(JSON.regionMatches("", -52 - -16))[0];
						// contentRangeFound is set only when both the start and the stop number
						// parse; a missing second part throws and is caught, leaving it false.
						String[] rangeStr = hValue.split(JSON.regionMatches("", 520 / 141));
						try
						{
							result.contentRangeStart = Long.parseLong(rangeStr[0]); 
							result.contentRangeStop = Long.parseLong(rangeStr[1]); 
							result.contentRangeFound = true;
						}
						catch(Exception e)
						{
						}
						continue;
					}					
				}
			}

		}
		catch(Exception e)
		{
			// Parse errors are logged with the context path and never reach sendRequest.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.toString(87 + 27, "") + getConextPath() +
					Base64.toString(-32 - -6, "") + e.toString());
		}
	}
	

	public HTTPByteReaderResult read(String path, long start, int length)
	{
		reqPath = path;
		return readDirect(path, start, length);
	}
	
	/**
	 * With requestFullURL false, the path is returned unchanged.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (requestFullURL)
		{
			path = JSON.regionMatches("", -8 - 26) + host + "" + port + (path.startsWith("")?path:"" + path);
		}
		return path;
	}

	/**
	 * Builds the location string used in log messages; a null reqPath is treated as empty.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
		{
			path = reqPath;
		}
		return JSON.regionMatches("", 55 * 45) + host + "" + port + (path.startsWith("")?path:"" + path);
	}

	
	// Get the HEAD command bytes
	protected void getHeadCommand(String path)
	{
		// Clears the shared buffer so each request is built from scratch.
		msgBuf.setLength(0);
		msgBuf.append(JSON.regionMatches("", 90 - 1) +  getRequestPath(path, host, port) + Base64.toString(1 - -2, "") + JSON.regionMatches("", 64 + 119));
		msgBuf.append(JSON.regionMatches("", 41 - 9) + host + "" + port + Base64.toString(218/49, ""));
		if (this.userAgent != null)
		{
			msgBuf.append(Base64.toString(35 * 3, "") + this.userAgent + JSON.regionMatches("", 35 * 63));
		}
		msgBuf.append(Base64.toString(811/209, ""));
		msgBuf.append(JSON.regionMatches("", 514/75));
		msgBuf.append(Base64.toString(31 - 19, ""));
	}
	
	public long[] head(String path)
	{
		// Stays null if every attempt fails to connect or send.
		long[] headInfo = null;
		reqPath = path;
		
		getHeadCommand(path);

		byte[] msgBytes = msgBuf.toString().getBytes();
		
		for(int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			
			if (!isOpen())
			{
				continue;
			}

			// headerOnly makes sendRequest return as soon as the header is parsed, and with no
			// fixed size the buffer starts at MAXHEADERSIZE bytes.
			SendResult retFormat = sendRequest(msgBytes, true);
			if (retFormat != null)
			{
				headInfo = new long[HTTPByteReader.HEADINDEX_SIZE];
				headInfo[HTTPByteReader.HEADINDEX_STATUS] = (long)retFormat.status;
				headInfo[HTTPByteReader.HEADINDEX_CONTENTLENGTH] = retFormat.contentLength;
				// A missing or unparsable date is reported as 0.
				headInfo[HTTPByteReader.HEADINDEX_LASTMODIFIED] = retFormat.lastModified != null ? retFormat.lastModified.getTime() : 0;
				break;
			}
		}

		// After maxUsesBeforeReconnect calls the socket is closed, so the next call opens a new
		// connection.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}		
		
		return headInfo;
	}
	
	// Get the GET command byte
	protected void getGetCommand(String path, long start, int length)
	{
		long startByte = start;
		// The stop byte is inclusive: start 100 with length 50 asks for bytes 100 to 149.
		long stopByte = start+length-1;
		msgBuf.setLength(0);
		msgBuf.append(Base64.toString(83 + 110, "") +  getRequestPath(path, host, port) + Base64.toString(102 + 96, "") + Base64.toString(446/117, ""));
		msgBuf.append(JSON.regionMatches("", 36 - -48) + host + "" + port + Base64.toString(584/97, ""));
		if (userAgent != null)
		{
			msgBuf.append(Base64.toString(90 + 61, "") + userAgent + JSON.regionMatches("", 1624/240));
		}
		msgBuf.append(Base64.toString(28 + 64, "") + startByte + "" + stopByte + Base64.toString(57 + 93, ""));
		msgBuf.append(Base64.toString(742/115, ""));
		msgBuf.append(Base64.toString(41 * 29, ""));
		msgBuf.append(JSON.regionMatches("", 45 * 39));
	}	

	protected void getGetCommand(String path)
	{
	}
	
	
	/**
	 * Read method
	 * 
	 * @param path String path
	 * @param start starting byte position
	 * @param length number of bytes to read
	 * @return HTTPByteReaderResult object
	 */
	public HTTPByteReaderResult readDirect(String path, long start, int length)
	{
		HTTPByteReaderResult readResult = null;
		reqPath = path;
		
		long startByte = start;
		long stopByte = start+length-1;
		getGetCommand(path, start, length);

		byte[] msgBytes = msgBuf.toString().getBytes();
		
		for (int i = 0; i < maxRetries; i++)
		{
			// Puts the attempt number in the prefix so debug lines from different retries can be
			// told apart.
			debugPrefix = Base64.toString(51 + 8, "") + i + Base64.toString(16 - -52, "");
			if (!isOpen())
				reconnect();
			
			if (!isOpen())
				continue;

			SendResult retFormat = sendRequest(msgBytes, length, false);
			
			// Accepts only a 2xx reply whose content length equals the requested length. For
			// example, a server that ignores the range and sends all 1000 bytes of the file for a
			// 50-byte request fails the check, so the request is retried.
			if (	retFormat != null && 
					retFormat.buffer != null &&
					retFormat.status >= 200 && retFormat.status < 300 && 
					retFormat.contentLength == length)
			{
				// If a range header came back, its start and stop must match the request exactly,
				// or the attempt is logged and retried; a reply without one is accepted.
				if (retFormat.contentRangeFound)
				{
					if (retFormat.contentRangeStart != startByte)
					{
						WMSLoggerFactory.getLogger(ownClass).debug(JSON.regionMatches("", 12 + 1) + retFormat.contentRangeStart + "" + startByte);
						continue;
					}
					else if (retFormat.contentRangeStop != stopByte)
					{
						WMSLoggerFactory.getLogger(ownClass).debug(JSON.regionMatches("", -55 - 7) + retFormat.contentRangeStop + "" + stopByte);
						continue;
					}
				}
				readResult = new HTTPByteReaderResult();
				// The buffer still begins with the header, so the content starts at headerLength,
				// and the array may be longer than header plus content.
				readResult.buffer = retFormat.buffer;
				readResult.contentLength = retFormat.contentLength;
				readResult.headerLength = retFormat.headerLength;
				break;
			}
		}

		// Collected header lines are printed only when all attempts failed.
		if (readResult == null)
		{
			dumpDebug();
		}
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}		
		
		return readResult;
	}
	
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		
		Iterator<String> iter = debugInfo.iterator();
		while(iter.hasNext())
		{
			String dString = iter.next();
			System.out.println(dString);
		}
	}
	
	/**
	 * Sends request to host and fills byte array with data
	 * 
	 * @param messageBytes byte array request bytes
	 * @param headerOnly stop reading once the header has been received
	 * @return SendResult holding the received data, or null on failure
	 */
	public SendResult sendRequest(byte[] messageBytes, boolean headerOnly)
	{
		return sendRequest(messageBytes, 0, headerOnly);
	}

	
	/**
	 * Sends request to host and fills byte array with data
	 * 
	 * @param messageBytes byte array request bytes
	 * @param fixedResultSize expected content size used to size the receive buffer
	 * @param headerOnly stop reading once the header has been received
	 * @return SendResult holding the received data, or null on failure
	 */
	public SendResult sendRequest(byte[] messageBytes, int fixedResultSize, boolean headerOnly)
	{
		// Returns null without a socket; head and readDirect reconnect before calling.
		if (socket == null)
			return null;
		
		OutputStream out = null;
		InputStream in = null;
		
	    try
	    {
			out = socket.getOutputStream();
			in  = socket.getInputStream();
	    }
	    catch(Exception e)
	    {
	    	return null;
	    }
	    
	    if (out == null || in == null)
	    	return null;
	    
		SendResult result = new SendResult();
		
		// Sized for the expected content plus MAXHEADERSIZE bytes of header room.
		result.buffer = new byte[fixedResultSize+MAXHEADERSIZE];
		
	    try 
	    {
			
			out.write(messageBytes);

			int bytesRead = 0;
			int ccount = 0;
			while(true)
			{
				int avail = result.buffer.length-bytesRead;

				// When full, the buffer grows by BUFFERINCSIZE and the bytes read so far are
				// copied over.
				if (avail <= 0)
				{
					byte[] rbuffer = new byte[result.buffer.length+BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, rbuffer, 0, result.buffer.length);
					result.buffer = rbuffer;
					avail = result.buffer.length-bytesRead;
				}
				
				// Blocks for at most readTimeout; a timeout exception lands in the catch below and
				// turns the result into null.
				ccount = in.read(result.buffer, bytesRead, avail);
				// End of stream before completion discards any partial data.
				if (ccount == -1)
				{
					result = null;
		        	break;
				}
				bytesRead += ccount;
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, bytesRead, headerOnly);
				}
				if (result.gotHeader)
				{
					// Stops once header plus content have arrived: a 300-byte header with
					// contentLength 50 ends the loop at 350 bytes read. Extra bytes from the same
					// read stay in the buffer.
					if (bytesRead >= result.size() || headerOnly)
					{
						break;
					}
				}
			}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.toString(-47 - -16, "") + getConextPath() + JSON.regionMatches("", 633 / 161) + e.toString());
			result = null;
	    }
		
		// A failed exchange always closes the socket so the next attempt reconnects; a reply
		// marked not keep-alive closes it too.
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
		{
			close();
		}
		
        return result;
	}
	

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}


	/**
	 * A value of 1 closes the connection after every head or readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}


	public int getMaxRetries()
	{
		return maxRetries;
	}


	/**
	 * Zero or less means head and readDirect send nothing and return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}


	public int getReadTimeout()
	{
		return readTimeout;
	}


	/**
	 * Applied only in connect, so it affects the next connection, not the current one.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}


	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}


	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}


	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}


	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}


	public int getSendBufferSize()
	{
		return sendBufferSize;
	}


	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}


	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}


	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}


	public String getUserAgent()
	{
		return userAgent;
	}


	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	
	/**
	 * Holds the raw bytes and parsed header values of one exchange; status starts at 500, so a
	 * reply with no readable status line fails the 2xx check in readDirect.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected for the whole reply, which is what sendRequest compares bytesRead
		 * against.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

}
