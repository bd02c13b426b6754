/*
 * Receives a live stream on a repeater edge and replays messages carried in the video channel into
 * a packetizer. Video groups are copied into one buffer of bufferSize bytes, and once it is full
 * the buffer is deserialized into a SanJoseRepeaterHolder whose type selects the
 * LiveStreamPacketizerSanJose call to make. Audio and data groups only move their fill levels, and
 * their bytes are dropped. The first video group after init or a reset recreates the packetizer
 * for streamName and packetizerId as a repeater edge, and close or resetTimecodes drops any partly
 * received message.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> receiverClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	/**
	 * Holds one serialized repeater message while it is assembled; it is null between messages and
	 * is allocated with bufferSize bytes by the first video group of each message.
	 */
	private byte[] repeaterBytes = null;
	/**
	 * Key used together with packetizerId for every lookup, removal and creation in the stream
	 * map; it is set once in init.
	 */
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkCounter = 0;
	/**
	 * True until the first video group after init or a reset, and that group recreates the
	 * packetizer.
	 */
	private boolean firstVideo = true;
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		// parseIdString strips any media-caster id part to give the bare name. If that name
		// contains the marker, it is decoded as a live stream URL, and when decoding returns null
		// the full original name from getName is kept rather than the parsed one.
		String tmpStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (tmpStreamName.indexOf(Base64.toString(55 * 17, "")) >= 0)
		{
			String entryToken = LiveMediaStreamURL.decodeURLToStreamName(tmpStreamName);
			if (entryToken != null)
				streamName = entryToken;
		}
		else
			streamName = tmpStreamName;		

		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Context for log lines: application name, instance name and stream name joined with no
		// separator.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(JSON.regionMatches("", 118 + 82) + getContextStr() + "" + packetizerId);
		// Dropping the buffer makes the next video group allocate a fresh one, and
		// allocateVideoBuffer then sets videoLevel to 0, so a partial message is discarded.
		// Setting firstVideo makes that same group reattach the packetizer.
		repeaterBytes = null;
		this.chunkCounter=0;
		this.firstVideo = true;
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.toString(-38 - -25, "") + getContextStr() + "" + streamName + "" + packetizerId);
		// The packetizer is removed before the reset, so the stream map no longer holds it once
		// close returns.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName,packetizerId);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void attachPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(JSON.regionMatches("", -42 - 56) + getContextStr() + "" + streamName + "" + packetizerId);
		// Removal and re-creation run under the map's packetizer lock, so code that takes the same
		// lock never sees the gap between the two calls. Passing true to getLiveStreamPacketizer
		// creates a new packetizer after the removal.
		synchronized(streams.getLiveStreamPacketizerLock()) 
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerId);
			
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerId, true);
			liveStreamPacketizer.setRepeaterEdge(true);
			
		}		
	}

	public int getAudioMissing(int bufferSize)
    {
        // Room left in the current audio group; addAudioData wraps the level to 0 once it reaches
        // bufferSize.
        return bufferSize - super.audioLevel;
    }

    public int getDataMissing(int bufferSize)
    {
        return bufferSize - super.dataLevel;
    }

    public int getVideoMissing(int bufferSize)
    {
        return bufferSize - super.videoLevel;
    }
    
    public void addAudioData(byte data[], int startIndex, int audioGroupSize, int bufferSize, long timeCode)
    {
    	// Audio bytes are not kept, and only the level is tracked so that getAudioMissing stays
    	// consistent. For example, with bufferSize 100, groups of 60 and 40 give levels of 60 and
    	// then 100, which wraps to 0.
    	super.audioLevel += audioGroupSize;
    	if(super.audioLevel >= bufferSize)
    		super.audioLevel = 0;
    }
    
    public void addDataData(byte data[], int startIndex, int dataGroupSize, int bufferSize, long timeCode)
    {
    	super.dataLevel += dataGroupSize;
    	if(super.dataLevel >= bufferSize)
    		super.dataLevel = 0;
    }
    
    private final void allocateVideoBuffer(int bufferSize)
	{
		// Allocates only at the start of a message, so later groups of the same message reuse the
		// array and append at videoLevel.
		if (repeaterBytes == null)
		{
			repeaterBytes=new byte[bufferSize];
			super.videoLevel = 0;
		}
	}
    
    public void addVideoData(byte data[], int startIndex, int videoGroupSize, int bufferSize, long timeCode)
    {
    	if (firstVideo)
    	{
    		attachPacketizer();
    		firstVideo=false;
    	}
    	allocateVideoBuffer(bufferSize);
    	
    	try
    	{
    		// Appends this group at the current fill level. A copy failure is logged, and
    		// processing continues with the level still advanced.
    		System.arraycopy(data, startIndex, repeaterBytes, super.videoLevel, videoGroupSize);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(receiverClass).error(JSON.regionMatches("", 19 * 51) + getContextStr() + "" + packetizerId + JSON.regionMatches("", -49 - 9) + e.toString());
    	}
    	super.videoLevel += videoGroupSize;
    	int repeaterType = -1;
    	try
    	{
	    	// A message is complete once the level reaches bufferSize. For example, with
	    	// bufferSize 1000, groups of 400, 400 and 200 reach 400, 800 and then 1000, and only
	    	// the third call deserializes.
	    	if (super.videoLevel >= bufferSize && repeaterBytes != null)
	    	{
				MediaStreamMap streams = mediaStream.getStreams();
				// Passing true creates a packetizer if none is registered. Only a
				// LiveStreamPacketizerSanJose receives the replayed calls, and any other type
				// skips dispatch.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose streamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					// Marks the packetizer as active at the current wall-clock time before the
					// message is applied.
					streamPacketizer.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(repeaterBytes, 0, repeaterBytes.length);
					
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						// Each holder type maps to one packetizer call. TS data is added to the
						// current chunk, START and END bracket a chunk using the holder's timecode
						// and encryption values, the codec-info types set codec data, METADATA
						// sets metadata, and RESET resets the packetizer stream. chunkCounter
						// counts TS and metadata holders since the last END.
						switch(repeaterType)
						{
							case SanJoseRepeaterHolder.REPEATER_TS:
								chunkCounter ++;
								streamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_START:
								streamPacketizer.startChunkTS(
										repeaterHolder.getChunkId(),
										true,
										repeaterHolder.getStreamMode(),
										repeaterHolder.getVideoCodec(),
										repeaterHolder.getAudioCodec(),
										repeaterHolder.getTimecode(),
										repeaterHolder.getEncUrl(),
										repeaterHolder.getEncRepeaterBytes());
								break;
							case SanJoseRepeaterHolder.REPEATER_END:
								chunkCounter=0;
								streamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								streamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								streamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case SanJoseRepeaterHolder.REPEATER_METADATA:
								chunkCounter ++;
								streamPacketizer.setMetaData(repeaterHolder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_RESET:
								streamPacketizer.resetStream();
								break;
							case SanJoseRepeaterHolder.REPEATER_MSG:
								// re-create the packetizer as a repeater edge when the origin asks for it
								if (repeaterHolder.getRepeaterMessage().equals(JSON.regionMatches("", 57 * 23)))
								{
									synchronized(streams.getLiveStreamPacketizerLock()) 
									{
										streams.removeLiveStreamPacketizer(streamName,packetizerId);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerId, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										streamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;		
									}	
								}
								break;
							default:
								// Unknown types are logged with their value and dropped.
								WMSLoggerFactory.getLogger(receiverClass).error(Base64.toString(791/ 117, "") + repeaterType + "" + getContextStr() + "" + packetizerId + "");
								break;
						}
					}
				}
	    	}
    	}
    	catch (Exception e)
    	{
    		// Failures in lookup, deserialization or dispatch are logged with the holder type,
    		// which is still -1 if the failure came before the type was read.
    		WMSLoggerFactory.getLogger(receiverClass).error(JSON.regionMatches("", 63 - 20) + repeaterType + "" + getContextStr() + "" + packetizerId + JSON.regionMatches("", 122 + 9) + e.toString());
    	}
    	
    	// Runs whether or not dispatch succeeded: the level returns to 0 and the buffer is
    	// dropped, so the next video group allocates a new array for the next message.
    	if (super.videoLevel >= bufferSize)
    	{
    		super.videoLevel = 0;
			repeaterBytes = null;
		}

    }
    
    
}
