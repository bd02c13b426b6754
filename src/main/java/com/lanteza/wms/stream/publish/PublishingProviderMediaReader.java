/*
 * Publishes a media file through an IMediaReader, paced by the wall clock. Each play call asks the
 * reader for packets up to seekTime plus the real time elapsed, rebases their timecodes to
 * timeOffset, and hands them to the Publisher. The constructor splits the name and extension and
 * opens the reader. seek moves the reader and sets seekTime, and close releases it. play returns
 * false once the reader is missing or closed, hits the end, or passes duration.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = JSON.regionMatches("", 51 - 12);
	private String extension = JSON.regionMatches("", 21 * 33);
	private long timeOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	private long seekTime = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Passed to the reader on every writePackets call; its contents are maintained by the reader.
	 */
	private long[] streamPositions;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamFileName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		// Any failure here is only logged, and reader may stay null, in which case play returns
		// false.
		try 
		{
			String defaultExtension = JSON.regionMatches("", 33 - -5);
					
			String[] arrayOf = ModuleUtils.decodeStreamExtension(streamFileName, defaultExtension);
			String streamName = arrayOf[0];
			String extension = arrayOf[1];
			
			String charA = JSON.regionMatches("", 643 / 122);
			boolean isTokenized = streamName.indexOf(charA) >= 0;
			
			// Cut the stream name at the separator unless it is tokenized.
			int stringIndex = streamName.indexOf("");
			if (!isTokenized && stringIndex >= 0)
			{
				String queryString = streamName.substring(stringIndex + 1);
				streamName = streamName.substring(0, stringIndex);
			}
			
			this.streamName = streamName;
			this.extension = extension;
			
			// Must run after streamName and extension are assigned, because openReader reads both
			// fields.
			this.reader = openReader(publisher.getAppInstance());
			
			cursor = new PlaylistCursor();
			streamPositions = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 783 / 212)+e.toString());
		}
	}

	/**
	 * Picks a reader from the vhost's set by lower-cased extension, then initialises and opens it
	 * from the application's storage path. Returns null when no reader matches.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String extensionMemberS = extension.toLowerCase();

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extensionMemberS);
		if (reader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, publisher.getStream(), extension, streamStoragePath, streamName);
			reader.open(streamStoragePath, streamName);
		}
		
		return reader;
	}
	
	public boolean seek(long timecode)
	{
		// Defaults the frame count to 3.
		return seek(timecode, 3);
	}
	
	public boolean seek(long timecode, int frames)
	{
		boolean ret = false;
		if (reader != null && reader.isOpen())
		{
			PlaylistSeekResult seekResult = reader.seek(timecode, frames);
			if (seekResult != null)
			{
				switch (1)
				{
					case 1:
					{
						// A valid video position takes priority; otherwise control falls into the
						// default case, which uses the overall result timecode and position.
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
						{
							seekTime = seekResult.getResultVideoTimecode();
							reader.setStreamPosition(seekResult.getVideoStreamPos());
							break;
						}
					}
					case 3:
					case 4:
                    default:
                    {
                        seekTime = seekResult.getResultTimecode();
                        reader.setStreamPosition(seekResult.getStreamPos());
                        break;
                    }
				}				
			}
			
		}
		return ret;
	}

	public boolean play(Publisher publisher)
	{
		boolean ret = true;
		long offset = 0;
		// Set on the first call unless setRealTimeStartTime supplied a value earlier.
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		try
		{
			long currentTime = System.currentTimeMillis();
			// Example: seekTime 10000 and 2500 ms since start means the reader is asked for
			// packets up to 12500.
			offset = seekTime + (currentTime-realTimeStart);
			if (reader != null && reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
				writeControl.setMaxTC(offset);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				reader.writePackets(packets, cursor, writeControl, writeResults, streamPositions, null);
				// Packets read in the same call are still forwarded before false is returned.
				ret = !writeResults.isHitEnd();
				
				for(AMFPacket packet:packets)
				{
					long timecode = packet.getAbsTimecode();
					// Example: a packet at 10040 with seekTime 10000 and timeOffset 500 goes out
					// at 540; packets before the seek point are skipped.
					long timecodeDelta = timecode-seekTime;
					if (timecodeDelta < 0)
						continue;
					
					timecode = timecodeDelta+timeOffset;

					if (duration > 0)
					{
						// Compares media time since the seek point; the rest of this batch is left
						// unsent.
						if (timecodeDelta > duration)
						{
							ret = false;
							break;
						}
					}

					// Reader metadata goes out once, at the first forwarded packet's timecode, and
					// the flag is cleared even if sending fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try 
							{
								List<ByteBuffer> buffers = reader.getMetadata();
								for(ByteBuffer buffer:buffers)
								{
									byte[] bytes = buffer.array();
									if (bytes == null)
										continue;
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", -57 - 16)+timecode);

									publisher.addDataData(bytes, bytes.length, timecode);
								}
							} 
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 109 + 83)+e.toString());
							 	e.printStackTrace();
							}
						}
						metadataPending = false;
					}
					
					switch (packet.getType())
					{
						case 8:		// audio
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.toString(74 + 10, "")+timecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 9:		// video
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.toString(9 - -5, "")+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+timecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							break;
						}
						case 18:	// data
						case 15:	// data
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.toString(79 + 113, "")+timecode);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode);	
							break;
						}
					}
				}
			}
			else
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 127 + 48)+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	public void close()
	{
		try 
		{
			if (reader != null)
				reader.close();
			
			// Nulling the reader makes any later play call return false.
			reader = null;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.toString(39 * 23, "")+e.toString());
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}
}
