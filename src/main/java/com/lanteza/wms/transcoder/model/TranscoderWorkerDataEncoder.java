/*
 * Queues pass-through data packets and onMetaData updates for one transcoder destination and
 * drains them on a worker thread. The add methods append a holder to frameQueue under the session
 * data lock and call runIfNeeded. run pops one holder at a time under that lock and does the
 * sending outside it. It stops when the queue is empty, the worker is inactive or the cycle budget
 * is spent. Data packets go to the session's packet sorter when one exists, otherwise straight to
 * the destination publisher; onMetaData packets go to the session destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	private long lastTimecode = -1;
	/**
	 * FIFO shared by the add methods and run and always touched under this.lock; a LinkedList
	 * keeps remove(0) in run cheap.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	
    private ITranscoderWorkerSorterSender sortAdderSender = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
    {
        // The lookups below read transcodingSession, so the base initialisation has to happen
        // first.
        super.init(liveStreamTranscoder);
        this.destinationName = destinationData.getDestination().getName();
        this.sessionData = this.transcodingSession.getSessionData();
        this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
        this.sortAdderSender = this.transcodingSession.getSortAdderWorker(this.destinationName);
        // The lock comes from the session data, so this worker serializes with every other worker
        // that takes sessionData.getLock(), including the sort-adder for the same session.
        this.lock = sessionData.getLock();
        this.passThrough = destinationData.isPassThrough();
        this.destinationData = destinationData;
    }
	
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isModifiedOnMetaData)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet, timecode, isModifiedOnMetaData));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetaData packets are dropped here on purpose; they enter the queue only through
		// addPassThroughOnMetadataPacket, which also carries the source timecode and the modified
		// flag.
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(this.lock)
			{
				this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;

			return (this.frameQueue.size() > 0);
		}
	}
	
	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}

    /**
     * Failures are logged and reported as false instead of thrown, so one bad update cannot end
     * the run loop.
     */
    public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long sourceTimecode, boolean isModifiedOnMetaData)
    {
    	try
    	{
    		sessionDestination.updateOnMetadata(packet, sourceTimecode, isModifiedOnMetaData);
    		
    		return true;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 33 * 21)+destinationName+JSON.regionMatches("", 27 * 41)+e.toString());
    		e.printStackTrace();
    	}
    	
    	return false;
    }
	
	public boolean sendPassThroughPacket(AMFPacket packet)
    {
    	try
    	{
    		TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
    		
    		// With a sorter, the packet is wrapped as a single-fragment data holder at its
    		// absolute timecode. The sorter later hands it to the destination's sort-adder worker,
    		// whose addData publishes it.
    		if (packetSorter != null)
    		{
    			// 18 is the FLV data packet type
    			TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderSender, 18, packet.getAbsTimecode());
    			holder.addFragment(packet.getData(),0,packet.getSize());
    			packetSorter.addDataPacket(destinationName, holder);
    		}
    		else
    		{
        		// Without a sorter the packet is published at once under the destination lock. If
        		// there is no publisher yet the packet is discarded and true is still returned.
        		synchronized(sessionDestination.getLock())
        		{
                	Publisher publisher = sessionDestination.getPublisher();
                   	if (publisher != null)
                   		publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
        		}
    		}
    		
    		return true;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 59 * 17)+destinationName+Base64.toString(15 * 11, "")+e.toString());
    		e.printStackTrace();
    	}		
    	return false;
    }
    
	public void run()
	{
		// Limits how many holders one call of run handles: with maxCycleCount 10, holders are
		// taken while cycleCount is 0 through 10, so 11 are sent before run returns.
		int cycleCount = 0;

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				
				synchronized(this.lock)
				{
					boolean isDone = false;

					if (!this.active || (cycleCount > this.maxCycleCount))
						isDone = true;
					else if (this.frameQueue.size() > 0)
					{
						frameHolder = this.frameQueue.remove(0);
						cycleCount++;
					}
					else 
					{
						isDone = true;						
					}
				
					if (isDone)
					{
						// isRunning is cleared and runIfNeeded called while still holding the lock
						// the add methods use, so a holder queued by another thread cannot fall
						// between the empty check and the worker going idle.
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				// A holder may carry a plain packet, an onMetaData packet, or both, so each field
				// is checked on its own.
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				
				if (frameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);

				// Runs after every holder, including plain data packets, so pending metadata
				// changes go out at least once per holder.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.toString(5 * 57, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough() {
		return passThrough;
	}
}
