/*
 * Contract for a live transcoder bound to one source stream. LiveStreamTranscoderFactory creates
 * it by reflection and calls init once, between the create and init notifications. Media then
 * arrives through handlePacket and handleOnMetadata, and resetStream, close and shutdown act on
 * the stream at later stages.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String name, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean lateStart);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
