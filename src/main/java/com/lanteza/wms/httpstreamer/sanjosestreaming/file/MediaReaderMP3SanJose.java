/*
 * Extends the MP3 reader so a file can be served in fixed-length fragments. indexFile splits the
 * play window into blocks of indexBlockMs and records them on the index item, and fillChunk later
 * reads the MP3 frames of one such block into a chunk. Both methods hold the inherited lock while
 * they use the reader position (currentSample, bitstream), so the two do not interleave on one
 * reader. Property overrides are read once, on the first indexFile call, before any block lengths
 * are computed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int retryIntervalMs = 500;
	/**
	 * Length of each index block in milliseconds. fillChunk also uses half of it as the tolerance
	 * before it seeks.
	 */
	private int indexBlockMs = 10000;
	/**
	 * True until loadProperties has run once, then cleared. Later calls skip the lookup even when
	 * no application context was available the first time.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = item.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();			
				
				// Each setting is read first from the context properties and then from the
				// application's HTTP streamer properties, with the previous value as the default.
				// An application-level value therefore overrides a context-level one, and a key
				// missing from both keeps the built-in default.
				retryIntervalMs = props.getPropertyInt(JSON.regionMatches("", 63 * 49), retryIntervalMs);
				retryIntervalMs = appProps.getPropertyInt(Base64.toString(-65 - -3, ""), retryIntervalMs);
				
				indexBlockMs = props.getPropertyInt(Base64.toString(-43 - 57, ""), indexBlockMs);
				indexBlockMs = appProps.getPropertyInt(Base64.toString(640 / 195, ""), indexBlockMs);
			}
			
			propertiesLoaded = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadProperties(item);
		
		synchronized(lock)
		{
			
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				
				String mimeType = Base64.toString(7 * 43, "");
				
				// A null metadata string leaves the item's existing metadata unchanged.
				if (metaData != null)
					item.setMetaData(metaData);
				
				item.setDuration(duration);
				item.setMimeType(mimeType);

				if (streamSize > 0 && duration > 0)
				{
					// Bits per second from bytes and milliseconds. For example, 1,000,000 bytes
					// over 62,500 ms gives 8,000,000,000 / 62,500 = 128,000. The guard avoids
					// dividing by a zero duration.
					item.setCalculatedBitrate((int)(8*1000*streamSize/duration));
				}
				
				long lastTimecode;
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				
				long currentTimecode = 0;
				// The play window runs from playStart (when positive) to the file duration, or to
				// playStart+playDuration when that is shorter.
				if (playStart > 0)
					currentTimecode = playStart;
				
				lastTimecode = duration;
				if (playDuration > 0)
					lastTimecode = Math.min(duration, playStart+playDuration);

				int idx = 0;
				// For example, with duration 25000, block 10000 and start 0, this yields
				// [0,10000), [10000,20000) and a shortened [20000,25000). If the start is at or
				// past the end, the break fires on the first pass and no blocks are added.
				do
				{
					long currentDurationMs = indexBlockMs;
					
					if ((currentTimecode+currentDurationMs) > lastTimecode)
						currentDurationMs = lastTimecode-currentTimecode;
					
					if (currentDurationMs <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
					
					idx++;
					// Block numbers start at 1.
					indexItem.setIndex(idx);
					indexItem.setStartTimecode(currentTimecode);
					indexItem.setStopTimecode(currentTimecode+currentDurationMs);
					// These audio-only blocks get -1 for both video sample fields.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					item.addIndexItem(indexItem);

					currentTimecode+=currentDurationMs;
				} while(currentTimecode < lastTimecode);
				
				// register streamInfo
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Registers the stream's length and its duration converted from milliseconds
					// to seconds with the session, under the stream name.
					HTTPStreamerFileInfo streamInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(item.getStreamName(), streamInfo);
				}
				
			}
			catch(Exception e)
			{
				// Any failure is only logged, so the item may keep the blocks added before the
				// exception.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.toString(39 + 69, "")+e.toString());
			}
		}

	}
	
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{		
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
				chunk.setStreamMode(2);

		        long currentTimecode = sample2TC(currentSample);
		        
	    		// The reader continues sequentially when its position lies in [start, start +
	    		// indexBlockMs/2). Otherwise it seeks. For example, with block 10000 and start
	    		// 20000, a position of 24000 reads on, while 25000 or 19000 triggers a seek.
	    		if (currentTimecode < startTimecode || currentTimecode >= (startTimecode+indexBlockMs/2))
	    		{
	    			PlaylistSeekResult seekResult = seek(startTimecode,3);
	    			// If the seek returns null, reading continues from the current position.
	    			if (seekResult != null)
	    			{
	    				setStreamPosition(seekResult.getStreamPos());
	    				
	    				currentTimecode = sample2TC(currentSample);
	    			}
	    		}

		        // Frames are read until the sample-derived timecode reaches the block's stop time,
		        // or the bitstream runs out.
		        do
		        {
			        if ((h = bitstream.readFrame()) == null)
			               break;
			    	
			    	if (bitstream.framesize <= 0)
			    	{
			    		// bitrateErrorSent limits this error to one log line per reader, however
			    		// many chunks hit a bad frame.
			    		if (!bitrateErrorSent)
			    		{
			    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(33 * 27, "")+bitstream.framesize+JSON.regionMatches("", 11 * 7));
			    			bitrateErrorSent = true;
			    		}
			    		// no valid frame: stop filling this chunk
			    		break;
			    	}

		    		if ((bitstream.framesize + 5) > 0)
		    		{
		    			// Each frame is laid out as one packet header byte, then the sync header,
		    			// then the frame bytes. It is wrapped as an RTMP message of type 8 (audio)
		    			// stamped with the frame's timecode.
		    			byte[] frameData = new byte[1+syncHeader.length+bitstream.framesize];

		    			h.getSyncHeader(syncHeader);

		    			int offset = 0;
		    			frameData[offset++] = packetHeader[0];
		    			System.arraycopy(syncHeader, 0, frameData, offset, syncHeader.length);
		    			offset += syncHeader.length;
		    			System.arraycopy(bitstream.frame_bytes, 0, frameData, offset, bitstream.framesize);
		    			offset += bitstream.framesize;

		    			chunk.addRTMPHeader(8,frameData.length, currentTimecode);
		    			chunk.addBlock(frameData, 0, frameData.length);
		    			chunk.addRTMPFooter(frameData.length);
		    		}

			        // The frame is closed before the position advances, so the next readFrame
			        // starts on the following frame.
			        bitstream.closeFrame();

		    		// Time advances by samplesPerFrame samples per frame, converted back to a
		    		// timecode for the loop test.
		    		currentSample+=samplesPerFrame;
		    		
		    		currentTimecode = sample2TC(currentSample);
		        } while(currentTimecode<stopTimecode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.regionMatches("", 117 - 114)+e.toString());
				e.printStackTrace();
			}			
		}
	}
}
