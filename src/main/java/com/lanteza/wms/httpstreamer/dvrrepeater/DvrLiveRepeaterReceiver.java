/*
 * Receives a live stream whose video packets carry serialized DVR repeater messages, and applies
 * them to the stream's DVR manager as a repeater edge. init works out the stream name and
 * packetizer id. The first video data rebuilds the packetizer as a repeater edge. addVideoData
 * then gathers video bytes until a full chunk is in hand, decodes it and passes it on by message
 * type to the manager's manifest, state, reset and heartbeat calls. Audio and data bytes are only
 * counted, not kept, and close removes the packetizer named in init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

    /**
     * Read from the application's DVR properties in init, and checked before every info-level
     * trace in this class; errors are logged regardless.
     */
    private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	/**
	 * Holds one incoming video chunk; it is allocated at chunksize on the first piece and set back
	 * to null once the chunk is processed, so each chunk starts in a fresh array.
	 */
	private byte [] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * True until the first video data arrives, which triggers the one-time repeater-edge setup.
	 */
	private boolean firstVideoPending = true;
	/**
	 * While true, the next decode or encryption error is logged; it is cleared after logging and
	 * never set back, so at most one such error is logged per receiver.
	 */
	private boolean errorLogged = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();

        debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.toString(31 + 60, ""), debugLogging);

		streamName = mediaStream.getName();

		// The base name comes from the parsed id string; if it contains the marker it is decoded
		// as a URL, otherwise it is used as is. If decoding returns null, streamName keeps the
		// full stream name rather than the base name.
		String baseStreamname = MediaCasterItem.parseIdString(streamName).getName();
		if (baseStreamname.indexOf(JSON.regionMatches("", 23 * 39)) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(baseStreamname);
			if (decodedName != null)
				streamName = decodedName;
		}
		else
			streamName = baseStreamname;
		
		// This id and streamName together key the packetizer in the stream map for
		// setupRepeaterEdge, addVideoData and close.
		packetizerId = mediaStream.getLiveStreamPacketizer();
		    
        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(
                String.format(
                	JSON.regionMatches("", 1228 / 202), 
                	Base64.toString(1100 / 185, ""), 
                	getContextStr(),
                	streamName,
                	packetizerId
                ));
	}

	@Override
	public void close()
	{
        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(
                String.format(
                	JSON.regionMatches("", 41 * 17), 
                	JSON.regionMatches("", 715 / 192), 
                	getContextStr()
                ));

		super.close();

		// Drops the packetizer keyed by the name and id from init, after the base receiver has
		// closed.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}
	
	/**
	 * Replaces any packetizer held for this stream and id with a new one marked as repeater edge.
	 */
	private final void setupRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();			

        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(
                String.format(
                    JSON.regionMatches("", 118 - 23), 
                    JSON.regionMatches("", 19 * 13), 
                	getContextStr(),
                	streamName,
                	packetizerId
                ));

		// Holding the map's packetizer lock across remove and get makes the swap a single step for
		// any other code taking the same lock.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}		
		
	/**
	 * Bytes still needed to fill the current chunk; with chunksize 4096 and a level of 1000 this
	 * gives 3096. The data and video variants below work the same way.
	 */
	public int getAudioMissing(int chunksize)
	{
		return chunksize - super.audioLevel;
	}
	
	public int getDataMissing(int chunksize)
	{
		return chunksize - super.dataLevel;
	}
	
	public int getVideoMissing(int chunksize)
	{
		return chunksize - super.videoLevel;
	}

	/**
	 * Audio bytes are discarded and only the level moves; it wraps to zero at chunksize with no
	 * carry, so 3000 then 2000 with chunksize 4096 gives 0, not 904.
	 */
	public void addAudioData(byte[] data, int offset, int size, int chunksize, long timecode)
	{	
		super.audioLevel+=size;
		if (super.audioLevel >= chunksize)
			super.audioLevel = 0;
	}
	
	/**
	 * Same counting as audio: the data level wraps to zero at chunksize and any overshoot is
	 * dropped.
	 */
	public void addDataData(byte[] data, int offset, int size, int chunksize, long timecode)
	{		
		super.dataLevel += size;
		if (super.dataLevel  >= chunksize)
			super.dataLevel = 0;    		
	}		

	/**
	 * Allocates only when no buffer is held, so all pieces of one chunk land in the same array;
	 * the level restarts with it.
	 */
	private final void allocateVideoBuffer(int chunksize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[chunksize];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int size, int chunksize, long timecode)
	{
		// Setup runs once, before any chunk is decoded, so the packetizer is already a repeater
		// edge when the first message is applied.
		if (firstVideoPending)
		{
			setupRepeaterEdge();
			firstVideoPending = false;
		}
		
		allocateVideoBuffer(chunksize);
		// A piece that would run past the end of the chunk-sized buffer makes arraycopy throw;
		// that is logged and the level still advances by size.
		try {
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, size);
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(116 + 88, ""), JSON.regionMatches("", 25 * 63), getContextStr(), e.toString()));
		}
		super.videoLevel += size;
			
		try
		{
			// Decoding waits until the level reaches chunksize; with chunksize 4096 and pieces of
			// 2048, the second piece triggers it.
			if (super.videoLevel >= chunksize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();			
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, packetizerId, true);
				// Only a packetizer that is a DvrStreamManagerBase takes repeater messages; with
				// any other, the chunk is discarded by the reset at the end.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
		            IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
					// The manager is touched with the current time on every complete chunk, before
					// its type is known.
					dvrStreamManager.touch(System.currentTimeMillis());

					String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();

					// encrypted blocks can only be read when a shared secret is configured
					if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer,0,videoBuffer.length) || !StringUtils.isEmpty(repeaterSharedSecret))
					{
						DvrRepeaterHolder repeaterBuffer = DvrRepeaterHolder.deserialize(videoBuffer,0,videoBuffer.length, repeaterSharedSecret);
						if (repeaterBuffer != null)
						{
				            String versionedStreamName = repeaterBuffer.getVersionedStreamName();
				            if (debugLogging)
		                        WMSLoggerFactory.getLogger(loggerClass).info(
	                                String.format(
	                                    JSON.regionMatches("", 386 / 128), 
			                            getContextStr(),
			                            DvrRepeaterHolder.repeaterTypeToString(repeaterBuffer.getRepeaterType()),
			                            repeaterBuffer
		                            ));
				            
							// Each message type maps to one manager call keyed by the versioned
							// stream name; unknown types are ignored.
							switch(repeaterBuffer.getRepeaterType())
							{
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
								{
									dvrStreamManager.initialManifest(versionedStreamName, repeaterBuffer.getManifest());
									break;
								}
								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
								{
									dvrStreamManager.addManifestEntries(versionedStreamName, repeaterBuffer.getManifestEntries());
									break;
								}
								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
								{
									DvrManifestEntryRangeGroup rangeGroup = repeaterBuffer.getEntryRanges();
		                            if (debugLogging)
		    	                        WMSLoggerFactory.getLogger(loggerClass).info(
		                                        String.format(
		                                            Base64.toString(92 - 12, ""), 
		                                        	getContextStr(),
		                                        	DvrRepeaterHolder.repeaterTypeToString(repeaterBuffer.getRepeaterType()),
			                                        rangeGroup
			                                    ));
									dvrStreamManager.purgeManifestEntries(versionedStreamName, rangeGroup);
									break;
								}
								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
								{
									dvrStreamManager.initialManifestEnd(versionedStreamName);
									break;
								}
								case DvrRepeaterHolder.REPEATER_STATE_INFO:
								{
									dvrStreamManager.stateChange(versionedStreamName, repeaterBuffer.getState());
									break;
								}
								case DvrRepeaterHolder.REPEATER_RESET:
								{
									dvrStreamManager.resetStream();
									break;
								}
								case DvrRepeaterHolder.REPEATER_MSG:
								{
									String messageString = repeaterBuffer.getRepeaterMessage();
									// One message string rebuilds the packetizer the same way
									// setupRepeaterEdge does, the other records a heartbeat; any
									// other string does nothing.
									if(messageString.equals(JSON.regionMatches("", -58 - -43)))
									{						
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(this.streamName,packetizerId);				
											ILiveStreamPacketizer newStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName,packetizerId, true);
											newStreamPacketizer.setRepeaterEdge(true);
											IDvrStreamManager dvrStreamManagerProvider = (IDvrStreamManager)newStreamPacketizer;
										}
									}
									else if(messageString.equals(Base64.toString(-8 - 36, "")))
									{
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
								}
								break;
								default:
									break;
							}
						}
						else
						{
				            // A chunk that fails to decode is reported only when a secret is set
				            // and the one-time flag is still up; without a secret it is dropped
				            // silently.
				            if (errorLogged && !StringUtils.isEmpty(repeaterSharedSecret))
							{
		                        WMSLoggerFactory.getLogger(loggerClass).error(
		                                String.format(
		                                	Base64.toString(8 - -47, ""), 
		                                	Base64.toString(23 * 25, ""), 
		                                	getContextStr(),
		                                	Base64.toString(125 - 13, "")
		                                ));
								errorLogged = false;
							}
						}
					}
					else
					{
			            // Reached when the chunk looks encrypted but no shared secret is set; this
			            // branch shares the one-time flag with the decode error above.
			            if (errorLogged)
						{
		                    WMSLoggerFactory.getLogger(loggerClass).error(
	                                String.format(
                                		JSON.regionMatches("", 374 / 124), 
                                		Base64.toString(63 * 9, ""),
                                		getContextStr(),
                                		JSON.regionMatches("", 1314 / 220)
		                            ));
							errorLogged = false;
						}
					}
				}					
			}
		}
		catch (Exception e)
		{
			// Any failure while looking up the packetizer or applying a message is logged here, so
			// the reset below still runs.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(47 * 51, "")+e.toString());
			e.printStackTrace();
		}    
		
		// After a full chunk, including one that failed, the level is reset and the buffer
		// dropped, so the next chunk starts empty in a fresh array.
		if (super.videoLevel >= chunksize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}	
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with no separator; until init
		// sets appInstance, a fixed prefix plus the stream name is used.
		if (appInstance != null)
			return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return JSON.regionMatches("", 25 * 43)+streamName;
	}
}
