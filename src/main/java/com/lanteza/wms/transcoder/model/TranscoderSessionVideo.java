/*
 * Tracks the video side of a session as two bounded stages. Decoded frames wait in a scaler queue,
 * and encoded frames are held until every consumer reports done. The decoder ring uses the base
 * counters. The encoder ring has its own sent/current pair sized by encoderTotalFrames, and the
 * shared encoderFrameCounters map is keyed by encoder frame. It also keeps key-frame flags, the
 * decoder's size, rate and config, and the output frame sizes, which are kept under lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderSessionVideo extends TranscoderSessionMediaBase<TranscoderSessionVideoEncode, MediaCodecInfoVideo>
{
	private int encoderTotalFrames = 2;

	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private boolean packetInProcess = false;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;

	// frames handed on (sent) and frames whose buffer is free again (current), as running counts
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	public TranscoderSessionVideo(int decoderTotalFrames, int encoderTotalFrames)
	{
		super(decoderTotalFrames);
		// Clamped to at least 1, so the encoder ring always has one slot.
		this.encoderTotalFrames = Math.max(encoderTotalFrames, 1);
	}

	public void addEncode(TranscoderSessionVideoEncode encode, TranscoderStreamDestinationVideo destinationVideo)
	{
		addEncode(encode.getName(), encode, destinationVideo);
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public long getEncoderNextFrame()
	{
		// Follows the same rule as the decoder ring. With encoderTotalFrames 2, sent 7 and current
		// 5, the result is -1 until current reaches 6.
		return (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames ? encoderSentFrames : -1;
	}

	public boolean isDecoderWorkWaiting()
	{
		// A packet still in process counts as decoder work even when the queue is empty.
		return getDecoderNextFrame() >= 0 && (packetInProcess || packets.size() > 0);
	}

	public boolean isScalerWorkWaiting()
	{
		// The scaler has work only when an encoder slot is free and a decoded frame is queued.
		return getEncoderNextFrame() >= 0 && scalerDecodedFrames.size() > 0;
	}

	public void incEncoderSentFrames()
	{
		encoderSentFrames++;
	}

	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		encoderFrameCounters.put(new Long(encoderFrame), new Integer(count));
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		Integer count = encoderFrameCounters.get(new Long(encoderFrame));
		if (count != null)
		{
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(new Long(encoderFrame));
			else
				encoderFrameCounters.put(new Long(encoderFrame), new Integer(count.intValue() - 1));
		}
		// Example: with sent 4, current 1 and counters {1:1, 2:1}, marking 2 removes its entry but
		// current stays at 1. Marking 1 then lets current run through 2 and 3 to 4. A frame that
		// was never registered has no entry, so it never holds current back.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		encoderFrameCounters.clear();
		// Releases both rings at once, decoder and encoder, and drops every pending count.
		decoderCurrentFrame = decoderSentFrames;
		encoderCurrentFrame = encoderSentFrames;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		scalerDecodedFrames.add(decodedFrame);
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.remove(0) : null;
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		synchronized (lock)
		{
			encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(videoFrameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Matches by reference identity, not equals; returns null when no holder wraps
				// that exact object.
				if (holder.getVideoFrameSize() == videoFrameSize)
					return holder;
			}
		}
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public Object getDecoderConfigInfo()
	{
		return decoderConfigInfo;
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public int getDecoderWidth()
	{
		return decoderWidth;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public int getDecoderHeight()
	{
		return decoderHeight;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	/**
	 * The notify hooks have empty bodies and do nothing here unless a subclass overrides them.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
