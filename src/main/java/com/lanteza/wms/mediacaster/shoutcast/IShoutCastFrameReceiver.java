package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

import com.lanteza.wms.media.aac.AACFrame;

/**
 * Receives parsed ShoutCast output: header and metadata maps, MP3 frames with their format and
 * timecode bytes, AAC codec config and frames, and a trim signal.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] timecodeData, byte[] trailer);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode);
	public void onFrameAAC(AACFrame frame, byte[] data, long offset);
	public void onTrim();
}
