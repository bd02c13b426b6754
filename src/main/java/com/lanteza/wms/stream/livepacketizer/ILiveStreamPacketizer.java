/*
 * Declares a live stream packetizer that is fed stream packets. LiveStreamPacketizerRunner calls
 * getAndSetStartStream before each packet and startStream when the returned stream differs, then
 * handlePacket. A queued reset becomes resetStream. Ids, properties and repeater settings are
 * exposed alongside.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * Records the given stream and returns the one recorded before. The runner calls startStream
	 * only when that earlier value differs from the argument.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public WMSProperties getProperties();
	public void shutdown();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public long getRepeaterLastSeqence();
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
