/*
 * One chunk to read: start and duration, video sample bounds (-1 means unset), an audio-only flag,
 * and the packets the reader adds.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public long chunkDurationTarget = 0;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
