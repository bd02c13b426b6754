/*
 * Shared base for transcoders that keeps what init is given and merges two property sources into
 * the one set that subclasses read through getProperties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String name = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String name, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.name = name;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		// The item's properties go in first and the application's transcoder properties after, so
		// for a key present in both the application value is the one left, as with Map.putAll;
		// nothing is cleared first, so a second init adds on top of the first.
		this.properties.putAll(liveStreamTranscoderItem.getProperties());
		this.properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
