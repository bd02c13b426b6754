package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private int decoderTotalFrames = 1;

	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	// decoded frames handed to the encoders (sent) and frames whose buffer is free again (current)
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();
	private int passThroughCount = 0;
	private int encoderCount = 0;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public TranscoderSessionAudio(int decoderTotalFrames)
	{
		this.decoderTotalFrames = Math.max(decoderTotalFrames, 1);
	}

	public Object getLock()
	{
		return lock;
	}

	public void addEncode(TranscoderSessionAudioEncode encode, TranscoderStreamDestinationAudio destinationAudio)
	{
		synchronized (lock)
		{
			encodes.put(encode.getName(), encode);
			if (destinationAudio.isPassThrough())
				passThroughCount++;
			else if (!destinationAudio.isDisable())
				encoderCount++;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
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
		packets.add(packetHolder);
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.size() > 0 ? packets.remove(0) : null;
	}

	public long getDecoderNextFrame()
	{
		return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
	}

	public boolean isDecoderWorkWaiting()
	{
		return getDecoderNextFrame() >= 0 && packets.size() > 0;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		encoderFrameCounters.put(new Long(decoderFrame), new Integer(count));
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		Integer count = encoderFrameCounters.get(new Long(decoderFrame));
		if (count != null)
		{
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(new Long(decoderFrame));
			else
				encoderFrameCounters.put(new Long(decoderFrame), new Integer(count.intValue() - 1));
		}
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		encoderFrameCounters.clear();
		decoderCurrentFrame = decoderSentFrames;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}

	public int getDecoderChannels()
	{
		return decoderChannels;
	}

	public int getDecoderSampleRate()
	{
		return decoderSampleRate;
	}
}
