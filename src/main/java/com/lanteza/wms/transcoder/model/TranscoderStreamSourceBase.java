/*
 * Holds the owning TranscoderStream, which init sets, and a logStop flag for subclasses.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
