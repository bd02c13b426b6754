/*
 * Writes batches of stream packets to an FLV file, either starting a fresh file or appending to
 * one that already exists. On the first batch of a write (newWrite) it picks append, versioning or
 * delete, resets the running timecodes and, for a fresh file, writes a header followed by an empty
 * audio chunk. The header is either the stream's own metadata packet, topped up with default and
 * extra properties, or a generated one. Later batches always open the file in append mode. When
 * waiting for a video key frame, packets are interleaved and filtered here with timecodes rebased
 * to the first written frame; otherwise writing is handed to FLVUtils.writePackets, and on the
 * last pass the duration is stored in the file and the application is notified.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes, all reset to the start timecode on a new write and passed to
	 * FLVUtils on every batch; when key-frame mode is off, their largest value becomes the
	 * duration, and index 0 also times the empty audio chunk.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in key-frame mode, used as the duration there.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in key-frame mode: the existing file's last timecode
	 * when appending, otherwise 0.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * Set once the first audio, video or data packet is written in key-frame mode; firstFrameTC
	 * then holds that packet's timecode so later packets are shifted to start at zero.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest codec-config packets seen while frames were being skipped, held back and written just
	 * before the next packet that is written.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset to true on each new write and cleared after the completion notice, so that notice is
	 * sent at most once per write.
	 */
	protected boolean notifyWriteComplete = true;
	private long firstFrameTC = 0;
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	/**
	 * The list arguments run in parallel, one entry per packet; newWrite marks the first batch of
	 * a write and lastPass the final one.
	 */
	public void writePackets(List dataBuffers, List types, List headers, List timecodes, List flags, List sizes, List extras, boolean newWrite, boolean lastPass)
	{
		long startTC = 0;
		
		File file = parent.getStreamFileForWrite();
		boolean bAppend = parent.isAppend();

		if (newWrite)
		{
			if (file.exists())
	        {
	        	if (bAppend)
		        {
	        		// Appending continues from the last timecode already in the file, so new
	        		// packets follow the old ones without a gap.
	        		startTC = FLVUtils.getLastTC(file);
		        }
	        	else if (versionFile)
	        	{
	    			FileUtils.versionFile(file);		                			
	        	}
		        else
		        {
		        	try
		        	{
		        		file.delete();		        		
		        	}
		        	catch (Exception e)
		        	{}
		        } 
	        }
	        else
	        {
	        	// With no existing file, append is dropped so the file is created fresh and gets a
	        	// header below.
	        	bAppend = false;
	        }
        
	        currentTCs[0] = startTC;
	        currentTCs[1] = startTC;
	        currentTCs[2] = startTC;
	        waitForKeyStartTC = startTC;
			notifyWriteComplete = true;
	    }
		else
		{
			// Every batch after the first adds to what earlier batches wrote.
			bAppend = true;
		}
		
		if (newWrite && waitForVideoKeyFrame)
		{
			// Audio is held back as well only when this first batch lists more than two types.
			audioWaitForVideoKeyFrame = types.size() > 2;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			// These checks only log warnings; the stream below is still opened, and any failure
			// ends in the outer catch.
			if (file.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.toString(147, "") + file.getPath());
			else if (!file.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.toString(0x34 - -0x2a, "") + file.getParentFile().getPath());
			else if (file.exists())
			{
				if (!file.canWrite())
					WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.toString(325, "") + file.getPath());
			}

			FileOutputStream fileout = new FileOutputStream(file, bAppend);
			
			if (newWrite)
			{
				String contentCreator = null;
				int videoWidth = -1;
				int videoHeight = -1;
				
				if (!bAppend)
		        {
					boolean shouldWriteHeader = true;
					
					// The first header buffer is tried as a metadata packet; if it qualifies it
					// becomes the file's script tag and is removed from headers, sizes and extras
					// so it is not written again with the packets.
					if (headers.size() > 0)
					{
						try
						{
							boolean foundMetaData = true;
							
							ByteBuffer metaBuffer = (ByteBuffer)headers.get(0);
							if (metaBuffer != null)
							{
								AMFDataList metaData = new AMFDataList(metaBuffer);
								if (metaData != null && metaData.size() >= 2)
								{
									String metaDataType = metaData.getString(0);
									if (metaDataType != null)
									{
										// A leading entry matching this string is dropped so the
										// next entry is checked as the metadata type.
										if (metaDataType.equalsIgnoreCase(Base64.toString(0x31 - 0x29, "")))
										{
											metaData.remove(0);
											metaDataType = metaData.getString(0);
										}
										
										foundMetaData = metaDataType.equalsIgnoreCase(JSON.regionMatches("", 473));
									
										if (foundMetaData)
										{
											// If the second element is not a mixed array, the cast
											// throws, the catch below swallows it, and
											// shouldWriteHeader stays true so a generated header
											// is written instead.
											AMFDataMixedArray props = (AMFDataMixedArray)metaData.get(1);
											if (props != null)
											{
												// Each default is added only when the key is absent,
												// so values already in the stream's metadata win.
												if (!props.containsKey(JSON.regionMatches("", 1485)))
												{
										            AMFDataItem metaItem = new AMFDataItem(0.0);
										            props.put(JSON.regionMatches("", 5), metaItem);
												}
												
												if (!props.containsKey(Base64.toString(5, "")))
												{
													Date d = new Date();
										            FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.toString(2079, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
										            String dateCreated = dateFormat.format(d);
										            AMFDataItem metaItem = new AMFDataItem(dateCreated);
										            props.put(JSON.regionMatches("", 35), metaItem);
												}
												
												if (!props.containsKey(JSON.regionMatches("", 169)))
												{
													if (videoWidth >= 0)
													{
														AMFDataItem metaItem = new AMFDataItem(videoWidth);
											            props.put(Base64.toString(74, ""), metaItem);
													}
												}
												
												if (!props.containsKey(Base64.toString(1269, "")))
												{
													if (videoHeight >= 0)
													{
														AMFDataItem metaItem = new AMFDataItem(videoHeight);
											            props.put(JSON.regionMatches("", 59), metaItem);
													}
												}

												if (!props.containsKey(Base64.toString(253, "")))
												{
													if (contentCreator != null)
													{
														AMFDataItem metaItem = new AMFDataItem(contentCreator);
											            props.put(Base64.toString(87, ""), metaItem);
													}
												}					            

												// The application gets a chance to add entries to
												// extraMetadata before they are merged.
												if (parent != null)
												{
								        			IApplicationInstance appInstance = parent.getStreams().getAppInstance();
								        			appInstance.notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);			        				
												}
												
												if (extraMetadata != null)
												{
													Set<String> keys = extraMetadata.keySet();
													Object[] params = new Object[1];
													// Each extra value is converted to AMF and put under
													// its key, replacing any property of the same name.
													for (String key : keys)
													{
														params[0] = extraMetadata.get(key);
	            	                                	AMFData[] inParams = AMFUtils.convertParams(params);
	    									            if (inParams != null)
	    									            	props.put(key, inParams[0]);            	                                	
													}
												}
												
									            // 0x12 (18) is the FLV script-data tag type.
									            int type = 0x12;
									            byte[] data = metaData.serialize();
												int dataLength = data.length;

												// The metadata tag is written at timecode 0,
												// directly after the short header.
												FLVUtils.writeShortHeader(fileout);
												FLVUtils.writeChunk(fileout, ByteBuffer.wrap(data), dataLength, 0, (byte)type);
												shouldWriteHeader = false;
												
											    headers.remove(0);
											    sizes.remove(0);
											    if (extras != null)
											    	extras.remove(0);
										    }
										}
									}
								}
							}
						}
						catch (Exception e) {}
					}
		        	
		        	if (shouldWriteHeader)
		        		FLVUtils.writeHeader(fileout, 0.0d, videoHeight, videoWidth, contentCreator, extraMetadata);
		        	
		        	// An empty audio tag (type 8) at the start timecode is written unless the
		        	// first queued packet is already empty at timecode 0; for example, a first
		        	// buffer with limit 0 and timecode 0 skips it.
		        	boolean bWriteZeroByte = true;
			        if (dataBuffers.size() != 0)
			        {
				        ByteBuffer buf = (ByteBuffer)dataBuffers.get(0);
						long timecode = (Long)timecodes.get(0);	        
		
						
				        if (timecode == 0 && buf.limit() == 0)
				        	bWriteZeroByte = false;
			        }
			        
			        if (bWriteZeroByte)
			        	FLVUtils.writeChunk(fileout, null, 0, currentTCs[0], (byte)0x08);
			    }
			}
			
			if (waitForKeyFrameMode)
			{				
				// All packets are merged into one ordered list and the caller's lists are emptied,
				// so nothing is written twice.
				List<AMFPacket> packets = FLVUtils.interleavePackets(dataBuffers, types, headers, timecodes, flags, sizes, extras, currentTCs);
	
				dataBuffers.clear();
				types.clear();
				headers.clear();
				timecodes.clear();
				flags.clear();
				sizes.clear();
				if (extras != null)
					extras.clear();
				
				for(AMFPacket packet : packets)
				{
					// Timecodes are made relative to the first written frame and clamped at zero;
					// before that frame firstFrameTC is 0, so the absolute value is used.
					long timecode = packet.getAbsTimecode() - firstFrameTC;
					if (timecode < 0)
						timecode = 0;
					
					int dataLength = packet.getSize();
					int type = packet.getType();
	
					int firstByte = 0;
					if (dataLength > 0)
						firstByte = packet.getFirstByte();
	
					if (type == 8) 
					{
						// While audio waits for the key frame it is dropped, but an AAC sequence
						// header (codec 10, second byte 0) is kept so the decoder can still start.
						if (audioWaitForVideoKeyFrame)
						{
					        if (dataLength > 1)
					        {
					        	int audioCodec =  FLVUtils.getAudioCodec(firstByte);
					        	int secondByte = packet.getSecondByte();
					        	if (audioCodec == 10 && secondByte == 0)
					        	{
					        		audioCodecConfig = packet;
					        	}
					        }
					        
					        continue; // Skip audio packets until we hit a video key frame
						}
						
						if (!hitFirstRealFrame)
						{
							// Example: a first written frame at 5000 ms sets firstFrameTC to 5000
							// and goes out at waitForKeyStartTC; a later packet at 5040 is written
							// at 40 plus that offset.
							firstFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						if (audioCodecConfig != null)
						{
							// The held audio config is written at the same timecode, ahead of the
							// first audio frame.
							writePacket(fileout, audioCodecConfig, timecode+waitForKeyStartTC);
							audioCodecConfig = null;
						}
						
						writePacket(fileout, packet, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					} 
					else if (type == 9) 
					{
						if (dataLength >= 2)
						{
							int secondByte = packet.getSecondByte();
							// skip two-byte video command packets
							if (dataLength == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
								continue;
						}
						
						boolean bKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	
						// Until the first key frame, non-key video is dropped, keeping only the
						// latest AVC sequence header (codec 7, second byte 0); the key frame ends
						// gating for both audio and video.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!bKeyFrame)
							{
						        if (dataLength > 1)
						        {
						        	int videoCodec = FLVUtils.getVideoCodec(firstByte);
						        	int secondByte = packet.getSecondByte();
						        	if (videoCodec == 7 && secondByte == 0)
						        	{
							        	videoCodecConfig = packet;
						        	}
						        }

								continue; // Skip video packets until we hit a video key frame
							}
							
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
						
						if (!hitFirstRealFrame)
						{
							firstFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(fileout, videoCodecConfig, timecode+waitForKeyStartTC);
							videoCodecConfig = null;
						}
	
						writePacket(fileout, packet, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					} 
					else if (type == 18 || type == 15)
					{
						if (!hitFirstRealFrame)
						{
							firstFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						AMFPacket outPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+waitForKeyStartTC);
						
						if (outPacket != null)
							packet = outPacket;
	
						writePacket(fileout, packet, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// Without key-frame mode, FLVUtils writes the packets itself, using this callback
				// to adjust timecodes inside data packets.
				IFLVWriterAdjustTimecode timecodeFixer = new IFLVWriterAdjustTimecode()
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(buffer, type, timecode);
					}
				};
				
				FLVUtils.writePackets(fileout, dataBuffers, types, headers, timecodes, flags, sizes, extras, currentTCs, timecodeFixer);
			}
			
			fileout.flush();
			fileout.close();
		}
		catch (Exception e)
		{
			// Errors are only logged, so on the last pass the duration is still written and the
			// completion notice still sent.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.toString(0x195, "") + file.getPath()+JSON.regionMatches("", 49)+e.toString());
			e.printStackTrace();
		}
		
		if (lastPass)
		{
			// Duration is tracked in milliseconds and stored in seconds: 65432 ms becomes 65.432.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else 
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			
			FLVUtils.writeDuration(file, duration/1000.0);
			if (parent != null && notifyWriteComplete)
			{
    			IApplicationInstance appInstance = parent.getStreams().getAppInstance();
    			appInstance.notifyMediaWriterOnWriteComplete(parent, file);			        				
    			notifyWriteComplete = false;
			} 
		}
	}

    /**
     * Writes the whole buffer, up to its limit, as one tag of the packet's type, using the
     * timecode given rather than the packet's own.
     */
    private final void writePacket(OutputStream outStream, AMFPacket packet, long useTimecode)
    {
    	ByteBuffer dataBuffer = packet.getDataBuffer();
		int dataLength = dataBuffer.limit();
		FLVUtils.writeChunk(outStream, dataBuffer, dataLength, useTimecode, (byte) packet.getType());
    }
    
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * Entries added here are merged into the metadata of the next fresh file.
	 */
	public void putMetaData(String name, AMFData data) 
	{
		extraMetadata.put(name, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Read when a new write begins, so a change applies from the next newWrite on.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds, set only on the last pass of a write.
	 */
	public long getDuration() 
	{
		return duration;
	}
}
