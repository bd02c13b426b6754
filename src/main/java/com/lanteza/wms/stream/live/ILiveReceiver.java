/*
 * Declares the receiving side of a live stream. Incoming audio, video and data are gathered packet
 * by packet through start, missing and add calls, and the interface also exposes timecode
 * bookkeeping, codec configuration packets and packetizer lookup. NullLiveReceiver is the shown
 * implementation. It only tracks how many bytes of the current packet have arrived, and returns
 * zero, null or empty values for everything else.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void setSrc(int src);
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	/**
	 * A caller starts a packet, asks how many bytes are still missing for its declared size, then
	 * adds chunks with the total size each time. In NullLiveReceiver, starting resets the byte
	 * count to zero.
	 */
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode);
	public void addDataData(byte[] data, int offset, int len, int size, long timecode);
	public long getMaxTimecode();
	public int getPacketCount();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	/**
	 * NullLiveReceiver returns a new empty list on every call, so it never shares state with
	 * callers.
	 */
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void flush();
	public void resetTimecodes();
	public void updateLoggingValues();
	public void close();
	public void shutdown();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getAudioCodecId();
	public int getVideoCodecId();
	public void setAudioCodecId(int audioCodecId);
	public void setVideoCodecId(int videoCodecId);
	/**
	 * NullLiveReceiver always returns true here, whatever the two flags are.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo);
}
