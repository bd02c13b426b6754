/*
 * Declares a transform applied in place to len bytes of a buffer, starting at offset.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
}
