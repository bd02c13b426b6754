/*
 * Names one data encode; that name is its key in the session's map.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private String name = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
