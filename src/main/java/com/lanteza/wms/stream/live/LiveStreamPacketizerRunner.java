/*
 * Feeds queued stream packets to the live stream packetizers named in a map. LiveStreamRunnerBase
 * queues the packets and calls handlePacket for each packetizer name on a pool thread.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		setNames(liveStreamPacketizers);
	}

	protected void handlePacket(String packetizerName, AMFPacket packet)
	{
		// The packetizer is looked up through the stream map on every packet by stream name and
		// packetizer name, so nothing is cached here.
		ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
		if (packetizer == null)
			return;
		if (packet == null)
			packetizer.resetStream(stream);
		else
		{
			// getAndSetStartStream returns the stream that was recorded before, so startStream
			// runs only on the first packet or after the stream changes.
			if (packetizer.getAndSetStartStream(stream) != stream)
				packetizer.startStream(stream);
			packetizer.handlePacket(stream, packet);
		}
	}
}
