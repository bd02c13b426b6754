/*
 * A live stream that hands most of its receive-side state to a LiveReceiver. init binds the
 * receiver to this stream and passes it a latency limit, a packet-rate limit and the stream id
 * from the stream properties. The add*Data and get*Missing methods read the base class's current
 * size and timecode for each media type under its lock and pass them to the receiver. Timecode,
 * flush, codec-config, packetizer and codec-id queries are forwarded directly, so the receiver
 * alone holds that state. shutdown and close act on the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * Created at construction, but it is bound to this stream only when init runs, so it must not
     * be used before then.
     */
    protected LiveReceiver liveReceiver = new LiveReceiver();

    public MediaStreamLive()
    {
    }

    public void init(MediaStreamMap streams, int uniqueStreamId, WMSProperties streamProperties)
    {
        super.init(streams, uniqueStreamId, streamProperties);
    	liveReceiver.init(this);

    	// Falls back to 8000 when the property is not set.
    	int maximumLiveLatency = getProperties().getPropertyInt(JSON.regionMatches("",13 - -62), 8000);
    	liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
    	
    	// Falls back to 200 when the property is not set.
    	int maximumPacketsPerSecond = getProperties().getPropertyInt(JSON.regionMatches("",1344/215), 200);
    	liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

    	liveReceiver.setSrc(uniqueStreamId);
    	
    	// Metadata queries on this stream are answered by the receiver.
    	this.setMetaDataProvider(liveReceiver);
    }

    public void startPublishing()
    {
    }

    public void stopPublishing()
    {
    }

	/**
	 * The size is read under the base class lock and the receiver is called after the lock is
	 * released, so receiver work never holds the stream lock.
	 */
	public int getVideoMissing()
	{
		int video_size = 0;
		synchronized(lock)
		{
			video_size = this.videoSize;
		}
		return liveReceiver.getVideoMissing(video_size);
	}


	public int getDataMissing()
	{
		int data_size = 0;
		synchronized(lock) {
			data_size = this.dataSize;
		}
		return liveReceiver.getDataMissing(data_size);
	}


	public int getAudioMissing()
	{
		int audio_size = 0;
		synchronized(lock) {
			audio_size = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audio_size);
	}


	/**
	 * The timecode and size are read together under the lock, so the receiver gets a matching pair
	 * even if those fields are updated concurrently.
	 */
	public void addVideoData(byte[] buf, int pos, int len)
	{
		long video_tc = 0;
		int video_size = 0;
		
		synchronized(lock) {
			video_tc = this.videoTC;
			video_size = this.videoSize;
		}
		liveReceiver.addVideoData(buf, pos, len, video_size, video_tc);
	}


	public void addDataData(byte[] buf, int pos, int len)
	{
		long data_tc = 0;
		int data_size = 0;
		
		synchronized(lock) {
			data_tc = this.dataTC;
			data_size = this.dataSize;
		}
		liveReceiver.addDataData(buf, pos, len, data_size, data_tc);
	}


	public void addAudioData(byte[] buf, int pos, int len)
	{
		long audio_tc = 0;
		int audio_size = 0;
		
		synchronized(lock) {
			audio_tc = this.audioTC;
			audio_size = this.audioSize;
		}
		liveReceiver.addAudioData(buf, pos, len, audio_size, audio_tc);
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
	 * The receiver is shut down before the base stream, and close below follows the same order.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are updated only for a stream that is not playing. The RTP session values
	 * are updated whenever a session exists.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
		{
			this.liveReceiver.updateLoggingValues();
		}
		RTPStream rtps = this.getRTPStream();
		if (rtps != null)
		{
			RTPSession rtpSession = rtps.getSession();
			if (rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC() {
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC() {
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC() {
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC() {
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC() {
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC() {
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC() {
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC() {
		return liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC() {
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode() {
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode() {
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime() {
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
	
	/**
	 * Codec config lookups by timecode, used by the transcoder runner to send configuration ahead
	 * of AAC and H.264 packets.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts)
	{
		return liveReceiver.getAudioCodecConfigPacket(ts);
	}

	public AMFPacket getVideoCodecConfigPacket(long ts)
	{
		return liveReceiver.getVideoCodecConfigPacket(ts);
	}

	public void addAudioCodecConfigPacket(long ts,AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(ts, packet);
	}

	public void addVideoCodecConfigPacket(long ts,AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(ts, packet);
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
	 * Readiness depends only on the receiver's state for the requested media types.
	 */
	public boolean isPublishStreamReady(boolean audioNeeded, boolean videoNeeded)
	{
		return liveReceiver.isPublishStreamReady(audioNeeded, videoNeeded);
	}
}
