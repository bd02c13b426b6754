/*
 * Encryption info of one type that can report its serialized size, serialize itself and clone.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
