package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> recorderNames = new ArrayList<String>();
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		recorderNames.clear();
		recorderNames.addAll(liveStreamDvrs.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		add(packet);
	}

	public void resetTimecodes()
	{
		add(null);
	}

	private void add(AMFPacket packet)
	{
		synchronized(lock)
		{
			packets.add(packet);
			if (running)
				return;
			running = true;
		}
		threadPool.execute(this);
	}

	public void run()
	{
		while (true)
		{
			AMFPacket packet = null;
			synchronized(lock)
			{
				if (packets.size() <= 0)
				{
					running = false;
					break;
				}
				packet = packets.remove(0);
			}

			for (String recorderName : recorderNames)
			{
				try
				{
					ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(recorderName);
					if (recorder == null)
						continue;
					if (packet == null)
						recorder.resetStream(stream);
					else
					{
						if (recorder.getStream() != stream)
							recorder.startStream(stream);
						recorder.handlePacket(stream, packet);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error(e.toString());
				}
			}
		}
	}
}
