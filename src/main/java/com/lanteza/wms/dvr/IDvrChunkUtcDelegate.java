/*
 * Chooses a chunk's UTC time from a given UTC time and the first audio and video packets, start
 * timecodes and UTC times, after init with the store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore streamStore);
	public long determineUtcTime(long utcTime, long audioUtcStartTimecode, long audioFirstUtcTime, AMFPacket firstAudioPacket, long videoUtcStartTimecode, long videoFirstUtcTime, AMFPacket firstVideoPacket);
}
