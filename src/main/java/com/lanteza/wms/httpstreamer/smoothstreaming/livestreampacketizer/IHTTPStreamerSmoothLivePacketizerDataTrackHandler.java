/*
 * Contract for a data track source: getTrackInfo describes the track and getTrackData returns its
 * text for one timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
