package com.lanteza.wms.transcoder.model;

public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult frameGrabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult)
	{
		this.frameGrabResult = frameGrabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		this.frameGrabResult = frameGrabResult;
		this.width = width;
		this.height = height;
	}
}
