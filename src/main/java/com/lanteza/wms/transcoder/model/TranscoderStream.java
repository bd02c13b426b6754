/*
 * Holds one transcoder stream's setup: a single source, a map of named destinations, and name
 * groups that are set up and shut down through the live stream transcoder. Callers add
 * destinations with putDestination and read them back by name or as copies. Every access to the
 * map in the counting, put, get, remove and snapshot methods is synchronized on the map itself, so
 * those calls stay consistent while other threads change it. The static constants define
 * placeholder tokens and numeric codes, and TranscoderStreamDestination compares track codecs
 * against the two negative TRANSCODING values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Each placeholder is the matching NAME constant wrapped in "${" and "}", e.g.
	 * "${SourceStreamName}" for STREAMNAME_PLACEHOLDERNAME.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${SourceStreamName}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/**
	 * Negative sentinels held in a track's codec field; TranscoderStreamDestination tests for them
	 * in isVideoPassThru, isAudioDisable and the like.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * Shares the value 1 with DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so a value comparison
	 * cannot tell the two names apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;

	/**
	 * Created eagerly, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
    /**
     * Keyed by destination name; HashMap is not thread-safe, so the methods below hold this map's
     * monitor while reading or writing it.
     */
    private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
    private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
    
    /**
     * Only the name groups need setup here; the source and the destination map are ready from
     * construction.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
		this.nameGroups.init(liveStreamTranscoder,transcoderStream);
    }
    
    /**
     * Empty means no destinations at all; a configured source alone does not make the stream
     * non-empty.
     */
    public boolean isEmpty()
    {
		if (destinations.size()>0)
			return false;
		return true;
    }
    
    /**
     * Does nothing; name-group cleanup happens only in shutdown.
     */
    public void close(LiveStreamTranscoder liveStreamTranscoder)
    {
    }
    
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
    	nameGroups.shutdown(liveStreamTranscoder);
    }
    
    /**
     * Destinations with no audio object are skipped, so pass-through plus true encodes can be
     * fewer than destinations: with three destinations, one without audio, one pass-through and
     * one encoded, both counts are 1.
     */
    public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while (iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio == null)
					continue;
				if (audio.isPassThrough())
					count++;
			}
		}
		return count;
	}
    
    /**
     * Counts destinations whose audio exists and is not pass-through, the complement of
     * getCountOfPassThroughAudioEncodes among destinations that have audio.
     */
    public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while (iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio == null)
					continue;
				if (audio.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}
    
    /**
     * Same rule as the audio count: destinations with no video object count toward neither video
     * total.
     */
    public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while (iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video == null)
					continue;
				if (video.isPassThrough())
					count++;
			}
		}
		return count;
	}
    
    public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while (iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video == null)
					continue;
				if (video.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	/**
	 * A second put with the same name replaces the earlier destination; the key is not checked
	 * against the destination's own getName.
	 */
	public void putDestination(String name,TranscoderStreamDestination transcoderStreamDestination)
	{
		synchronized (destinations)
		{
			destinations.put(name,transcoderStreamDestination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		TranscoderStreamDestination transcoderStreamDestination = null;
		synchronized (destinations)
		{
			transcoderStreamDestination = destinations.get(name);
		}
		return transcoderStreamDestination;
	}

	/**
	 * Returns the removed destination, or null when no destination had that name.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		TranscoderStreamDestination transcoderStreamDestination = null;
		synchronized (destinations)
		{
			transcoderStreamDestination = destinations.remove(name);
		}
		return transcoderStreamDestination;
	}

	/**
	 * Returns a copy of the keys, so callers can iterate without holding the lock, and changes to
	 * the returned set do not touch the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}

	/**
	 * The list order follows HashMap iteration, not the order destinations were added.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		return list; 
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.toString(209 / 64, ""));
		sb.append(JSON.regionMatches("", -47 - -37) + source.toString() + JSON.regionMatches("'*'", -5 - -42));
		sb.append(JSON.regionMatches("", 3 * 5));
		int n = 0;
		// Iterates a snapshot so the map lock is not held while each destination formats itself.
		Iterator<TranscoderStreamDestination> iter = getDestinations().iterator();
		while(iter.hasNext())
		{
			// The separator goes before every destination except the first, so n counts how many
			// have been written.
			if (n>0)
				sb.append(JSON.regionMatches("", -19 - 31));
			sb.append(iter.next().toString());
			n++;
		}
		
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
