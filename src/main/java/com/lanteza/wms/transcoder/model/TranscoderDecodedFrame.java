package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
