/*
 * Holds a sequence number, a request type and a byte buffer as public fields, with no behaviour of
 * its own.
 */
package com.lanteza.wms.request;

public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
