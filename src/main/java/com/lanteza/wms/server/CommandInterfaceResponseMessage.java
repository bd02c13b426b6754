/*
 * Carries a command-interface response to the encoder: a status code that defaults to 200, an
 * optional body, and an encryption key byte array. A body left null is sent as an empty body with
 * Content-Length 0.
 */
package com.lanteza.wms.server;

public class CommandInterfaceResponseMessage
{
	private int responseCode = 200;
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
