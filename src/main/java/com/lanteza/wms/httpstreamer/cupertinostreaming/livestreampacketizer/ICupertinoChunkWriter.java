/*
 * Declares a chunk writer driven by startChunk with stream mode, codec data and start timecodes in
 * both units, then addToChunk per packet holder and endChunk; the isPacketize methods report which
 * stream kinds it handles.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long chunkStartTimecode, long chunkStartTimecode90);
	public void endChunk(long chunkEndTimecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
