/*
 * Moves decoded video frames into encoder frame slots and fans each one out to the encoders that
 * actually encode. The decoder feeds frames through addDecodedFrame and encoders report finished
 * slots through markEncoderFrameDone; both update sessionVideo under its lock and call
 * runIfNeeded. For each frame, run pairs the next free encoder slot with the next decoded frame
 * and applies pending source and per-destination overlays, rectangles and padding to the native
 * session. It then transfers the frame natively, serves frame grabs, advances the shared counters
 * and queues the frame to each encoder. The loop ends when either side has nothing ready, the
 * worker is inactive or the cycle budget is spent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
		
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
    {
        super.init(liveStreamTranscoder);
        this.sessionVideo = this.transcodingSession.getSessionVideo();
        // Scaler bookkeeping is guarded by the sessionVideo lock, so decoder, encoder and scaler
        // updates to the shared frame counters do not interleave.
        this.lock = sessionVideo.getLock();
        this.streamSourceVideo = streamSourceVideo;
        this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
        this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
    }
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(this.lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Freeing an encoder slot can make getEncoderNextFrame non-negative again, which is what lets
	 * a stalled run continue.
	 */
	public void markEncoderFrameDone(long frameOffset)
	{
		synchronized(this.lock)
		{
			sessionVideo.markEncoderFrameDone(frameOffset);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		int cycleCount = 0;
	
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				
				long encoderFrame = -1;
				
				synchronized(this.lock)
				{
					boolean isDone = false;

					if (!this.active || (cycleCount > this.maxCycleCount))
						isDone = true;
					else if (   ((encoderFrame=sessionVideo.getEncoderNextFrame()) < 0)
							 || ((decodedFrame=sessionVideo.popScalerDecodedFrame()) == null))
						isDone = true;						
					else
						cycleCount++;

					if (isDone)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);
				
				if (streamSourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> map = streamSourceVideo.getAndClearPendingOverlays();
					for (int overlayId : map.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = map.get(overlayId);
						
						// A null entry clears that overlay id. A transparent frame also passes
						// null, while a disabled frame leaves the current overlay unchanged.
						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayId, null);
						else if (overlayFrame.isEnabled())
						{
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame overlayNativeVideoFrame = overlayFrame.getVideoFrame();
							
							if (overlayNativeVideoFrame.isValid())
							{
								boolean isTransparent = overlayFrame.isTransparent();
								
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayId, isTransparent ? null : overlayNativeVideoFrame);
							}
						}
					}
				}

				// Set the properties that need to be set per destination for each encoder frame
				for(TranscoderStreamDestination streamDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
					if (streamDestinationVideo == null)
						continue;
					long frameSizeIndex = streamDestinationVideo.getFrameSizeIndex();
					// Destinations with a negative frame-size index are skipped; the index selects
					// that destination's encoder buffer in every native call below.
					if (frameSizeIndex < 0)
						continue;
								
					// set destination rect
					if (streamDestinationVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = streamDestinationVideo.getDstRect();
						if (dstRect == null)
							nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, null);
						else
						{
							long[] dstRectLong = new long[4];
							// The four int values are widened one by one because the native call
							// takes a long array.
							for (int i = 0; i < 4; i++)
								dstRectLong[i] = dstRect[i];
							
							nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRectLong);
						}
					}
					
					// set destination padding
					if (streamDestinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = streamDestinationVideo.getPadding();
						if (padding == null)
							nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, null);
						else
						{
							long[] paddingLong = new long[4];
							for (int i = 0; i < 4; i++)
								paddingLong[i] = padding[i];
							
							nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, paddingLong);
						}
					}

					if (streamDestinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> map = streamDestinationVideo.getAndClearPendingOverlays();
						for (int overlayId : map.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = map.get(overlayId);
							
							if (overlayFrame == null)
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayId, null);
							else if (overlayFrame.isEnabled())
							{
								overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame overlayNativeVideoFrame = overlayFrame.getVideoFrame();
								
								if (overlayNativeVideoFrame.isValid())
								{
									boolean isTransparent = overlayFrame.isTransparent();
									
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayId, isTransparent ? null : overlayNativeVideoFrame);
								}
							}
						}
					}
				}				

				try
				{
					// The running counters are reduced to ring-buffer slots: decoderNextFrame 10
					// with 4 decoder frames selects slot 2. A failure is only logged, so the
					// counters below still advance.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), encoderFrame%sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 31 * 15)+e.toString());
				}
				
				// Look for frame grab requests
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> list = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : list)
					{
						TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
						nativeFrame.setWidth(frameGrabHolder.width);
						nativeFrame.setHeight(frameGrabHolder.height);
						
						// Grabs read the same decoder slot just transferred, at the requested
						// width and height. The result is handed to the vhost handler pool so this
						// thread is not held up, and grabs with no bytes are dropped.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), nativeFrame);
						if (nativeFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);

				frameCount++;
				
				// Counters advance and the frame is queued under the lock, so an encoder reporting
				// done cannot see the slot before its counter is recorded.
				synchronized(this.lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();

					sessionVideo.incEncoderSentFrames();
					
					int encoderCount = 0;
					
					for (TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;

						encoderCount++;
						
						// Every encoder receives the same decodedFrame object, carrying the
						// encoder slot it should read.
						decodedFrame.encoderNextFrame = encoderFrame;
						
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					
					// The slot's counter is set to the number of encoders that received the frame;
					// when every encoder is pass-through, no counter is recorded.
					if (encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrame, encoderCount);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(-65 + 66, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
