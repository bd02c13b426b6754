/*
 * Receives recorded packets for a chunk bounded by startChunk and endChunk, with addToChunk
 * passing each packet holder; codec info and onMetadata arrive through their own calls, and the
 * three canRecord queries report which track kinds the writer accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int adatatype, int vcodec, int acodec, long atimecode, long amilliseconds);
	public void endChunk(long vendTimecode, long amilliseconds);
	public void addToChunk(DvrPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);
	public void sendOnMetadata(long timecode, AMFPacket packet);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
