/*
 * Keeps a transcoder's stream name groups by name and starts them. init checks each group once,
 * sends ready groups at once and hands the rest to a daemon DelayStart thread, which polls them
 * until ready, until a timeout passes, or until shutdown clears its running flag. Every added
 * group takes this collection's lock as its own, so map access and group state share one monitor;
 * public accessors return copies taken under it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups {

	
	protected Object lock = new Object();
	protected Map<String,TranscoderStreamNameGroup> members = new HashMap<String,TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
    public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream) {
    	
    	List<TranscoderStreamNameGroup> groupList = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
    	{
    		groupList.addAll(members.values());
    	}
    	
    	List<TranscoderStreamNameGroup> pendingGroupList = new ArrayList<TranscoderStreamNameGroup>();
    	
    	for(TranscoderStreamNameGroup group : groupList)
    	{
    		group.init(liveStreamTranscoder, transcoderStream);
    		TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
    		group.checkRediness(nameGroupRediness);
    		
    		// A group with no members is neither sent nor queued.
    		if(group.getMemberCount() > 0)
    		{
	    		if(nameGroupRediness.isReady()==true)
	    		{
	    			group.send(liveStreamTranscoder);
	    		}
	    		else
	    		{
	    			pendingGroupList.add(group);
	    		}
    		}
    	}
    	
    	if(pendingGroupList.size()>0)
    	{
    		// Each init that leaves groups pending starts a new thread; timeoutMillis comes from
    		// the transcoder setting and replaces the 5000 default.
    		delayStart = new DelayStart();
    		delayStart.setName(JSON.regionMatches("", 19 * 35)+liveStreamTranscoder.getContextStr()+"");
    		delayStart.setDaemon(true);
    		delayStart.groups = pendingGroupList;
    		delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
    		delayStart.transcoder = liveStreamTranscoder;
    		delayStart.start();
    	}
	}
    
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
		// Only signals the thread, which stops at its next check of running, possibly after one
		// more sleep of up to 75 ms; it is not joined.
		if(delayStart != null)
		{
			delayStart.running = false;
		}
		delayStart = null;
    			
		List<TranscoderStreamNameGroup> groupList = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
    	{
    		groupList.addAll(members.values());
    	}
    	
    	for(TranscoderStreamNameGroup group : groupList)
    	{
    		group.shutdown(liveStreamTranscoder);
    	}		
    }

    
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		/**
		 * With this 75 ms interval, a 5000 ms timeout allows about 66 passes after timing starts.
		 */
		int sleepMillis = 75;
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;
		public void run()
		{
			// Stays -1 until the session has processed more than 2 audio and more than 2 video
			// packets, or more than 15 of either; an audio-only source starts timing at its 16th
			// audio packet.
			long firstSampleTime = -1;
			do
			{
				long nowTime = System.currentTimeMillis();
				if(firstSampleTime < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if(transcoderSession != null)
					{
						// start timing once enough source packets have been processed
						if(transcoderSession.getMediaPacketsAudioProcessed()>2&&transcoderSession.getMediaPacketsVideoProcessed()>2)
						{
							firstSampleTime = nowTime;
						}  
						else if(transcoderSession.getMediaPacketsAudioProcessed()>15 || transcoderSession.getMediaPacketsVideoProcessed()>15)
						{
							firstSampleTime = nowTime;
						}  
					}
				}
								
				// Iterates a copy because sent groups are removed from groups inside the loop.
				List<TranscoderStreamNameGroup> tmpList = new ArrayList<TranscoderStreamNameGroup>();
				tmpList.addAll(groups);				
				
				for(TranscoderStreamNameGroup group : tmpList)
				{
		    		TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
		    		group.checkRediness(nameGroupRediness);
		    		
		    		// After the timeout a group is sent once its bitrate is known, even with codec
		    		// ids or size missing. Example: timing starts at 1000 ms with timeout 5000; at
		    		// 6075 ms the gap 5075 exceeds it.
		    		if(nameGroupRediness.isReady()==true || 
		    		    (firstSampleTime>=0 && nowTime-firstSampleTime > timeoutMillis && nameGroupRediness.isBitrateReady()==true))
		    		{
			    		group.send(transcoder);
			    		groups.remove(group);
		    		}						
		    		
		    		// Stopping mid-pass leaves the remaining groups unchecked.
		    		if(running==false)
		    		{
		    			break;
		    		}
				}			
				
				// Groups still unsent after the timeout, those lacking a bitrate, are logged with
				// a fresh rediness and left unsent as the thread exits.
				if((firstSampleTime>=0) && (nowTime-firstSampleTime) > timeoutMillis )
				{
					for(TranscoderStreamNameGroup group : groups)
					{
			    		TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
			    		group.checkRediness(nameGroupRediness);
			    		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.toString(63 * 61, "")+transcoder.getContextStr()+Base64.toString(-78 + 87, "")+group.getName()+Base64.toString(21 * 19, "")+nameGroupRediness+"");
					}
					
					break;
				}
														
				if(groups.size()<=0)
				{
					break;
				}
				
				if(running==true)
				{
					try
					{
						Thread.sleep(sleepMillis);
					}
					catch(Exception e)
					{
		
					}
				}
			}
			while(running==true);
						
			// Clears the outer field once the loop has ended.
			delayStart = null;			
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			// The group's lock becomes this collection's lock; a second group with the same name
			// replaces the first in the map.
			nameGroup.setLock(lock);
		}
	}
	
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup removedNameGroup = null;
		synchronized(lock)
		{
			// Removal is by name, so it drops whatever group is stored under that name, even a
			// different instance.
			removedNameGroup = members.remove(nameGroup.getName());
		}
		return removedNameGroup;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup removedNameGroup = null;
		synchronized(lock)
		{
			removedNameGroup = members.remove(name);
		}
		return removedNameGroup;
	}
	
	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = members.get(name);
		}
		return nameGroup;
	}
	
	public Set<String> getNameGroupNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized(lock)
		{
			nameSet.addAll(members.keySet());
		}
		
		return nameSet;
	}	

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> nameList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			nameList.addAll(members.values());
		}
		
		return nameList;
	}

}
