package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
}
