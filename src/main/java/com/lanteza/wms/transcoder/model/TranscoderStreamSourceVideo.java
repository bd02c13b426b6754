/*
 * Holds video decoding settings for a transcoder source and queues work for the video pipeline:
 * overlay frames and frame grab requests can be added from any thread and are drained in one step
 * by the get-and-clear methods. Overlays, overlay images and frame grabs share overlayLock, so
 * adds and drains are atomic with respect to each other. init runs the base class init first, then
 * fills a default encoding parameter and the logging flag from the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACE 	= "";

    private int fourcc = 0x32315659;
    private int gpuId = -1;
    
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logDecodingParameters = false;
  	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
  	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();	
  	/**
  	 * Single monitor for overlayImages, overlays and frameGrabs; encodingParameters and the scalar
  	 * settings are not guarded by it.
  	 */
  	private Object overlayLock = new Object();
  	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
  	private boolean deinterlace = false;

	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		
		WMSProperties props = transcoderStream.getSource().getProperties();

		if (!encodingParameters.containsKey(JSON.regionMatches("", 422 / 63)))
		{
			encodingParameters.put(Base64.toString(123 - 48, ""), deinterlace?"":"");
		}
		// The current value is the fallback, so without the property a value set earlier by
		// setLogDecodingParameters survives init.
		logDecodingParameters = props.getPropertyBoolean(Base64.toString(23 + 52, ""), logDecodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) {
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlayImage(int imageId,TranscoderVideoOverlayFrame frame)
	{
		synchronized(overlayLock)
		{
			overlayImages.put(imageId, frame);
		}
	}
	
	
	/**
	 * Returns null rather than an empty map when no images are stored; otherwise a copy, so
	 * callers can iterate without the lock.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getOverlayImages()
	{
	  	Map<Integer, TranscoderVideoOverlayFrame> localOverlays = null;
		synchronized(overlayLock)
		{			
			if(overlayImages.size() > 0)
			{
				localOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				localOverlays.putAll(overlayImages);
			}
		}
		
		return localOverlays;
	}
		
	public void addOverlay(int id,TranscoderVideoOverlayFrame frame)
	{
		synchronized(overlayLock)
		{			
			overlays.put(id, frame);
		}
	}

	/**
	 * Clearing stores a null frame under the id rather than removing it, so isOverlayAvailable
	 * stays true and the next drain hands the consumer that id with null.
	 */
	public void clearOverlay(int id)
	{
		addOverlay(id, null);
	}	
	
	public boolean isOverlayAvailable()
	{
      	boolean overlayExists = false;
      	synchronized(overlayLock)
		{
      		if(overlays.size() > 0)
      		{
      			overlayExists = true;
      		}
		}
      	
		return overlayExists;
	}
	
	/**
	 * Copies and empties under one lock, null entries included, so an overlay added meanwhile
	 * lands in this batch or the next and is never lost.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> myOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(overlayLock)
		{
			myOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return myOverlays;
	}
	

	/**
	 * Requests queue in arrival order; the other overload also records a target width and height
	 * in the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResultListener)
	{
		synchronized(overlayLock)
		{			
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResultListener));
		}
	}	
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResultListener, int width, int height)
	{
		synchronized(overlayLock)
		{			
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResultListener,width,height));
		}
	}	
	
	public boolean isFrameGrabAvailable()
	{
      	boolean frameGrabExists = false;
      	synchronized(overlayLock)
		{
      		if(frameGrabs.size() > 0)
      		{
      			frameGrabExists = true;
      		}
		}
      	
		return frameGrabExists;
	}
	

	/**
	 * Same drain as getAndClearPendingOverlays: returns a copy in request order and empties the
	 * queue atomically.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> myFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(overlayLock)
		{
			myFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return myFrameGrabs;
	}	

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}	

}
