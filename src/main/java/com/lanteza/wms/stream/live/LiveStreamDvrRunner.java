/*
 * Feeds queued stream packets to the DVR recorders named in a map. LiveStreamRunnerBase holds the
 * queue and runs it on the thread pool, calling handlePacket once per recorder name for each
 * packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		setNames(liveStreamDvrs);
	}

	/**
	 * A null packet is the timecode reset queued by resetTimecodes. A name the stream cannot
	 * resolve is skipped. startStream runs before the first packet and again whenever the recorder
	 * is attached to a different stream.
	 */
	protected void handlePacket(String recorderName, AMFPacket packet)
	{
		ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(recorderName);
		if (recorder == null)
			return;
		if (packet == null)
			recorder.resetStream(stream);
		else
		{
			if (recorder.getStream() != stream)
				recorder.startStream(stream);
			recorder.handlePacket(stream, packet);
		}
	}
}
