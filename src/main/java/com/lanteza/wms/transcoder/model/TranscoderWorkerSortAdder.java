/*
 * Publishes packets that the packet sorter releases for one destination, in the order they were
 * queued. Holders arrive through addSorterPacket into holderQueue under the session data lock. run
 * removes them one by one under that lock and, outside it, dispatches each by FLV packet type to
 * addAudio, addVideo or addData. Each of these writes the holder's fragments to the destination
 * publisher under the destination lock. run returns and clears isRunning as soon as the queue is
 * empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by this.lock; entries are removed from index 0, so holders are published strictly in
	 * arrival order.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
    {
        super.init(liveStreamTranscoder);
        this.destinationName = streamDestination.getName();
        this.sessionData = this.transcodingSession.getSessionData();
        this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
        // Same session-data lock as the data encoder worker, so both workers' queues are guarded
        // by one monitor.
        this.lock = sessionData.getLock();
    }

	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;

			return (this.holderQueue.size() > 0);
		}
	}

	/**
	 * Only enqueues. Unlike the data encoder's add methods, this does not call runIfNeeded, so the
	 * holder waits until run is started by another path.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(this.lock)
		{
			holderQueue.add(holder);
		}
	}
	
    /**
     * Writes the frame as one start call carrying the fragment count and timecode, then each
     * fragment in list order. Returns true even when no publisher exists; it is false only when an
     * exception was thrown and logged.
     */
    public boolean addVideo(TranscoderPacketSorterHolder holder)
    {
    	boolean result=false;
    	try
    	{
        	synchronized(sessionDestination.getLock())
        	{
    		
            	Publisher publisher = sessionDestination.getPublisher();
               	if (publisher != null)
               	{
               		publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
	               	
	               	for(IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
	               	{
	               		publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	               	}	
               	}
            	
               	result=true;
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.toString(59 * 13, "")+destinationName+Base64.toString(1631 / 248, "")+e.toString());
    	}
    	
    	return result;
    }

    /**
     * Same sequence as addVideo but through the publisher's audio calls; a missing publisher still
     * counts as success.
     */
    public boolean addAudio(TranscoderPacketSorterHolder holder)
    {
    	boolean result=false;
    	try
    	{
        	synchronized(sessionDestination.getLock())
        	{
    		
            	Publisher publisher = sessionDestination.getPublisher();
               	if (publisher != null)
               	{
               		publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
	               	
	               	for(IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
	               	{
	               		publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	               	}	
               	}
            	
               	result=true;
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.toString(43 * 41, "")+destinationName+JSON.regionMatches("", 181 / 33)+e.toString());
    	}
    	
    	return result;
    }

    /**
     * Same sequence as addVideo through the publisher's data calls. This is the path reached by
     * packets the data encoder hands to the sorter.
     */
    public boolean addData(TranscoderPacketSorterHolder holder)
    {
    	boolean result=false;
    	try
    	{
        	synchronized(sessionDestination.getLock())
        	{
    		
            	Publisher publisher = sessionDestination.getPublisher();
               	if (publisher != null)
               	{
               		publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
	               	
	               	for(IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
	               	{
	               		publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	               	}	
               	}
            	
               	result=true;
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.regionMatches("", 892 / 197)+destinationName+JSON.regionMatches("", -15 - -33)+e.toString());
    		e.printStackTrace();
    	}
    	
    	return result;
    }
	
	public void run()
	{
	    while (true)
	    {  
			TranscoderPacketSorterHolder holder = null;
	    	
	    	synchronized (this.lock)
	    	{
    			// Unlike the other workers, this loop checks neither active nor a cycle budget; it
    			// drains every queued holder before going idle.
    			if (this.holderQueue.size() <=0)
    			{
    				this.isRunning = false;
    				return;
    			}
    			
    			// Removal happens under the lock but publishing happens outside it, so producers
    			// adding holders are not held up while the publisher writes.
    			holder = this.holderQueue.remove(0);
	    	}
	    	
	    	// FLV packet types: 8 audio, 9 video, 18 data
	    	switch(holder.packetType)
	    	{
	    	case 8:
	    		addAudio(holder);
	    		break;
	    	case 9:
	    		addVideo(holder);
	    		break;
	    	case 18:
	    		addData(holder);
	    		break;
	    	}
	    }
	    
	}
	
}
