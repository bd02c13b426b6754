/*
 * Public-field record gathering the frames of one fragment under assembly, with its id, timing,
 * size, PlayReady sample data and audio or video media info; startTime starts at -1.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public PlayReadySampleData playReadySampleData = null;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
}
