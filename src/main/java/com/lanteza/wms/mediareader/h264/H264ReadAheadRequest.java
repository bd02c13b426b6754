/*
 * Collects sample descriptors into three arrays indexed by sample number: video (type 8), audio
 * (type 9) and every other type. When run, it merges them into file-offset order and loads all
 * their bytes into one shared buffer, joining adjacent byte ranges into single seek-and-read
 * calls. Each loaded packet is pointed at its slice of that buffer. The code expects a file
 * stream, trigger and packets to be set before run, and callers to block in waitForComplete before
 * reading packets back through getReadAheadPacket. The object monitor guards the complete flag.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step for the three packet arrays: each starts with 100 slots and gains 100 more when
	 * a new index reaches the current length.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Each list stores a packet at index sample minus its start sample, which is the sample of the
	 * first packet added after a reset; the count is the number of packets added.
	 */
	H264ReadAheadPacket videoPackets[] = null;
    long videoStart = 0;
    int videoCount = 0;

    H264ReadAheadPacket audioPackets[] = null;
    long audioStart = 0;
    int audioCount = 0;

    H264ReadAheadPacket otherPackets[] = null;
    long otherStart = 0;
    int otherCount = 0;

    /**
     * Shared destination for all packet bytes. It survives clear, so later requests reuse it and
     * reallocate only when the merged total is larger.
     */
    private byte[] buffer = null;
    private IRandomAccessReader fileStream = null;
    private boolean complete = false;
    /**
     * Byte offset within the buffer from which loaded packets are flagged as after the trigger.
     */
    private long readAheadTrigger = 0;
    private H264CursorPosition cursorPosition = null;
    private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

    public H264ReadAheadRequest()
    {
    	
    }
    
	public H264CursorPosition getCursorPosition() {
		return cursorPosition;
	}

	/**
	 * Resets counts, starts and state but keeps the arrays, buffer, data track and handler, so old
	 * slots are overwritten by the next packets added.
	 */
	public void clear() {
        videoStart = 0;
        videoCount = 0;

        audioStart = 0;
        audioCount = 0;
        
        otherStart = 0;
        otherCount = 0;
        
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket pack = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		// Type 8 goes to the video list, type 9 to the audio list and every other type to the
		// other list; the three branches differ only in the arrays and counters they use.
		if (type == 8)
		{
			if (videoPackets == null)
			{
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];		
			}

			if (videoCount == 0)
			{
				videoStart = sample;
			}
			
			// Example: a first sample of 500 sets start to 500; sample 600 then gives index 100,
			// equal to the length 100, so the array grows to 200 before storing.
			int pidx = (int)(sample - videoStart);
			
			if (pidx >= videoPackets.length)
			{
				H264ReadAheadPacket[] tmparray = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmparray, 0, videoPackets.length);
				videoPackets = tmparray;
			}
			
			videoPackets[pidx] = pack;
			videoCount++;
		}
		else if (type == 9)
		{
			if (audioPackets == null)
			{
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];		
			}

			if (audioCount == 0)
			{
				audioStart = sample;
			}
			
			int pidx = (int)(sample - audioStart);
			
			if (pidx >= audioPackets.length)
			{
				H264ReadAheadPacket[] tmparray = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmparray, 0, audioPackets.length);
				audioPackets = tmparray;
			}
			
			audioPackets[pidx] = pack;
			audioCount++;
		}		
		else
		{
			if (otherPackets == null)
			{
				otherPackets = new H264ReadAheadPacket[BLOCKSIZE];		
			}

			if (otherCount == 0)
			{
				otherStart = sample;
			}
			
			int pidx = (int)(sample - otherStart);
			
			if (pidx >= otherPackets.length)
			{
				H264ReadAheadPacket[] tmparray = new H264ReadAheadPacket[otherPackets.length + BLOCKSIZE];
				System.arraycopy(otherPackets, 0, tmparray, 0, otherPackets.length);
				otherPackets = tmparray;
			}
			
			otherPackets[pidx] = pack;
			otherCount++;			
		}
	}
	
    public void setReadAheadTrigger(long readAheadTrigger) {
        this.readAheadTrigger = readAheadTrigger;
    }
    
    public void setFileStream(IRandomAccessReader fileStream)
    {
    	this.fileStream = fileStream;
    }

    public byte[] getBuffer()
    {
    	return buffer;
    }

    /**
     * Returns the stored packet for the sample, or null when the index falls before the start or
     * at or beyond the count.
     */
    public H264ReadAheadPacket getReadAheadPacket(int type, long sampleNum)
    {
    	if (type == 8)
    	{
    		int pidx = (int)(sampleNum - videoStart);
    		if (pidx>= 0 && pidx < videoCount)
    		{
    			return videoPackets[pidx];
    		}
    	}
    	else if (type == 9)
    	{
    		int pidx = (int)(sampleNum - audioStart);
    		if (pidx>= 0 && pidx < audioCount)
    		{
    			return audioPackets[pidx];
    		}
    	}    	
    	else
    	{
    		int pidx = (int)(sampleNum - otherStart);
    		if (pidx>= 0 && pidx < otherCount)
    		{
    			H264ReadAheadPacket pack = otherPackets[pidx];

    			// The handler can convert other-type packets. A non-null result is returned in a
    			// clone that points at the new array from offset 0, so the stored packet and the
    			// shared buffer are untouched.
    			if (dataDataToAMFHandler!= null)
    			{
    				byte[] dataDataBuf = dataDataToAMFHandler.dataDataToAMF(sampleNum, dataTrack, otherPackets[pidx].getBuffer(), otherPackets[pidx].getBufferOffet(), (int)otherPackets[pidx].getSize());
    				if (dataDataBuf != null)
    				{
    					pack = pack.clone();
    					pack.buffer = dataDataBuf;
    					pack.boffset = 0;
    					pack.size = dataDataBuf.length;
    				}
    			}
    			
    			return pack;
    		}
    	}
    	
    	return null;
    }

    /**
     * The unsynchronized check lets callers return at once after completion; the check is repeated
     * under the monitor before waiting.
     */
    public void waitForComplete(){
        if (complete)
        {
            return;
        }
        synchronized(this)
        {
            if (!complete)
            {
	            try
	            {
	                // Releases the monitor until run sets complete and calls notify; an interrupt
	                // or other exception is logged and the method returns.
	                this.wait();
	            }
	            catch (Exception ex)
	            {
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.toString(610 / 96, "") + ex.toString());
	            }
	        }
        }
    }
    
	/**
	 * Holds the monitor for the whole load. A waiter that arrives while loading blocks at its
	 * synchronized block and then finds complete already set.
	 */
	public void run()
	{
        synchronized(this)
        {
        	H264ReadAheadPacket[] tmparray = new H264ReadAheadPacket[videoCount+audioCount+otherCount];
        	
        	int vidx = 0;
        	int aidx = 0;
        	int oidx = 0;

        	int tidx = 0;
        	// Long.MAX_VALUE marks an exhausted list, so that list never wins the comparison while
        	// another list still has packets.
        	long maxfoffset = Long.MAX_VALUE;
        	long total = 0;
        	
        	// merge the three packet lists into file offset order
        	do
        	{
        		long vOff = maxfoffset;
        		long aOff = maxfoffset;
        		long oOff = maxfoffset;

        		if (vidx < videoCount)
        			vOff = videoPackets[vidx].foffset;
        		
        		if (aidx < audioCount)
        			aOff = audioPackets[aidx].foffset;
 
        		if (oidx < otherCount)
        			oOff = otherPackets[oidx].foffset;
        		
        		// Picks the smallest head offset, with ties going to video, then audio, then
        		// other. The result is in file order only if each list is already ordered by
        		// offset.
        		if (vOff <= aOff && vOff <= oOff)
        		{
        			tmparray[tidx] = videoPackets[vidx++];
        		}
        		else if (aOff <= vOff && aOff <= oOff)
        		{
        			tmparray[tidx] = audioPackets[aidx++];
        		}
        		else
        		{
        			tmparray[tidx] = otherPackets[oidx++];
        		}
        		
        		// The total sums every packet size, including packets later skipped for a negative
        		// offset, and it sets the buffer size.
        		total += tmparray[tidx].size;
        		tidx++;
    		
        	}while(tidx < tmparray.length);
    		
            WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

            // Reallocates only when the buffer is absent or too small; a larger buffer from an
            // earlier request is reused.
            if (buffer == null)
            {
                buffer = new byte[(int)total];
            }
            if (buffer.length < total)
            {
                buffer = new byte[(int)total];    
            }

            int buffoff = 0;
            // Records the run of contiguous file bytes not yet read and where it goes in the
            // buffer.
            class LastBlock
            {
                long fileOffset= -1;
                long size= 0;
                int bufferOffset= 0;
                int type = 0;
                long sample = -1;

                public String toString()
                {
                    return String.format(Base64.toString(9 * 57, ""), sample, type, size, fileOffset, bufferOffset);
                }
            }
            
            LastBlock last= null;
            
            // contiguous packets are coalesced into a single read
            for(int i=0; i<tmparray.length; i++)
            {
                H264ReadAheadPacket pack = tmparray[i]; 

                // Packets with a negative file offset are not read and keep their default buffer
                // fields.
                if (pack.foffset<0)
                {                    
                    continue;
                }

                if (last == null)
                {
                    last = new LastBlock();
                    last.fileOffset = pack.foffset;
                    last.size = pack.size;
                    last.bufferOffset = 0;
                    last.type = pack.type;
                    last.sample = pack.sample;
                }
                else if (pack.foffset == (last.fileOffset+last.size))
                {
                    last.size+= pack.size;
                }
                else
                {
                    try
                    {
                        // Locking the reader keeps the seek and read together against other code
                        // that locks the same reader.
                        synchronized(fileStream)
                        {
                            fileStream.seek(last.fileOffset);
                            fileStream.read(buffer, last.bufferOffset, (int)last.size);
                        }
                    }
                    catch(Exception ex)
                    {
                        logger.error(JSON.regionMatches("", -17 - -8)+ex.toString());
                    }
                    
                    // Starts a new run right after the bytes just read. Continuing the example, a
                    // 100-byte packet at 5000 gets buffer offset 500.
                    last.fileOffset = pack.foffset;
                    last.bufferOffset += last.size;
                    last.size = pack.size;
                }

                try{
                    pack.boffset = buffoff;
                    // Example: with a trigger of 4000, a packet placed at buffer offset 4096 is
                    // marked after the trigger, and one at 3900 is not.
                    pack.isAfterTrigger = (buffoff >= this.readAheadTrigger);
                    pack.buffer = buffer;
                    
                    buffoff += pack.size;
                }
                catch(Exception ex)
                {
                    logger.error(JSON.regionMatches("", 851 / 136)+ex.toString());
                }
            }
            
            // The loop reads a run only when a gap ends it, so the final pending run is read here.
            if (last != null)
            {
                try
                {
                    fileStream.seek(last.fileOffset);
                    fileStream.read(buffer, last.bufferOffset, (int)last.size);
                }
                catch(Exception ex)
                {
    				logger.error(Base64.toString(774 / 156, "") + ex.toString());
                }
            }
            
            // Set before notify and under the monitor, so a woken waiter sees the load as done.
            complete = true;

            try
            {
                notify();
            }
            catch(Exception ex)
            {
				logger.error(Base64.toString(66 + 93, "") + ex.toString());
            }
        }
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
