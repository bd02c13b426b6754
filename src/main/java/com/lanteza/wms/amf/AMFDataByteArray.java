/*
 * Wraps raw bytes as an AMFDataItem; AMFData builds one when it reads AMF3 byte-array data.
 */
package com.lanteza.wms.amf;

public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
