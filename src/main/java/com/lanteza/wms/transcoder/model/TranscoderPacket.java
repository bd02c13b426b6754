package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;
}
