/*
 * Holds the video encoding settings for one transcoder output: frame size and fit, display and
 * frame dimensions, profile, key-frame interval, fourcc, crop, padding and source and destination
 * rectangles. It also queues overlay images and frame-grab requests. Producers queue work with
 * setPadding, setDstRect, addOverlay, clearOverlay and grabFrame, and a consumer polls with the
 * checkAndClear and getAndClear methods, which hand back each change or batch once. The geometry
 * arrays, change flags, overlay maps, frame-grab list and frame-size index are read and written
 * under one private lock. The scalar settings are plain fields with no locking.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three interfaces are served by the overlay and frame-grab methods below, which share the
 * single lock with the geometry fields.
 */
public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider,ITranscoderOverlayImages,ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode=3;
	private int frameSizeWidth=0;
	private int frameSizeHeight=0;
	/**
	 * Starts at -1 and is read and written only under the lock, unlike the other frame-size
	 * fields.
	 */
	private long frameSizeIndex=-1;

	private int displayWidth=0;
	private int displayHeight=0;
	private int frameWidth=0;
	private int frameHeight=0;

	private String profile=Base64.toString(126 + 97, "");

	private boolean keyFrameIntervalFollowSource=true;
	private int keyFrameIntervalMaxInterval=90;
	private int keyFrameIntervalMinInterval=8;
	private int keyFrameIntervalInterval=90;

	/**
	 * Starts equal to the default of encoderToFourcc and is replaced in init from the inherited
	 * codec and implementation.
	 */
	private int fourcc=0x32315659;
	
	private int skipFrameCount = 0;
	
	/**
	 * Each rectangle array is read as four ints at indices 0 to 3 by toString, so a non-null array
	 * shorter than four makes toString throw.
	 */
	private int[] crop=null;
	private int[] srcRect=null;
	private int[] padding=null;
	/**
	 * Set by setPadding and cleared by checkAndClearDidPaddingChange, so a consumer sees each new
	 * padding once even if setPadding ran several times in between.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect=null;
	private boolean dstRectChanged = false;
	
	/**
	 * Returned directly by getEncodingParameters and not guarded by the lock. A repeated parameter
	 * name replaces the earlier value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private boolean logEncodingParameters = false;
	
	/**
	 * Persistent overlay images keyed by index. Reading them does not clear them, unlike
	 * pendingOverlays.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> overlayImages=new HashMap<Integer,TranscoderVideoOverlayFrame>();
	
	/**
	 * Overlay changes waiting for the consumer. A null value marks an index to clear, and a later
	 * add or clear for the same index replaces the earlier one.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	
	private Object lock = new Object();
	
	/**
	 * Frame-grab requests waiting for the consumer, kept in request order and drained all at once.
	 */
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public void addEncodingParameter(String parameter, String value)
	{
		encodingParameters.put(parameter, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination=destination;
	}
	
	/**
	 * encoderType is not read. Codec 8 maps to its own fourcc, and every other codec gets the
	 * default that the fourcc field also starts with.
	 */
	public static int encoderToFourcc(int codec, int encoderType)
	{
		int fourcc = 0x32315659; 
		
		switch (codec)
		{
		case 8:
			fourcc = 0x30323449;
			break;
		}
		
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// The current value of logEncodingParameters is the default, so the property only
		// overrides it when present.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.toString(7 * 13, ""), logEncodingParameters);

		// Runs after super.init so the inherited codec and implementation values are the ones in
		// effect.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.toString(39 - -17, ""));
		// A codec of -1 is written as a fixed label instead of being passed to
		// FLVUtils.videoCodecToString.
		sb.append(JSON.regionMatches("", 221 / 70) + (codec == -1 ? JSON.regionMatches("", 31 - 23) : FLVUtils.videoCodecToString(codec)) + Base64.toString(10 - 56, ""));
		sb.append(Base64.toString(1113 / 219, "") + implementation + Base64.toString(145 / 42, ""));
		
		sb.append(JSON.regionMatches("", 709 / 106) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.toString(63 * 41, ""));
		sb.append(JSON.regionMatches("", 81 + 119) + bitrate + JSON.regionMatches("", 56 - -28));
		
		sb.append(Base64.toString(33 + 82, "") + profile + Base64.toString(23 * 59, ""));
		
		sb.append(Base64.toString(-6 - -26, "") + keyFrameIntervalFollowSource + Base64.toString(53 + 6, ""));
		sb.append(Base64.toString(-55 - -59, "") + keyFrameIntervalMaxInterval + Base64.toString(112 + 6, ""));
		sb.append(Base64.toString(57 * 35, "") + keyFrameIntervalMinInterval + Base64.toString(1048 / 156, ""));
		
		sb.append(Base64.toString(87 - 40, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + JSON.regionMatches("", -36 - 27));
		sb.append(JSON.regionMatches("", -11 - -23) + frameSizeWidth + "" + frameSizeHeight + Base64.toString(53 * 15, ""));

		sb.append(Base64.toString(-42 - -45, "") + displayWidth + "" + displayHeight + JSON.regionMatches("", 90 + 102));
		sb.append(JSON.regionMatches("", 17 - 43) + frameWidth + "" + frameHeight + "");
		
		// Crop, padding, source and destination rectangles are appended only when set. Each read
		// is of the field directly, outside the lock.
		if (crop != null)
			sb.append(JSON.regionMatches("", 730 / 110) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");

		if (padding != null)
			sb.append(JSON.regionMatches("", 21 + 123) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		
		if (srcRect != null)
			sb.append(JSON.regionMatches("", 109 - 85) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		
		if (dstRect != null)
			sb.append(Base64.toString(11 * 29, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");

		sb.append("");
		
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return this.keyFrameIntervalInterval;
	}
	
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * Crop, source and destination rectangles are stored and returned by reference, so changes a
	 * caller makes to the array afterwards are seen here too.
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}

	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reads and resets in one locked step so that a setPadding running at the same time is either
	 * reported now or on the next call, never lost.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean paddingChangedReturn = paddingChanged;
			paddingChanged = false;
			return paddingChangedReturn;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * Raises paddingChanged even when the new array equals the old one or is null.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.paddingChanged = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect!= null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return this.dstRect!= null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * Like setPadding, raises its change flag on every call, including a null rectangle.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean dstRectChangedReturn = dstRectChanged;
			dstRectChanged = false;
			return dstRectChangedReturn;
		}
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(index), frame);
		}
	}

	/**
	 * Returns null when there are no overlay images, otherwise a new map copied under the lock.
	 * The stored images are kept.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer,TranscoderVideoOverlayFrame> pendingOverlayImages = null;
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				pendingOverlayImages = new HashMap<Integer,TranscoderVideoOverlayFrame>();
				pendingOverlayImages.putAll(overlayImages);
			}
		}
		
		return pendingOverlayImages;
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(index), frame);
		}
	}
	
	/**
	 * Stores a null frame rather than removing the key, so the consumer receives the index and can
	 * clear that overlay. isOverlayAvailable becomes true.
	 */
	public void clearOverlay(int index)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(index), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = pendingOverlays.size() > 0;
		}
		return result;
	}
	
	/**
	 * Copies then empties the pending map in one locked step, so each queued change is delivered
	 * once. Returns an empty map, never null, when nothing is pending.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame>  getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return overlays;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult resultInterface)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(resultInterface));
		}
	}
	
	/**
	 * Queues a grab holding the given index and count. The first overload queues one with only the
	 * result interface.
	 */
	public void grabFrame(ITranscoderFrameGrabResult resultInterface, int index, int count)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(resultInterface,index,count));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = pendingFrameGrabs.size() > 0;
		}
		return result;
	}
	
	/**
	 * Drains the queue under the lock and returns the requests in the order they were queued. An
	 * empty queue gives an empty list.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabs.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return frameGrabs;
	}
	
	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
