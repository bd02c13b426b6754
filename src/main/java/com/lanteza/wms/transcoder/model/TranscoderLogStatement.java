package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public String statement = null;
}
