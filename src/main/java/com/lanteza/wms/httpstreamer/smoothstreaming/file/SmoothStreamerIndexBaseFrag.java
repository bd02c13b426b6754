/*
 * Plain record with public fields read and written directly; endTimecode starts at -1 rather than
 * 0.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a VOD track: start and end timecode (100ns units) and its samples
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long firstSample = 0;
	public long lastSample = 0;
}
