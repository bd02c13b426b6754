/*
 * Builds a session that groups VOD transcoder destinations for a media list, one for each
 * rendition of the first segment that carries a given property, keyed by the rendition's total
 * bitrate as a string. The static factory walks those renditions, creates the session lazily on
 * the first qualifying one and registers a destination holding the rendition and the property
 * value. Adding and looking up destinations both go through a shared lock object.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	/**
	 * Returns null when there is no first segment, when it has no renditions, or when no rendition
	 * has the property; on an exception it logs and returns whatever session was built so far.
	 */
	static public TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;

		try
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.toString(1677, "") + contextStr + Base64.toString(206, ""));
				return null;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.toString(-7, "") + contextStr + JSON.regionMatches("", 121));
				return null;
			}
			
			for (MediaListRendition rendition : renditions)
			{
				WMSProperties properties = rendition.getProperties();
				if (properties == null)
					continue;
				
				String value = properties.getPropertyStr(JSON.regionMatches("", 46), null);
				if (value == null)
					continue;

				rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				
				// Renditions with equal total bitrate share a key, so two 800000 renditions leave
				// only the second destination under "800000".
				String destName = bitrate + "";
				
				if (transcoderSession == null)
					transcoderSession = new TranscoderVODSession();
				
				synchronized (transcoderSession.lock)
				{
					transcoderSession.contextStr = contextStr;
					TranscoderVODDestination destination = transcoderSession.addDestination(destName);
	
					destination.setRendition(rendition);
					destination.setTranscoderData(value);
				}
				
				System.out.println(JSON.regionMatches("", 6) + value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.toString(109, "") + contextStr + JSON.regionMatches("", 117) + e.toString());
		}

		return transcoderSession;
	}

	/**
	 * Builds and links the destination before taking the lock, then stores it, replacing any
	 * existing entry with the same id.
	 */
	public TranscoderVODDestination addDestination(String destinationId)
	{
		TranscoderVODDestination destination = null;

		destination = new TranscoderVODDestination();
		destination.setName(destinationId);
		destination.setSession(this);
	
		synchronized (lock)
		{
			destinations.put(destinationId, destination);
		}

		return destination;
	}

	/**
	 * Returns null for an id that was never added.
	 */
	public TranscoderVODDestination getDestination(String destinationId)
	{
		TranscoderVODDestination destination = null;
		
		synchronized (lock)
		{
			destination = destinations.get(destinationId);
		}

		return destination;
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
}
