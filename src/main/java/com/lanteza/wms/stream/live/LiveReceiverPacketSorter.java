/*
 * Buffers received audio, video and data packets in three arrival-ordered queues and releases them
 * merged by absolute timecode once each has waited a given delay. Callers add packets as they
 * arrive, then call getPackets with the current time to drain whatever is due.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private LinkedList<PacketHolder> audioPackets = new LinkedList<PacketHolder>();
	private LinkedList<PacketHolder> videoPackets = new LinkedList<PacketHolder>();
	private LinkedList<PacketHolder> dataPackets = new LinkedList<PacketHolder>();

	/**
	 * Pairs a packet with the time it was queued, and that time gates its release in getPackets.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		PacketHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		audioPackets.add(new PacketHolder(packet, arrivalTime));
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		videoPackets.add(new PacketHolder(packet, arrivalTime));
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		dataPackets.add(new PacketHolder(packet, arrivalTime));
	}

	/**
	 * Type 8 goes to the audio queue and type 9 to the video queue. Every other type, including
	 * unknown ones, goes to the data queue.
	 */
	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		switch (packet.getType())
		{
		case 8:
			addAudio(packet, arrivalTime);
			break;
		case 9:
			addVideo(packet, arrivalTime);
			break;
		default:
			addData(packet, arrivalTime);
			break;
		}
	}

	/**
	 * Each pass picks the queue head with the lowest timecode and stops if that packet has not yet
	 * waited delay. With delay 500 and now 1000, a head that arrived at 400 is released, since 900
	 * is not above 1000, while one that arrived at 600 stops the loop. A due packet in another
	 * queue then also waits. The result is empty when every queue is empty.
	 */
	public List<AMFPacket> getPackets(long now, long delay)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (true)
		{
			LinkedList<PacketHolder> next = null;
			next = earlier(next, audioPackets);
			next = earlier(next, videoPackets);
			next = earlier(next, dataPackets);
			if (next == null || next.getFirst().arrivalTime + delay > now)
				break;
			ret.add(next.removeFirst().packet);
		}
		return ret;
	}

	/**
	 * Only queue heads are compared, so each queue must already be in timecode order. The strict
	 * less-than keeps the earlier choice on equal timecodes, so ties go audio, then video, then
	 * data.
	 */
	private LinkedList<PacketHolder> earlier(LinkedList<PacketHolder> current, LinkedList<PacketHolder> queue)
	{
		if (queue.isEmpty())
			return current;
		if (current == null || queue.getFirst().packet.getAbsTimecode() < current.getFirst().packet.getAbsTimecode())
			return queue;
		return current;
	}
}
