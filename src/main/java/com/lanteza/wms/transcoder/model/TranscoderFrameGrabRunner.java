package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			frameGrabHolder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error(e.toString());
		}
	}
}
