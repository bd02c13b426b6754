/*
 * Turns an MP3 file, read through the MP3 reader base class, into Cupertino index entries and
 * chunks. indexFile fills the index once: stream mode, codec info, one attached picture as an ID3
 * header frame, the average bitrate, the duration and a list of fixed-length time slices.
 * fillChunk later fills one slice: it seeks if needed, wraps MP3 frames as audio packets and hands
 * them to a chunker that is built on first use. Both methods hold the inherited lock because they
 * share the reader position (currentSample, bitstream). Settings loaded by the first indexFile
 * call are copied into the chunker only when it is built, so indexFile should run before the first
 * fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int pollIntervalMs = 500;
    /**
     * Length of each index slice in milliseconds; fillChunk also uses half of it as the tolerance
     * before it seeks.
     */
    private int indexItemDurationMs = 10000;
    private int audioGroupCount = 3;
    /**
     * Built on the first fillChunk call by getChunker and reused for every later chunk of this
     * reader.
     */
    private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True while properties still need reading; loadProperties clears it, so the lookups run only
	 * once per reader.
	 */
	private boolean propertiesLoaded = true;
	private boolean layerLogged = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, stream mode 1 is used instead of 2, both in the index and in each chunk.
	 */
	private boolean packetizeAllStreamsAsTS = false;
    
	/**
	 * Reads settings once. The two flags come only from a Cupertino streamer context. Each numeric
	 * setting is read from application properties and then from HTTP streamer properties, each
	 * lookup using the current value as its default, so a key that is present overrides every
	 * earlier lookup and a missing key keeps the value.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex)
	{
		if (propertiesLoaded)
		{
	    	IHTTPStreamerApplicationContext appCtx = httpStreamerCupertinoIndex.getApplicationContext();

	    	if (appCtx != null)
	    	{
	    		if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
	    			enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
	    			onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
	    		}
	    		
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties propsHTTPStreamer = appCtx.getAppInstance().getHTTPStreamerProperties();
		
				// Each setting is looked up under two keys; the second pair runs later, so it wins
				// when its keys are set.
				pollIntervalMs = appProps.getPropertyInt(Base64.toString(57, ""), pollIntervalMs);
				pollIntervalMs = propsHTTPStreamer.getPropertyInt(Base64.toString(6, ""), pollIntervalMs);
		
				pollIntervalMs = appProps.getPropertyInt(JSON.regionMatches("", 27), pollIntervalMs);
				pollIntervalMs = propsHTTPStreamer.getPropertyInt(JSON.regionMatches("", 4), pollIntervalMs);
		
				indexItemDurationMs = appProps.getPropertyInt(Base64.toString(817, ""), indexItemDurationMs);
				indexItemDurationMs = propsHTTPStreamer.getPropertyInt(Base64.toString(705, ""), indexItemDurationMs);
				
				indexItemDurationMs = appProps.getPropertyInt(Base64.toString(3, ""), indexItemDurationMs);
				indexItemDurationMs = propsHTTPStreamer.getPropertyInt(JSON.regionMatches("", 1159), indexItemDurationMs);
		
				audioGroupCount = appProps.getPropertyInt(JSON.regionMatches("", 3), audioGroupCount);
				audioGroupCount = propsHTTPStreamer.getPropertyInt(JSON.regionMatches("", 5), audioGroupCount);
				
				audioGroupCount = appProps.getPropertyInt(Base64.toString(4, ""), audioGroupCount);
				audioGroupCount = propsHTTPStreamer.getPropertyInt(JSON.regionMatches("", -54), audioGroupCount);
		
				// Unlike the settings above, this one is read from application properties only.
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(JSON.regionMatches("", 67), packetizeAllStreamsAsTS);
	    	}
			
			// Cleared even when there is no context, so a reader without a context keeps the field
			// defaults for good.
			propertiesLoaded = false;
		}
	}
	
    public void indexFile(IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex)
    {
    	loadProperties(httpStreamerCupertinoIndex);
    	
        synchronized (lock)
        {
        	try
	        {
				// Same mode choice as in fillChunk, so the index and its chunks agree.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
	        	httpStreamerCupertinoIndex.setStreamMode(streamMode);
	        	httpStreamerCupertinoIndex.setAudioCodec(2);
    		      	
	        	// add attached picture
	        	if (attachedPictures.size() > 0)
	        	{
	        		// find the best image
	        		ID3V2FrameAttachedPicture mainID3Frame = null;
	        		
	        		// A lone picture is used whatever its picture type.
	        		if (attachedPictures.size() == 1 && mainID3Frame == null)
	        		{
	        			Iterator iterator = attachedPictures.values().iterator();
	        			if (iterator.hasNext())
	        				mainID3Frame = (ID3V2FrameAttachedPicture)iterator.next();
	        		}
	        		// picture types 16 (screen capture) and 3 (front cover) are preferred
	        		if (mainID3Frame == null)
	        			mainID3Frame = attachedPictures.get(new Integer(16));
	        		if (mainID3Frame == null) 
	        			mainID3Frame = attachedPictures.get(new Integer(3));
	        		// With several pictures and neither preferred type present, the first value
	        		// the map's iterator returns is used.
	        		if (mainID3Frame == null)
	        		{
	        			Iterator iterator = attachedPictures.values().iterator();
	        			if (iterator.hasNext())
	        				mainID3Frame = (ID3V2FrameAttachedPicture)iterator.next();
	        		}
	        		
	        		if (mainID3Frame != null)
	        		{
	        			ID3Frames id3FrameHeader = httpStreamerCupertinoIndex.getID3FramesHeader();
	        			if (id3FrameHeader != null)
	        			{
	        				int size = mainID3Frame.getSize();
	        				// Pictures of 256 KiB (262144 bytes) or more are left out of the
	        				// header and only logged.
	        				if (size < 256 * 1024)
	        					id3FrameHeader.putFrame(mainID3Frame);
	        				else
	        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 22)+stream.getContextStr()+JSON.regionMatches("", 4)+size);
	        			}
	        		}
	        	}
	
	        	// set stream specific properties for the m3u8 index file
	    		double duration = (double)this.duration / 1000.0;
	    		// The guard avoids dividing by zero. Example: 4,000,000 bytes over a duration of
	    		// 240000 ms gives 32,000,000 / 240 = 133333 bits per second.
	    		if (duration > 0.0 && this.streamSize > 0)
	    		{
	    			int audioBitrate = (int)Math.round((double)(streamSize * 8) / duration);
	    			httpStreamerCupertinoIndex.setAudioBitrate(audioBitrate);
	    		}
	    		httpStreamerCupertinoIndex.setDuration(duration);
	    		
	    		MediaCodecInfoAudio mediaUtilCodecInfo = httpStreamerCupertinoIndex.getCodecInfoAudio();
	    		mediaUtilCodecInfo.setAudioChannels(channels);
	    		mediaUtilCodecInfo.setAudioSampleFrequency(frequency);
	    		mediaUtilCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
	    		mediaUtilCodecInfo.setCodecId(2);
	    		
	            // The object type comes from the layers reported by the reader; the log below
	            // checks it against 34.
	            int audioObjectType = MP3Utils.layerToObjectType(layers);
				mediaUtilCodecInfo.setAudioObjectType(audioObjectType);
	    		
	            String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mediaUtilCodecInfo, 1);
	            
	            // audio object type 34 is MPEG-1/2 Layer-3
	            if (mediaUtilCodecInfo.getAudioObjectType() != 34)
	            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.toString(1037, "")+stream.getContextStr()+JSON.regionMatches("", 903)+codecs+JSON.regionMatches("", 1215)+mediaUtilCodecInfo.toString());
	    		else
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 70)+stream.getContextStr()+JSON.regionMatches("", -92)+codecs+JSON.regionMatches("", 41)+mediaUtilCodecInfo.toString());
	    		
	
	    		// Builds the play window. Example: duration 60000, playStart 5000, playDuration 0
	    		// gives 5000 to 60000; with playDuration 30000 the stop becomes min(60000, 35000)
	    		// = 35000.
	    		long playStart = httpStreamerCupertinoIndex.getPlayStart();
	    		long playDuration = httpStreamerCupertinoIndex.getPlayDuration();
	    		
	    		long startTime = 0;
	    		long stopTime = this.duration;
	    		if (playStart > 0)
	    			startTime = playStart;
	    		if (playDuration > 0)
	    			stopTime = Math.min(this.duration, playStart + playDuration);
	    		
	    		long itemStartTime = startTime;
	    		int itemIndex = 0;
	    		// Cuts the window into slices of indexItemDurationMs, with a shorter last slice.
	    		// Example: 10000 ms slices over 0 to 25000 give item 1 from 0 to 10000, item 2
	    		// from 10000 to 20000 and item 3 from 20000 to 25000. Numbering starts at 1. If
	    		// the start is not before the stop, the first pass breaks out and no item is
	    		// added.
	    		do
	    		{
	    			long thisIndexDurationMS = indexItemDurationMs;
	    			if ((itemStartTime + thisIndexDurationMS) > stopTime)
	    				thisIndexDurationMS = stopTime - itemStartTime;
	    			if (thisIndexDurationMS <= 0)
	    				break;
	    			
	            	// The H264 item type is reused for audio; the video sample fields are set to
	            	// -1 because there are no video samples.
	            	HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
	
	            	itemIndex++;
	            	indexItem.setIndex(itemIndex);
	            	indexItem.setStartTimecode(itemStartTime);
	            	indexItem.setStopTimecode(itemStartTime+thisIndexDurationMS);
	            	indexItem.setStartVideoSample(-1);
	            	indexItem.setLastVideoSample(-1);
	    			
	    			httpStreamerCupertinoIndex.addIndexItem(indexItem);
	    			
	    			itemStartTime += thisIndexDurationMS;
	    		} while (itemStartTime < stopTime);
	
	            IHTTPStreamerSession httpSession = httpStreamerCupertinoIndex.getHttpStreamerSession();
	            if (httpSession != null)
	            {
	            	// File info is stored under the stream name, with the duration converted to
	            	// seconds.
	            	HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(httpStreamerCupertinoIndex.getStreamName(), length, (double)this.duration / 1000.0);
	            	httpSession.putFileInfo(httpStreamerCupertinoIndex.getStreamName(), httpStreamerFileInfo);
	            }
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.toString(5, "")+e.toString());
	        }
        }
    }
    
    /**
     * Settings are copied only when the chunker is created; later field changes, such as
     * setOnChunkStartResetCounter, do not reach an existing chunker.
     */
    private final LiveStreamPacketizerCupertinoChunker getChunker()
    {
    	if (chunker == null)
    	{
    		chunker = new LiveStreamPacketizerCupertinoChunker();
    		chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
    		chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
    	}
    	
    	return chunker;
    }
	
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean wholeFile, ID3Frames id3FrameHeader, ID3Frames id3FrameChunk, ICupertinoEncryptor encyptionItem)
    {
    	synchronized (lock)
    	{
	    	try
	    	{
		    	LiveStreamPacketizerCupertinoChunker chunker = getChunker();
		
		    	long startTime = indexItem.getStartTimecode();
		    	long stopTime = indexItem.getStopTimecode();
		    	
		    	// set the start and duration of the chunk
		    	chunk.setStartTimecode(startTime);
		    	chunk.setDuration(stopTime - startTime);
		    	int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
		    	chunk.setStreamMode(streamMode);
	    	
		    	// Both times are derived from currentSample, which a previous chunk may have left
		    	// just after its slice.
		    	long fileTrackTime = sample2TC(currentSample);
		    	long refPTS90kHz = sample290(currentSample);
		    	// Reading simply continues when the reader is inside the first half of the slice.
		    	// Example: a slice starting at 20000 with 10000 ms slices accepts 20000 to 24999;
		    	// anything else triggers seek(startTime, 3).
		    	if (fileTrackTime < startTime|| fileTrackTime >= startTime + (indexItemDurationMs / 2))
		    	{
			    	PlaylistSeekResult seekInfo = seek(startTime, 3);
			    	// If the seek returns null, reading continues from the current position.
			    	if (seekInfo != null)
			    	{
			    		setStreamPosition(seekInfo.getStreamPos());
			    		
			    		fileTrackTime = sample2TC(currentSample);
			    		refPTS90kHz = sample290(currentSample);
			    	}
		    	}
		    	
		    	List<CupertinoPacketHolder> packetHolderArray = new ArrayList<CupertinoPacketHolder>();
		        // Reads until the file ends, a frame size is invalid, or the timecode reaches
		        // stopTime. That test runs only after each packet is added, so the first packet is
		        // never skipped.
		        while ((h = bitstream.readFrame()) != null)
		        {
		        	// A non-positive frame size ends this chunk; the error is logged only once per
		        	// reader through bitrateErrorSent.
		        	if (bitstream.framesize <= 0)
		        	{
		        		if (!bitrateErrorSent)
		        		{
		            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(127, "")+bitstream.framesize+JSON.regionMatches("", 124));
		        			bitrateErrorSent = true;
		        		}
		        		break;
		        	}
		
		            // 1 byte for packet header, 4 bytes for the sync header
		        	int packetSize = bitstream.framesize + 5;
		            if (packetSize > 0)
		            {
			            if (layerLogged)
			            {
			            	int objectType = MP3Utils.layerToObjectType(h.layer());
			            	String layerMessage = Base64.toString(124, "")+objectType;
			            	layerLogged = false;
			            }
			
			            // 8 is the audio packet type
			        	AMFPacket audioPacket = new AMFPacket(8, 0, packetSize);
			            // Each packet carries its millisecond timecode, and the holder keeps the
			            // matching 90 kHz reference for the chunker.
			            audioPacket.setAbsTimecode(fileTrackTime);
			        	packetHolderArray.add(new CupertinoPacketHolder(audioPacket, refPTS90kHz));
			        	
			            byte[] dst = audioPacket.getData();
			            int dstPos = 0;
			
			            // Packet layout: one header byte, then the sync header, then the frame
			            // bytes.
			            h.getSyncHeader(syncHeader);
			
			            // the first byte is the packet payload header
			        	dst[dstPos] = packetHeader[0];
			        	dstPos++;
			        	
			        	System.arraycopy(syncHeader, 0, dst, dstPos, syncHeader.length);
			        	dstPos += syncHeader.length;        	
			        	System.arraycopy(bitstream.frame_bytes, 0, dst, dstPos, bitstream.framesize);
			        	dstPos += bitstream.framesize;
		            }
		            
		            // next packet
		        	bitstream.closeFrame();
		        	
		        	// Moves one frame forward and recomputes both times for the next packet and
		        	// for the stopTime test.
		        	currentSample += samplesPerFrame;
		        	fileTrackTime = sample2TC(currentSample);
		        	refPTS90kHz = sample290(currentSample);
		        	
		        	if (fileTrackTime >= stopTime)
		        		break;
		        }
		        
		        // The collected list goes to the chunker even when it is empty, together with both
		        // ID3 frame sets and the encryption item.
		        chunker.fillChunk(httpStreamerApplicationContext, httpStreamerCupertinoIndex, indexItem, wholeFile, chunk, packetHolderArray, -1, 2, id3FrameHeader, id3FrameChunk, encyptionItem);
	    	}
	    	catch(Exception e)
	    	{
	    		// On an exception the chunk keeps the start, duration and mode set above, but the
	    		// chunker is never called.
	    		WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.regionMatches("", 2035)+e.toString());
	    		e.printStackTrace();
	    	}
    	}
    }
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	/**
	 * Has an effect on chunks only if it is set before getChunker first builds the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}


}
