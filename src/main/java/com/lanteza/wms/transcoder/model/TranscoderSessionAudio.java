/*
 * Tracks the audio side of a transcoding session. Decoded frames are held in the shared decoder
 * ring until every encoder that took a frame reports done. Counters are keyed by decoder frame
 * here, and the decoder's channel count and sample rate are stored beside them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudio extends TranscoderSessionMediaBase<TranscoderSessionAudioEncode, MediaCodecInfoAudio>
{
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public TranscoderSessionAudio(int decoderTotalFrames)
	{
		super(decoderTotalFrames);
	}

	public void addEncode(TranscoderSessionAudioEncode encode, TranscoderStreamDestinationAudio destinationAudio)
	{
		addEncode(encode.getName(), encode, destinationAudio);
	}

	public boolean isDecoderWorkWaiting()
	{
		// Work is waiting only when a decoder ring slot is free (next frame is not -1) and at
		// least one packet is queued.
		return getDecoderNextFrame() >= 0 && packets.size() > 0;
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
		// Once a frame has no counter left, current slides past every released frame up to the
		// first frame still held, or up to sent. This frees decoder slots in order even when
		// frames finish out of order.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		encoderFrameCounters.clear();
		decoderCurrentFrame = decoderSentFrames;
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
