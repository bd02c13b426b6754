/*
 * Pluggable mapping from a stream name to a resource, with overloads that add either a session or
 * a live packetizer as context, plus an init hook that takes the application instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer);

	public VerimatrixResourceToStream streamToResource(String streamName);
}
