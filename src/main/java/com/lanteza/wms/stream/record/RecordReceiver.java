/*
 * Receives a published stream's audio, video and data packets in fragments, reassembles each
 * packet, and groups completed packets into time-based chunks that a MediaStreamRecordWriter
 * writes through an IMediaWriter. Each add*Data call fills a per-type ByteBuffer. A finished
 * packet is stored with its timestamp delta in parallel lists, and tryWriteChunk decides when
 * enough time has built up to hand those lists to the writer on a single-thread executor. Data
 * packets carrying metadata go straight to the media writer instead. publish hands off whatever is
 * left as the final chunk, waits for the writer and resets all state. After that, recording and
 * publishing are false, so new packets are not queued until startPublishing runs.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum chunk length, in the same units as packet timestamps; tryWriteChunk uses the larger
	 * of this and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	IMediaStream stream = null;
	
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * The buffer lists and timestamp lists of a type are parallel: index i of audioBuffers belongs
	 * to index i of audioTimestamps, and dataTypes runs parallel to the data lists as well. The
	 * first delta stored for a type is its absolute timestamp.
	 */
	private List audioBuffers = new ArrayList(); 
	private List videoBuffers = new ArrayList(); 
	private List dataBuffers = new ArrayList(); 
	private List audioTimestamps = new ArrayList(); 	// timestamp delta
	private List videoTimestamps = new ArrayList(); 	// timestamp delta
	private List dataTimestamps = new ArrayList(); 	// timestamp delta
	private List dataTypes = new ArrayList();
	private long lastAudioTs = -1; // last audio timestamp seen
	private long lastVideoTs = -1; // last video timestamp seen 
	private long lastDataTs = -1; // last data timestamp seen
	/**
	 * The *EndTs fields are running sums of deltas. Because the first delta is the absolute
	 * timestamp, each tracks the latest timestamp of its type: first audio at 1000, then deltas 23
	 * and 23, give audioEndTs 1046.
	 */
	private long audioEndTs = -1;	// ts of last audio packet
	private long audioStartTs = -1;	// ts of first audio packet
	private long videoEndTs = -1;	// ts of last video packet
	private long dataEndTs = -1;	// ts of last data packet
	private long videoStartTs = -1;	// ts of first video packet
	private long dataStartTs = -1;	// ts of first data packet
	private int audioCount = 0;		// number of audio packets received
	private int videoCount = 0;		// number of video packets received
	private int dataCount = 0;		// number of data packets received
	/**
	 * -1 means no chunk has started; tryWriteChunk sets it once enough packets exist, then
	 * advances it by one chunk length per hand-off.
	 */
	private long chunkStartTs = -1;	// chunk start time
	/**
	 * Smallest start timestamp over the types seen, fixed when the first chunk is handed off; the
	 * tail-moving loops add it to stored values.
	 */
	private long baseTs = -1;	// base timestamp of active chunk
	private boolean firstChunk = true;	// is this the first chunk
	private boolean hasAudioTs = false;	// in first chunk, have we seen first audio timestamp
	private boolean hasVideoTs = false;	// in first chunk, have we seen first video timestamp
	private boolean hasDataTs = false;	// in first chunk, have we seen first data timestamp
	/**
	 * Set from the return value of FLVUtils.adjustFirstPacketTCs. It is later subtracted from the
	 * first pending timestamp of any type that had no packets in the first chunk.
	 */
	private long timestampOffset = 0; // value to subtract from the first timestamps in first chunk
	/**
	 * Set to 0 when a writer is created and read back from the record writer at the end of
	 * publish; resetRecord leaves it alone, so it survives until the next writer.
	 */
	private long duration = 0;
	
	/**
	 * Runs recordWriter as a task. Created lazily and dropped in shutdownExecutor, so each publish
	 * cycle gets a new one.
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * recording controls whether completed packets are queued at all. publishing controls whether
	 * tryWriteChunk may hand chunks to the writer.
	 */
	private boolean recording = true;
	private boolean publishing = false;
    private boolean versionFile = false;
    private boolean waitForVideoKeyFrame = false;
    
	/**
	 * Guards only the two codec ids, so they can be read without touching the packet state.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}	
	
	/**
	 * One core and one maximum thread with an unbounded queue, so submitted writer runs execute
	 * one at a time in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			this.executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		
		return this.executor;
	}	  
	
	/**
	 * shutdown lets already-queued tasks finish. Clearing the field makes the next getExecutor
	 * build a fresh pool; a failed shutdown is logged and the reference is still cleared.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", 10 - 42) + e.toString());
			}
		}
		
		executor = null;
	}
		
	/**
	 * The lowercased stream extension picks the writer from the virtual host's writer set.
	 * versionFile and waitForVideoKeyFrame are copied in here, so changing them afterwards affects
	 * only writers created later.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream) 
	{
		String ext = stream.getExt().toLowerCase();
		
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),ext,stream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}
	
	/**
	 * Sets only the recording flag; unlike startPublishing, it does not reset earlier state.
	 */
	public void init() 
	{
		recording = true;
	}		
	
	/**
	 * A false recording flag means a previous publish finished, so leftover state is cleared
	 * before packets are accepted again.
	 */
	public void startPublishing() 
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}		
	
	public void stopPublishing() 
	{
		
	}		
	
	/**
	 * Clears all pending media packets and resets all internal state and counters.
	 */
	public void resetRecord()
	{
		// Fresh lists are assigned instead of clearing the old ones, because publish hands the
		// current list objects to recordWriter and clearing them would empty what the writer still
		// holds. Partially assembled packet buffers, codec ids, duration and the executor are not
		// touched.
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList(); 
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList(); 
		dataTypes = new ArrayList();
		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;
		audioEndTs = -1;
		audioStartTs = -1;
		videoEndTs = -1;
		dataEndTs = -1;
		videoStartTs = -1;
		dataStartTs = -1;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		chunkStartTs = -1;
		baseTs = -1;
		firstChunk = true;
		hasAudioTs = false;
		hasVideoTs = false;
		hasDataTs = false;
		timestampOffset = 0;
		// Dropping both writers makes the next initMediaWriter call build new ones.
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Initialize the writer to record with, unless it already exists.
	 */
	private final void initMediaWriter() 
	{
		// Called from each add*Data method, from tryWriteChunk and from publish, so whichever runs
		// first creates the writer.
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream,mediaWriter);
			// A new writer starts a new recording, so the duration from any earlier one is
			// cleared.
			duration = 0;
		}
		catch (Exception e) 
		{
			// If createMediaWriter throws, mediaWriter stays null, and the next call tries again.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.regionMatches("", -7 - 46) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/** 
	 * Called when a new video packet is received
	 *
	 */
	public void startVideoPacket()
	{	
		// A buffer still present here means the previous packet never reached its full size. Its
		// bytes are discarded, with a warning, so the new packet starts empty.
		if (videoBuffer !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 284 / 93));
			this.videoBuffer = null;
		}		
	}

	/**
	 * Called when new video data is received. Data is collected in memory until the
	 * packet is complete; the packet is then queued for the chunk to be written.
	 * 
	 */
	public void addVideoData(byte[] buff,int offset,int size,int packetSize,long pts)
	{	
		// Called once per fragment. Fragments of one packet arrive in sequence until their total
		// equals packetSize.
		initMediaWriter();
		
		try
		{
			// The buffer is sized from the first fragment's packetSize; the packetSize of later
			// fragments is used only for the completion check.
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetSize);
			
			// A fragment larger than the remaining space makes put throw BufferOverflowException.
			// The catch below logs it, and the partial buffer stays in place.
			videoBuffer.put(buff,offset,size);
			
			// Example: packetSize 300 arriving as 128, 128 and 44 bytes reaches position 300 on
			// the third call, which completes the packet.
			if (videoBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// codec id is the low nibble of the first byte
					int codecId = videoBuffer.get(0) & 0x0F;
					// Example: a first byte of 0x17 gives 0x17 & 0x0F = 7. An empty packet leaves
					// the stored id unchanged.
					synchronized(codecLock)
					{
						videoCodecId = codecId;
					}
				}          						
								
				// flushVideoPacket queues the buffer and clears videoBuffer, so the next fragment
				// starts a new packet.
				flushVideoPacket(pts);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.toString(71 + 67, "") + e.toString());
			e.printStackTrace();
		}
	}

	/** 
	 * Called when a new data packet is received.
	 * 
	 */
	public void startDataPacket()
	{	
		// Same rule as startVideoPacket: an unfinished data packet is dropped with a warning.
		if (dataBuffer !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.toString(-1 - 39, ""));
			this.dataBuffer = null;
		}		
	}

	/**
     * Called when new data is received. Data is collected in memory until the
     * packet is complete; the packet is then either passed to the writer as
     * metadata or queued for the chunk to be written.
     * 
     */
    public void addDataData(byte[] buff,int offset,int size,int packetSize,long pts)
    {   
        initMediaWriter();
        
        try
        {
            // Allocated at full packet size on the first fragment, as for video.
            if (dataBuffer == null)
                dataBuffer = ByteBuffer.allocate(packetSize);
            
            dataBuffer.put(buff,offset,size);
            
            // Only a complete packet is examined; partial packets wait for more fragments.
            if (dataBuffer.position() == packetSize)
            {
            	// Stays true unless the packet is recognised as metadata. If parsing throws before
            	// the match, the packet is still recorded as ordinary data.
            	boolean sendData = true;
            	
            	try
            	{
	            	// array() returns the whole backing array, whose length equals packetSize
	            	// because the buffer was allocated at exactly that size and is full. flip
	            	// resets the position so the later rewind and write start from byte 0.
	            	dataBuffer.flip();
	            	byte[] dataBuf = dataBuffer.array();
	            	
	            	//Parse metadata to record into the file.
		        	if(dataBuf != null && dataBuf.length > 0)
		        	{
		        		int ampSignIdx = 0;
		        		// A leading zero byte is skipped, so AMF parsing starts at index 1.
		        		if(dataBuf[0]==(byte)0)
		        			ampSignIdx += 1;
		        		
		        		AMFDataList dataList = new AMFDataList(dataBuf, ampSignIdx, dataBuf.length-ampSignIdx);
		        		// A metadata packet needs at least a two-string header followed by the
		        		// values; shorter lists are recorded as plain data.
		        		if(dataList.size() >= 3 )
		        		{
		        			
		        			if(dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING)
		        			{
		        				String data0 = dataList.getString(0);
		        				String data1 = dataList.getString(1);
		        				// Both leading strings must match fixed values; any other pair
		        				// keeps the packet as data.
		        				if(data0.equals(JSON.regionMatches("", 1071 / 210)) && data1.equals(JSON.regionMatches("", 50 - -8)))
		        				{
		        					sendData = false;	// the values go to the writer as metadata instead of being recorded as a data packet
		        					// Only an object or a mixed array has its entries copied, key
		        					// by key, into the writer's metadata. For any other third
		        					// item, the packet is still not recorded.
		        					if(dataList.get(2).getType()==AMFData.DATA_TYPE_OBJECT)
		        					{
		        						AMFDataObj amfObj = (AMFDataObj)dataList.get(2);
					    				Iterator<String> keyIter = amfObj.getKeys().iterator();
					    				while(keyIter.hasNext())
					    				{
					    					String key = keyIter.next();
					    					AMFData data = amfObj.get(key);
					    					if(mediaWriter!=null)
					    						mediaWriter.putMetaData(key, data);
					    				}
		        					}
		        					else if(dataList.get(2).getType()==AMFData.DATA_TYPE_MIXED_ARRAY)
		        					{
		        						AMFDataMixedArray amfArray = (AMFDataMixedArray)dataList.get(2);
					    				Iterator<String> keyIter = amfArray.getKeys().iterator();
					    				while(keyIter.hasNext())
					    				{
					    					String key = keyIter.next();
					    					AMFData data = amfArray.get(key);
					    					if(mediaWriter!=null)
					    						mediaWriter.putMetaData(key, data);
					    				}
		        					}
		        					
		        				}
		        			}
		        		}
		        	}	
            	}
            	catch(Exception e) 
        		{
        			// Parse failures are only warned about; the outer flow continues with the
        			// current sendData value.
        			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.toString(63 * 39, "")+e.toString());
        		}
        		
            	// Metadata packets are discarded here, because their content has already reached
            	// the writer.
            	if(sendData)
            		flushDataPacket(pts, stream.getDataType());
            	else
            		this.dataBuffer = null;
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.toString(15 * 57, "") + e.toString());
            e.printStackTrace();
        }
    }
    
	/** 
	 * Called when a new audio packet is received.
	 *
	 */
	public void startAudioPacket()
	{	
		// An unfinished audio packet is dropped, as for video and data.
		if (audioBuffer !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 168 / 36));
			this.audioBuffer = null;
		}		
	}

	/**
	 * Called when new audio data is received. Data is collected in memory until the
	 * packet is complete; the packet is then queued for the chunk to be written.
	 * 
	 */
	public void addAudioData(byte[] buff,int offset,int size,int packetSize,long pts)
	{	
		initMediaWriter();
		
		try
		{
			// Sized from the first fragment's packetSize.
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetSize);
			
			// Zero-size fragments are skipped. With packetSize 0, the empty buffer is already
			// complete and is flushed at once.
			if (size > 0)
				audioBuffer.put(buff,offset,size);
			
			if (audioBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// codec id is the high nibble of the first byte
					int codecId = audioBuffer.get(0) >> 4 & 0x0F;
					// Example: a first byte of 0xAF, which is -81 as a signed byte, shifts to
					// 0xFFFFFFFA and masks to 0x0A, which is 10. The mask removes the sign
					// extension.
					synchronized(codecLock)
					{
						audioCodecId = codecId;
					}
				}          						
								
				flushAudioPacket(pts);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.toString(33 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Turns an absolute timestamp into a delta from the previous video packet. The first video
	 * packet stores its own timestamp as its delta, so summing deltas gives back absolute times.
	 */
	private final void flushVideoPacket(long ts)
	{
		boolean isFirstVideoTS = lastVideoTs == -1;
		
		// Example: previous 2000 and current 2040 give a delta of 40. With no previous packet, the
		// line below replaces the result with the timestamp itself.
		long tsDelta = lastVideoTs == -1 ? 0 : ts - lastVideoTs;	// record calculated timestamp delta
		
		if (isFirstVideoTS)
			tsDelta = ts;
				
		// Updated even when not recording, so deltas stay relative to the last packet actually
		// seen.
		lastVideoTs = ts;	// set last timestamp seen
		
		if (recording)
		{
			// Sets the position back to 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(tsDelta));
			
			// A -1 in the other slots tells tryWriteChunk which packet type this delta belongs to.
			tryWriteChunk(-1, tsDelta, -1);
		}
			
		// Cleared whether or not the packet was queued, so the next fragment allocates a new
		// buffer.
		videoBuffer = null;
	}
	
	/**
	 * Same delta scheme as video, and the data type is stored at the same list index as the buffer
	 * and timestamp.
	 */
	private final void flushDataPacket(long ts, int dataType)
	{
		boolean isFirstDataTS = lastDataTs == -1;
		
		long tsDelta = lastDataTs == -1 ? 0 : ts - lastDataTs;	// record calculated timestamp delta
		
		if (isFirstDataTS)
			tsDelta = ts;
		
		lastDataTs = ts;	// set last timestamp seen
		
		if (recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(tsDelta));
			dataTypes.add(new Integer(dataType));
			
			tryWriteChunk(-1, -1, tsDelta);
		}
			
		dataBuffer = null;
	}
	
	/**
	 * Same delta scheme as video, for audio packets.
	 */
	private final void flushAudioPacket(long ts)
	{
		boolean isFirstAudioTS = lastAudioTs == -1;
		
		long tsDelta = lastAudioTs == -1 ? 0 : ts - lastAudioTs;	// record calculated timestamp delta
		
		if (isFirstAudioTS)
			tsDelta = ts;  
					
		lastAudioTs = ts;	// set last timestamp seen

		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(tsDelta));
			
			tryWriteChunk(tsDelta, -1, -1);
		}
		
		audioBuffer = null;
	}
	
	

	/**
	 * Updates the counters and running end time of the one type whose argument is non-negative. It
	 * then decides whether a chunk has started and whether its window is full. When it is full, it
	 * hands all pending lists except a trailing tail to the record writer.
	 */
	private final void tryWriteChunk(long audioTs, long videoTs, long dataTs)
	{
		initMediaWriter();
		
		// Example: a buffer time of 8000 gives maxTime 8000; 3000 gives 5000.
		int maxTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		if (audioTs >= 0)
		{
			audioCount++;

			if (audioStartTs == -1)
				audioStartTs = audioEndTs = audioTs;
			else
				audioEndTs = audioEndTs + audioTs;
		}
		else if (videoTs >= 0)
		{
			videoCount++;

			if (videoStartTs == -1)
				videoStartTs = videoEndTs = videoTs;
			else
				videoEndTs = videoEndTs + videoTs;
		}
		else if(dataTs >= 0)
		{
			dataCount++;
			
			if(dataStartTs == -1)
				dataStartTs = dataEndTs = dataTs;
			else
				dataEndTs = dataEndTs + dataTs;
		}

		// Once all three types have arrived, the first chunk starts at the earliest of their first
		// timestamps.
		if (chunkStartTs == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0) // not yet in a chunk
		{
			chunkStartTs = Math.min(Math.min(audioStartTs, videoStartTs), dataStartTs); // first chunk start is time of first packet
		}

		// Otherwise only the first type present, in audio, video, data order, is checked. Example:
		// audio starting at 1000 with maxTime 5000 starts the chunk at 1000 once audioEndTs passes
		// 6000.
		if (chunkStartTs == -1) // first packet in file?
		{
			if(audioCount>0)
			{
				if (audioEndTs > audioStartTs+maxTime)
					chunkStartTs = audioStartTs;
			}
			else if(videoCount>0)
			{
				if (videoEndTs > videoStartTs+maxTime)
					chunkStartTs = videoStartTs;
			} 
			else if(dataCount>0) 
			{
				if(dataEndTs > dataStartTs+maxTime)
					chunkStartTs = dataStartTs;
			}
		}

 		
		// While not publishing, packets keep piling up in the pending lists without being handed
		// off.
		if (publishing && chunkStartTs >= 0)
		{	
			long chunkEndTs = 0;
		
			// find the smaller of the audio and video ending timestamps; data is not considered
			
			long audioEnd = audioCount > 0 ? audioEndTs : Long.MAX_VALUE;
			long videoEnd = videoCount > 0 ? videoEndTs : Long.MAX_VALUE;
			long dataEnd = dataCount > 0 ? dataEndTs : Long.MAX_VALUE;
			
			// A type with no packets counts as Long.MAX_VALUE, so the smaller end comes from
			// whichever of audio and video exists. With neither present, the condition holds on
			// every call. Example: chunkStartTs 1000, maxTime 5000, audio at 6100 and video at
			// 5900 give 5900, which is below 6000, so the code waits.
			chunkEndTs = Math.min(audioEnd, videoEnd);

			// if we have packets for both audio and video
				
			if (chunkEndTs >= chunkStartTs + maxTime) 
			{
				// List references for active packets
				
				int numAudioPacketsPending = audioTimestamps.size();
				int numVideoPacketsPending = videoTimestamps.size();
				int numDataPacketsPending = dataTimestamps.size();
				
				// Only the first hand-off fixes baseTs and the offset, and records which types
				// already had packets.
				if (firstChunk)	// this is the first chunk?
				{
					long aTs = audioCount > 0 ? audioStartTs : Long.MAX_VALUE;
					long vTs = videoCount > 0 ? videoStartTs : Long.MAX_VALUE;
					long dTs = dataCount > 0 ? dataStartTs : Long.MAX_VALUE;
					baseTs = Math.min(aTs,Math.min(vTs, dTs));
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					hasAudioTs = numAudioPacketsPending > 0;
					hasVideoTs = numVideoPacketsPending > 0;
					hasDataTs = numDataPacketsPending > 0;
				}
				
				// A type with no packets in the first chunk gets the offset applied to its first
				// pending timestamp when it first shows up in a later chunk; the flag makes this
				// happen only once.
				if (!hasAudioTs && numAudioPacketsPending > 0)
				{
					long ts = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(ts - timestampOffset));
					hasAudioTs = true;
				}
				if (!hasVideoTs && numVideoPacketsPending > 0)
				{
					long ts = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(ts - timestampOffset));
					hasVideoTs = true;
				}
				if (!hasDataTs && numDataPacketsPending > 0)
	            {
					long ts = ((Long)dataTimestamps.get(0)).longValue();
	                dataTimestamps.set(0, new Long(ts - timestampOffset));
	                hasDataTs = true;
	            }
				
				// set up for next chunk, clearing buffers etc.
				
				List a = audioBuffers;
				// The old lists go to the writer and new lists take over for later packets, so the
				// writer never sees packets added after this hand-off.
				List v = videoBuffers;
				List d = dataBuffers;
				List aTs = audioTimestamps;	// this list holds audio timestamp deltas
				List vTs = videoTimestamps;	// this list holds video timestamp deltas
				List dTs = dataTimestamps;  // this list holds data timestamp deltas
				List dT = dataTypes;
				
				audioBuffers = new ArrayList();
				videoBuffers = new ArrayList();
				dataBuffers = new ArrayList();
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
				dataTypes = new ArrayList();
				Object lastA = null;				
				Object lastV = null;
				Object lastD = null;
				
				// move trailing packets at or past the end of this chunk over to the next chunk
				
				ListIterator aTsIter = aTs.listIterator(aTs.size());
				ListIterator aIter = a.listIterator(a.size());
				
				// Walking backwards, each entry whose stored value plus baseTs reaches
				// chunkStartTs + maxTime moves with its buffer to the next chunk. The walk stops
				// at the first entry below that mark, so only a tail moves.
				while (aTsIter.hasPrevious() && aIter.hasPrevious())
				{
					Object at = aTsIter.previous();
					Object aa = aIter.previous();
										
					long cts = ((Long)at).longValue();
					cts += baseTs;
					if (cts >= (chunkStartTs+maxTime))
					{
						// Inserting at index 0 while walking backwards keeps the moved packets in
						// their original order.
						audioTimestamps.add(0,at);
						audioBuffers.add(0,aa);
						
						aTsIter.remove();
						aIter.remove();
					}
					else
						break;
				}
				
				ListIterator vTsIter = vTs.listIterator(vTs.size());
				ListIterator vIter = v.listIterator(v.size());
				
				while (vTsIter.hasPrevious() && vIter.hasPrevious())
				{
					Object vt = vTsIter.previous();
					Object vv = vIter.previous();
										
					long cts = ((Long)vt).longValue();
					cts += baseTs;
					if (cts >= (chunkStartTs+maxTime))
					{
						videoTimestamps.add(0,vt);
						videoBuffers.add(0,vv);
						
						vTsIter.remove();
						vIter.remove();
					}
					else
						break;
				}
				
				ListIterator dTsIter = dTs.listIterator(dTs.size());
				ListIterator dTypeIter = dT.listIterator(dT.size());
				ListIterator dIter = d.listIterator(d.size());
				
				// The data timestamp, type and buffer lists move together, keeping the three lists
				// aligned.
				while (dTsIter.hasPrevious() && dIter.hasPrevious() && dTypeIter.hasPrevious())
				{
					Object dt = dTsIter.previous();
					Object dtp = dTypeIter.previous();
					Object de = dIter.previous();
					
					long cts = ((Long)dt).longValue();
					cts += baseTs;
					if(cts >= (chunkStartTs+maxTime))
					{
						dataTimestamps.add(0, dt);
						dataTypes.add(0, dtp);
						dataBuffers.add(0, de);
						
						dTsIter.remove();
						dTypeIter.remove();
						dIter.remove();
					}
					else
						break;
				}

				// add is given firstChunk and a false last-chunk flag. Holding the writer's
				// monitor keeps the isRunning check and start atomic with respect to publish.
				if (recordWriter!=null)
				{
					synchronized (recordWriter) 
					{
						recordWriter.add(a, v, d, aTs, vTs, dTs, dT, firstChunk, false);
						
						// A writer not yet running is started on the executor; if it is already
						// running, the added chunk is left to the active run.
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}	
					}
				}
				
				//move to next chunk start
				
				firstChunk = false;
				// Example: a chunk starting at 1000 with maxTime 5000 makes the next one start at
				// 6000, whatever the actual packet times.
				chunkStartTs = chunkStartTs + maxTime;
			}
		}
	}
	
	/**
	 * Returns how many bytes the packet in progress still needs. Example: packetSize 1000 with 400
	 * already buffered gives 600; with no buffer, the full packetSize is returned.
	 */
	public int getAudioMissing(int packetSize)
	{
		if (audioBuffer != null)
			packetSize = packetSize - audioBuffer.position();
		return packetSize;
	}

	public int getVideoMissing(int packetSize)
	{
		if (videoBuffer != null)
			packetSize = packetSize - videoBuffer.position();
		return packetSize;
	}
	
	public int getDataMissing(int packetSize)
    {
        if (dataBuffer != null)
            packetSize = packetSize - dataBuffer.position();
        return packetSize;
    }

	public void publish()
	{
		try 
		{
			// This return is inside the try block, so the finally block below still clears the
			// flags and resets state.
			if (!recording || audioCount + videoCount + dataCount <= 0)
			{
				return;	
			}
				
			initMediaWriter();

			if (recordWriter != null) 
			{
				synchronized (recordWriter) 
				{
					int numAudioPacketsPending = audioTimestamps.size();
					int numVideoPacketsPending = videoTimestamps.size();
					int numDataPacketsPending = dataTimestamps.size();

					// If the stream ends before any chunk was handed off, the first-chunk
					// timestamp setup happens here instead of in tryWriteChunk.
					if (firstChunk && numAudioPacketsPending + numVideoPacketsPending + numDataPacketsPending > 0)
					{
						long aTs = audioCount > 0 ? audioStartTs : Long.MAX_VALUE;
						long vTs = videoCount > 0 ? videoStartTs : Long.MAX_VALUE;
						long dTs = dataCount > 0 ? dataStartTs : Long.MAX_VALUE;
						baseTs = Math.min(aTs,Math.min(vTs, dTs));
						timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						hasAudioTs = numAudioPacketsPending > 0;
						hasVideoTs = numVideoPacketsPending > 0;
						hasDataTs = numDataPacketsPending > 0;
					}

					if (!hasAudioTs && numAudioPacketsPending > 0) 
					{
						long ts = ((Long) audioTimestamps.get(0)).longValue();
						audioTimestamps.set(0, new Long(ts - timestampOffset));
						hasAudioTs = true;
					}
					if (!hasVideoTs && numVideoPacketsPending > 0) 
					{
						long ts = ((Long) videoTimestamps.get(0)).longValue();
						videoTimestamps.set(0, new Long(ts - timestampOffset));
						hasVideoTs = true;
					}
					if (!hasDataTs && numDataPacketsPending > 0) 
					{
						long ts = ((Long) dataTimestamps.get(0)).longValue();
						dataTimestamps.set(0, new Long(ts - timestampOffset));
						hasDataTs = true;
					}

					// Everything still pending, including the tail moved by earlier hand-offs,
					// goes out as the final chunk with the last-chunk flag set to true.
					recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);

					if (!recordWriter.isRunning()) 
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}

				//Wait for the recording thread to finish.
				synchronized (recordWriter) 
				{
					// wait releases the monitor and returns only when something calls notify or
					// notifyAll on recordWriter, or on a spurious wakeup. If the writer is not
					// running, no wait happens.
					if (recordWriter.isRunning()) 
					{
						recordWriter.wait();
					}
				}

				// Runs after the wait, so the pool is shut down once the writer has stopped
				// running.
				shutdownExecutor();
				// Read before the finally block's resetRecord drops the writer reference.
				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.toString(-55 - -13, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Leaves the receiver idle: startPublishing must run before new packets are queued
			// again.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
		
	public long getDuration()
	{
		return duration;
	}  

	public void setDuration(long d)
	{
		this.duration = d;
	}
	

	/**
	 * Does nothing when the global log value is absent. When it matches one fixed value, the file
	 * path, name, size and duration are published; any other value publishes zeros.
	 */
	public void updateLoggingValues()
	{
		//Set logging variables for this stream
		String dStr = (String)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 3 * 17));
		if(dStr != null)
		{
			if(dStr.equals(JSON.regionMatches("", 808 / 225)))
			{
				File streamFile = stream.getStreamFileForRead();
				String streamFileName = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 96 + 28),streamFileName);
				
				// The last piece of the split path is taken as the stream name, and an empty name
				// is not published.
				String[] streamFileParts = streamFileName.split(Base64.toString(84 + 122, ""));
				
				String streamName = "";
				if(streamFileParts.length > 0)
					streamName = streamFileParts[streamFileParts.length-1];
				
				if(streamName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(39 + 93, ""), streamName);	
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(15 * 19, ""), new Long(streamFile.exists()?streamFile.length():0));
				// Example: a duration of 12500 becomes 12.5.
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 277 / 70), new Double((double)(duration/1000d)));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 29 + 29), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(45 * 25, ""), new Double(0));
			}
		}
	}
	
	/**
	 * Same conversion as the logged duration: 12500 gives 12.5.
	 */
	public double length() 
	{
		return duration/1000.0;
	}	
	
	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()	
	{
		long ret = 0;
		File streamFile = stream.getStreamFileForRead();
		if(streamFile != null)
		{
			ret = streamFile.exists()?streamFile.length():0;
		}
		
		return ret;
	}	
    
    public boolean isVersionFile()
    {
        return versionFile;
    }

    /**
     * Copied into the writer only in createMediaWriter, so a change affects only the next writer
     * created.
     */
    public void setVersionFile(boolean versionFile)
    {
        this.versionFile = versionFile;
    }

    public boolean isWaitForVideoKeyFrame()
    {
        return waitForVideoKeyFrame;
    }

    public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
    {
        this.waitForVideoKeyFrame = waitForVideoKeyFrame;
    }

    /**
     * Reads and writes of both codec ids go through codecLock, so a caller sees the latest value
     * set by a packet handler or a setter.
     */
    public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			audioCodecId = codecId;
		}
	}

}
