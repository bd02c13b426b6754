/*
 * Describes one output of a transcoder stream: its name, an optional explicit stream name,
 * optional audio and video settings, data settings, properties and an enable flag. Audio and video
 * start null and are created on demand by addAudio and addVideo, which return the existing object
 * when one is present. The pass-through and disable checks read the codec of those tracks and
 * answer false when a track is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Private monitor handed out by getLock; no method in this class synchronizes on it.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Missing video yields false, so a destination without video is neither pass-through nor
	 * disabled.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		if (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
			return true;
		
		return false;
	}
		
	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		if (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
			return true;
		
		return false;
	}
		
	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		if (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
			return true;
		
		return false;
	}
		
	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		if (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
			return true;
		
		return false;
	}
	
	/**
	 * Always true; unlike audio and video, no codec is checked.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Repeated calls return the same instance, so settings already made on the audio survive.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}
	
	/**
	 * Data is created with the destination, so a new object is built here only after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
		
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
		
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
		
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
		
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
		
	public String getName()
	{
		return name;
	}
		
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName and replaces every occurrence of a fixed token with
	 * referenceStreamName; String.replace matches literally, not as a regex.
	 */
	public String getStreamName(String referenceStreamName)
	{
		String baseStreamName = this.getStreamName();
		if(baseStreamName == null)
		{
			baseStreamName = Base64.toString(73 + 97, "") + name;
		}		
		return baseStreamName.replace(JSON.regionMatches("", 56 - 30), referenceStreamName);
	}
	
	/**
	 * The default is a fixed prefix plus the current name, recomputed on each call so it follows
	 * later setName changes.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.toString(910 / 151, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.toString(-15 - -27, ""));
		sb.append(Base64.toString(-49 + 73, "") + name + Base64.toString(-40 - -2, ""));
		sb.append(Base64.toString(57 * 43, "") + streamName + JSON.regionMatches("", 683 / 130));
		// Absent audio, video or data are written as fixed text instead of calling toString on
		// null.
		sb.append(JSON.regionMatches("", 1 + 12) + (audio==null?JSON.regionMatches("", 25 + 114):audio.toString()) + Base64.toString(98 - 41, ""));
		sb.append(Base64.toString(456 / 88, "") + (video==null?Base64.toString(59 * 15, ""):video.toString()) + Base64.toString(800 / 150, ""));
		sb.append(Base64.toString(37 * 55, "") + (data==null?JSON.regionMatches("", 377 / 81):data.toString()));
		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	
}
