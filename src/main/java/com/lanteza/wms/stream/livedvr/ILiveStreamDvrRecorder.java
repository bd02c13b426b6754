/*
 * Declares a DVR recorder that receives stream packets. LiveStreamDvrRunner compares the
 * recorder's current stream with its own and calls startStream when they differ, then
 * handlePacket. A timecode reset reaches the recorder as resetStream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String uniqueName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * LiveStreamDvrRunner calls startStream whenever this differs from its own stream.
	 */
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void shutdown();
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
