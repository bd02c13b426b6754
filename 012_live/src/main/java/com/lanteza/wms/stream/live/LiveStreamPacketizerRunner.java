package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private boolean running = false;
	private Object lock = new Object();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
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

			for (String packetizerName : packetizerNames)
			{
				try
				{
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
					if (packetizer == null)
						continue;
					if (packet == null)
						packetizer.resetStream(stream);
					else
					{
						if (packetizer.getAndSetStartStream(stream) != stream)
							packetizer.startStream(stream);
						packetizer.handlePacket(stream, packet);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(e.toString());
				}
			}
		}
	}
}
