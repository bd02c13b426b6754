/*
 * Holds the audio, video and data source settings of a transcoder stream plus its properties; the
 * three parts are made in the constructor and never replaced, and init passes the stream to each
 * of them in turn.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
    private TranscoderStreamSourceAudio audio = null;
	private TranscoderStreamSourceVideo video = null;
	private TranscoderStreamSourceData data = null;

	/**
	 * TranscoderStreamSourceVideo.init reads its logging property from this object, so properties
	 * should be filled before init.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;

    public TranscoderStreamSource()
	{
    	this.audio = new TranscoderStreamSourceAudio();
		this.video = new TranscoderStreamSourceVideo();
		this.data = new TranscoderStreamSourceData();
	}

	public void init(TranscoderStream transcoderStream)
	{
    	audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString() {
		return JSON.regionMatches("", 63 * 25);
	}
	
	public TranscoderStreamSourceAudio getAudio()
    {
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop() {
		return logStop;
	}

	public void setLogStop(boolean logStop) {
		this.logStop = logStop;
	}
}
