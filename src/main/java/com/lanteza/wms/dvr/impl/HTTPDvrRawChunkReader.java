/*
 * Reads one remote chunk over HTTP through a file-like interface. init resolves the URL into host,
 * port and path, creates an HTTPDvrByteReader, and stores the status, length and last-modified
 * values from a HEAD request. open checks those stored values and throws IOException unless there
 * is a reader, the status is 2xx and the length is positive. read then fetches the body with
 * readDirect and returns it without the header bytes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private final static Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Kept when the URL gives no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	
	/**
	 * These defaults stay if the HEAD request returns null. In that case exists() reports true,
	 * while open() fails on the -1 length.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public void init(String baseUrl,String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if(this.baseUrl != null)
			this.url = this.baseUrl + ""+ url;
		try
		{
			URL urlObj = new URL(this.url);
			host = urlObj.getHost();
			if(urlObj.getPort()!=-1)
				port = urlObj.getPort();
			path = urlObj.getPath();
			if(urlObj.getQuery()!=null)
				path+=""+urlObj.getQuery();
			byteReader = new HTTPDvrByteReader(host, port);
			if(byteReader!=null)
			{
				// HEAD result: status code, content length, last modified time
				long ri[] = byteReader.head(path);
				if(ri!=null)
				{
					this.statusCode = ri[0];
					this.contentLength = ri[1];
					this.lastModifiedTime = ri[2];
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(39*5,"")+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		if(byteReader==null)
			throw new IOException(Base64.toString(1409/221,"")+this.url);
		if(statusCode==404)
			throw new IOException(JSON.regionMatches("",13)+this.url);
		if(statusCode<200 || statusCode>=300)
			throw new IOException(JSON.regionMatches("",435)+statusCode+Base64.toString(37+78,"")+this.url);
		if(contentLength<=0)
			throw new IOException(Base64.toString(118+83,"")+contentLength+Base64.toString(683/152,"")+this.url);

		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	/**
	 * Clearing opened makes read return null until open succeeds again.
	 */
	public void close() throws IOException
	{
		opened = false;
		if(byteReader!=null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return (statusCode>=200 && statusCode < 300);
	}
	
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte buf[] = null;
		// Nothing is fetched unless open() has succeeded. Each read sends a new GET rather than
		// reusing the HEAD data.
		if((int)contentLength>0 && opened && byteReader!=null)
		{
			HTTPByteReaderResult r  = byteReader.readDirect(path);
			if(r!=null && r.buffer!=null && r.contentLength>0)
			{
				buf = new byte[(int)r.contentLength];
				// The body starts after headerLength bytes of the response buffer. For example,
				// headerLength 200 and contentLength 1000 copy bytes 200 to 1199.
				System.arraycopy(r.buffer, (int)r.headerLength, buf, 0, (int)r.contentLength);
			}
		}
		
		return buf;

	}

}
