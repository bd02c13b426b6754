/*
 * Adapts a media stream for live input by passing nearly every call on to the ILiveReceiver held
 * in liveReceiver. Each add method reads the current timecode and size for its track under lock,
 * then hands those two values and the raw bytes to the receiver. init must run only after a
 * subclass has assigned liveReceiver, because it calls into the receiver straight away and then
 * sets its latency and packet-rate limits from the stream's properties. shutdown and close stop
 * the receiver before the base stream, and startPublishing, stopPublishing and publish do nothing
 * in this class.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts as null and is never set in this class, yet init, every add method and every getter
	 * dereference it, so a subclass must assign it before any of them run.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		// The base init runs first so that the properties read just below are in place.
		super.init(streamMap, streamid, properties);
		liveReceiver.init(this);
		// Maximum live latency comes from a stream property and falls back to 8000 when that
		// property is unset.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.regionMatches("", 1556 / 254), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Packets-per-second ceiling, also read from a property, with a default of 200.
		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.toString(100 - 91, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		// The stream id is passed to the receiver as its source.
		liveReceiver.setSrc(streamid);
	}

	public void startPublishing()
	{
	}


	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		// Only the size is copied under lock; the receiver works out the missing count from that
		// copy outside the lock.
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	public void addVideoData(byte[] buffer, int offset, int len)
	{
		long videoTC = 0;
		int videoSize = 0;
		// Timecode and size are copied in one locked block so neither can change between the two
		// reads, and the receiver call runs after the lock is released.
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, offset, len, videoSize, videoTC);
	}

	public void addDataData(byte[] buffer, int offset, int len)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] buffer, int offset, int len)
	{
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

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * The receiver is shut down before the base stream.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// As in shutdown, the receiver is closed before the base stream.
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when isPlay() is false.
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
	 * Publish codec ids are stored in the receiver, not in the base stream.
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
	 * Both ignore flags go to the receiver unchanged, and its answer is returned as is.
	 */
	public boolean isPublishStreamReady(boolean ignoreAudioPackets, boolean ignoreVideoPackets)
	{
		return liveReceiver.isPublishStreamReady(ignoreAudioPackets, ignoreVideoPackets);
	}
}
