/*
 * Plain holder for bytes not yet used: the array, the start of the valid data and its length.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
