/*
 * Each side pairs a packet FIFO with two running counts: the decoder raises sent as it hands
 * frames on, and current rises as their buffers free up. The gap between them caps how far
 * decoding can run ahead. Only encodes and codec info are taken under lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// what the audio and video sides of a session share: encodes, the packet queue, the decoder's frame ring and the codec info
public class TranscoderSessionMediaBase<E, C>
{
	protected Object lock = new Object();
	protected int decoderTotalFrames = 1;

	protected List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	// frames handed on (sent) and frames whose buffer is free again (current), as running counts
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private Map<String, E> encodes = new HashMap<String, E>();
	private int passThroughCount = 0;
	private int encoderCount = 0;

	private C codecInfo = null;

	public TranscoderSessionMediaBase(int decoderTotalFrames)
	{
		// The value is clamped to at least 1, so 0 or a negative count still allows one frame in
		// flight.
		this.decoderTotalFrames = Math.max(decoderTotalFrames, 1);
	}

	public Object getLock()
	{
		return lock;
	}

	protected void addEncode(String name, E encode, TranscoderStreamDestinationBase destination)
	{
		synchronized (lock)
		{
			encodes.put(name, encode);
			// A disabled destination adds to neither total. A repeated name replaces the stored
			// encode but still adds to a count.
			if (destination.isPassThrough())
				passThroughCount++;
			else if (!destination.isDisable())
				encoderCount++;
		}
	}

	public E getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		// There is no locking here or in popPacket, and LinkedList is not thread-safe.
		packets.add(packetHolder);
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.size() > 0 ? packets.remove(0) : null;
	}

	public long getDecoderNextFrame()
	{
		// Returns sent as the next frame index while fewer than decoderTotalFrames frames are in
		// flight, and -1 otherwise. Example: with total 3, sent 5 and current 2, three frames are
		// in flight, so the result is -1. Once current reaches 3, the result is 5.
		return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Current never passes sent, so the in-flight count cannot go negative.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public C getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(C codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}
