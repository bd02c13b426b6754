/*
 * Declares the writable side of an HTTP response: headers, the status code, the body output stream
 * and the header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public void setResponseCode(int responseCode);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
