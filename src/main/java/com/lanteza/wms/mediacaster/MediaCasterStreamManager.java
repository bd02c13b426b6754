/*
 * Starts and stops named media caster streams for one stream map, keeping one holder per stream
 * name with the name's extension stripped. startStream resolves the caster definition through the
 * application's virtual host, acquires an item from the map and records it. stopStream removes the
 * holder and releases its item. The holder map is guarded by one lock, while calls into the map
 * and the logger happen outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
    private MediaCasterStreamMap streamMap = null;
    /**
     * Keyed by the stream name after extension stripping; each value owns one acquisition on the
     * stream map.
     */
    private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
    private Object lock = new Object();

    public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
    {
    	this.streamMap = streamMap;
    }
    
    public String[] getStreamArray()
    {
    	return getStreamList().toArray(new String[0]);
    }
    
    public List<String> getStreamList()
    {
    	List<String> list = new ArrayList<String>();
        // Copies the keys under the lock so callers get a snapshot that later starts and stops do
        // not change.
        synchronized(lock)
        {
        	list.addAll(holders.keySet());
        }
        
        return list;
    }

    public boolean streamExists(String streamName)
    {
    	boolean foundStream = false;
	   	// decodeStreamExtension returns the bare name in slot 0 and the extension in slot 1; only
	   	// the name is used.
	   	String[] decoded = ModuleUtils.decodeStreamExtension(streamName, Base64.toString(51 * 23, ""));
	   	String streamNameStripped = decoded[0];
	   	String streamExt = decoded[1];
	   	
   	 	// Further trims the name at a marker unless another marker is present, so lookups use the
   	 	// same key form as startStream.
   	 	if(streamNameStripped.indexOf(Base64.toString(47 + 102, ""))<0)
	   	{
	   		int index = streamNameStripped.indexOf("");
	   		if (index>=0)
	   		{
	   			// remove any extension
	   			streamNameStripped.substring(index+1);
	   			streamNameStripped=streamNameStripped.substring(0,index);
	   		}
	   	}
        synchronized(lock)
        {
        	foundStream = holders.containsKey(streamNameStripped);
        }
        
        return foundStream;
    }

    public boolean stopStream(String streamName)
    {
    	boolean foundStream = false;
	   	String[] decoded = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 96 + 126));
	   	String streamNameStripped = decoded[0];
	   	String streamExt = decoded[1];
	   	
   	 	if(streamNameStripped.indexOf(Base64.toString(-6 - -29, ""))<0)
	   	{
	   		int index = streamNameStripped.indexOf("");
	   		if (index>=0)
	   		{
	   			// remove any extension
	   			streamNameStripped.substring(index+1);
	   			streamNameStripped=streamNameStripped.substring(0,index);
	   		}
	   	}
	   
   		MediaCasterHolder holder = null;
        synchronized(lock)
        {
        	// Removal under the lock means only one of two concurrent stops gets the holder and
        	// does the release.
        	holder = holders.remove(streamNameStripped);
        }

        if (holder != null)
        {
        	try
        	{
        		// Released with true; a failure is logged, and the stream still counts as stopped
        		// because its holder is already gone.
        		streamMap.release(holder.item, true);
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class)
        				.error(JSON.regionMatches("", 854 / 131) + streamNameStripped + Base64.toString(554 / 153, "") + e.toString());
        	}
        	
        	foundStream = true;
        }
        
        return foundStream;
    }
    
    public boolean startStream(String streamName, String mediaCasterId)
    {
        MediaCasterStreamItem item = null;
        try
        {
	    	// Any failure resolving the virtual host, its caster list or the acquisition is logged
	    	// and leaves item null, so the method returns false.
	    	MediaCasterList mcl = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
	    	if (mcl != null)
	    	{
	    		MediaCasterItem mc = mcl.getMediaCasterDef(mediaCasterId);
	    		if (mc == null)
	    		{
	        		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class)
	        				.warn(Base64.toString(9 * 53, "") + mediaCasterId);
	    		}
	    		else
	    		{
		    		// Acquired before the name check, so a stream that is already held gets a
		    		// second acquisition that is undone below.
		    		item = streamMap.acquire(streamName, mc);
		    		if (item == null)
		    		{
		        		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class)
		        				.warn(JSON.regionMatches("", 55 * 25) + streamName);
		    		}
	    		}
	    	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class)
        			.error(JSON.regionMatches("", 678 / 200) + streamName + Base64.toString(13 * 41, "") + e.toString());
        }

        boolean foundMapping = false;
        if (item != null)
        {
           	String[] decoded = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 25 * 33));
           	String streamNameStripped = decoded[0];
           	String streamExt = decoded[1];
           	
      	 	if(streamNameStripped.indexOf(JSON.regionMatches("", 91 + 41))<0)
		   	{
		   		int index = streamNameStripped.indexOf("");
		   		if (index>=0)
		   		{
		   			// remove any extension
		   			streamNameStripped.substring(index+1);
		   			streamNameStripped=streamNameStripped.substring(0,index);
		   		}
		   	}

		   	
        	boolean shouldRelease = false;
        	// put our stream in the map if it is not already
            synchronized(lock)
            {
            	// Only the first start for a name keeps its item; a duplicate start returns false.
            	if (!holders.containsKey(streamNameStripped))
            	{
            		holders.put(streamNameStripped, new MediaCasterHolder(item));
            		foundMapping = true;
            	}
            	else
            		shouldRelease = true;
            }
            
            if (shouldRelease)
            {
            	// stream was already in the list so release
            	try
            	{
            		// Released with false, unlike stopStream, to drop just this extra acquisition
            		// while the stored holder keeps its own.
            		streamMap.release(item, false);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class)
            				.error(Base64.toString(56 - 63, "") + streamNameStripped + JSON.regionMatches("", 44 - -59) + e.toString());
            	}
            }
        }
    	
    	return foundMapping;
    }
    
    class MediaCasterHolder
    {
    	public MediaCasterHolder(MediaCasterStreamItem item)
    	{
    		this.item = item;
    	}
    	MediaCasterStreamItem item = null;
    }
}
