package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
