/*
 * Holds an ordered list of renditions plus optional properties for one segment of a media list,
 * and renders them as text via toString or as SMIL via toSMILString, which delegates to each
 * rendition. List and field access goes through one lock object. addRendition hands that lock and
 * a back-reference to each added rendition, so the segment and its renditions synchronize
 * together. Call setLock before adding renditions, because renditions already added keep the lock
 * they were given.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * Monitor guarding renditions, mediaList and properties, shared with every rendition added
	 * later.
	 */
	protected Object lock = new Object();

	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	/**
	 * Stays null until getProperties(true) creates it; toString writes the header section only
	 * when it is non-null.
	 */
	protected WMSProperties properties = null;

	public MediaListSegment()
	{
		super();
	}
	
	public String toString()
	{
    	StringBuffer strBuff = new StringBuffer();
    	strBuff.append(Base64.toString(45, ""));
    	
    	// write header data
    	if (properties != null)
    	{
    		strBuff.append(JSON.regionMatches("", 97));
    		
    		Set<String> keys = properties.keySet();
    		for(String key : keys)
    		{
    			Object val = properties.get(key);
    			String valStr = null;
    			// A null property value is written as a fixed placeholder instead of causing a
    			// NullPointerException.
    			if (val == null)
    				valStr = Base64.toString(70, "");
    			else	
    				valStr = ""+val.toString()+"";

    			strBuff.append(key+Base64.toString(67, "")+valStr+"");
    		}
    		strBuff.append(Base64.toString(123, ""));
    	}
    	
    	// write renditions
    	strBuff.append(Base64.toString(-38, ""));
    	for(MediaListRendition mediaListRendition : renditions)
    	{
    		strBuff.append(mediaListRendition.toString()+"");
    	}    
    	strBuff.append("");
    	
    	strBuff.append("");
    	
    	return strBuff.toString();
	}

	
	
    public String toSMILString()
    {
    	StringBuffer strBuff = new StringBuffer();
    	strBuff.append(Base64.toString(-106, ""));

    	// write renditions
    	for(MediaListRendition mediaListRendition : renditions)
    	{
    		strBuff.append(mediaListRendition.toSMILString());
    	}    
    	strBuff.append(JSON.regionMatches("", 50));
    	
    	return strBuff.toString();
    }
    
	public List<MediaListRendition> getRenditions()
	{
		// Returns a copy made under the lock, so callers can iterate or change it without
		// affecting the segment.
		List<MediaListRendition> returnRenditions = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			returnRenditions.addAll(renditions);
		}
		return returnRenditions;
	}
	
	public void addRendition(MediaListRendition segmentRendition)
	{
		synchronized(lock)
		{
			renditions.add(segmentRendition);
			segmentRendition.setLock(lock);
			segmentRendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int index, MediaListRendition segmentRendition)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead of throwing; with 2 renditions, index 5
			// adds at position 2.
			if (index < renditions.size())
				renditions.add(index,segmentRendition);
			else
				renditions.add(segmentRendition);

			segmentRendition.setLock(lock);
			segmentRendition.setMediaListSegment(this);
		}
	}

	
	public void removeRendition(MediaListRendition segmentRendition)
	{
		synchronized(lock)
		{
			// Only drops the rendition from the list; it keeps the lock and segment reference set
			// when it was added.
			renditions.remove(segmentRendition);
		}
	}

	public MediaListRendition removeRendition(int i)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{	
			// An out-of-range index returns null instead of throwing; with 3 renditions, i = 3
			// yields null.
			if (renditions.size() > i)
				rendition = renditions.remove(i);
		}
		return rendition;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				mediaListRendition = renditions.get(0);
		}
		
		return mediaListRendition;
	}
	
	public MediaListRendition getRendition(int i)
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size() > i)
				mediaListRendition = renditions.get(i);
		}
		
		return mediaListRendition;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lockObj)
	{
		this.lock = lockObj;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean createIfMissing)
	{
		synchronized(lock)
		{
			// Creates an empty property set only when asked, so the no-argument getProperties can
			// still return null.
			if (createIfMissing && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

}
