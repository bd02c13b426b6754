/*
 * Combines recording, inherited from MediaStreamRecord, with live handling by its own
 * LiveReceiver. Each add method first hands the bytes to the recording parent, then copies the
 * track's timecode and size under lock and passes them with the bytes to the receiver. Data
 * packets reach the parent only while recordDataPackets is true, but the receiver gets all of
 * them. The receiver also acts as the metadata provider. close and trim run the parent before the
 * receiver, while shutdown runs the receiver first.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created along with the object, so init and every delegating method can use it without a
	 * subclass having to assign it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * This flag controls only whether data packets reach the recording parent; it has no effect on
	 * the receiver.
	 */
	protected boolean recordDataPackets = true; // default to true

	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);
		liveReceiver.init(this);
		// Latency limit from a property, default 8000; its key is built the same way as in the
		// abstract live stream.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.regionMatches("", 62 + 19), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Packets-per-second limit from a property, default 200.
		int maxPacketsPerSecond = getProperties().getPropertyInt(JSON.regionMatches("", -32 - 22), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		liveReceiver.setSrc(streamid);       
		
		// Metadata for the recording side is supplied by the receiver.
		setMetaDataProvider(liveReceiver);
		

		// Setting this property to false will prevent any
		// ASYNCDATA packets from the live stream from being written to
		// the file.  By default, this property is set to true.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.toString(26 - 46, ""), recordDataPackets);                
	}

	@Override
	public void addVideoData(byte[] buffer, int offset, int len)
	{
		// The parent records first, and its own update of videoTC and videoSize, if any, happens
		// before the locked copy below.
		super.addVideoData(buffer, offset, len);
		long videoTC = 0;
		int videoSize = 0;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, offset, len, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] buffer, int offset, int len)
	{
		// When the flag is false, recording of this packet is skipped, but the code below still
		// hands it to the receiver.
		if (recordDataPackets == true)
			super.addDataData(buffer, offset, len);
		long dataTC = 0;
		int dataSize = 0;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, offset, len, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] buffer, int offset, int len)
	{
		// Same order as video: record first, then copy the timecode and size and pass them to the
		// receiver.
		super.addAudioData(buffer, offset, len);
		long audioTC = 0;
		int audioSize = 0;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buffer, offset, len, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	@Override
	public void shutdown()
	{
		// The receiver stops before the recording parent shuts down.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// Unlike shutdown, the parent closes first and the receiver after it.
		super.close();
		liveReceiver.close();
	}

	@Override
	public void trim()
	{
		// Both the parent and the receiver are trimmed, parent first.
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if(!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	public void resetTimecodes()
	{
		// A timecode reset clears the recording state through resetRecord before resetting the
		// receiver's timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(absTimecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(absTimecode);
	}

	public void addAudioCodecConfigPacket(long absTimeCodeMs, AMFPacket configPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(absTimeCodeMs, configPacket);
	}
	
	public void addVideoCodecConfigPacket(long absTimeCodeMs, AMFPacket configPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(absTimeCodeMs, configPacket);
	}
	
	/**
	 * Only the receiver is flushed here; the recording parent is not called.
	 */
	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * Codec ids are read from the receiver, not from the recording parent.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * The answer depends only on the receiver; the recording state is not consulted.
	 */
	public boolean isPublishStreamReady(boolean ignoreAudioPackets, boolean ignoreVideoPackets)
	{
		return liveReceiver.isPublishStreamReady(ignoreAudioPackets, ignoreVideoPackets);
	}

}
