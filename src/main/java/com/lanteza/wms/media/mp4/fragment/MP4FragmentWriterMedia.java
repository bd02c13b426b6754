/*
 * Carries the settings and running state for writing one MP4 fragment: the packets to pack, sample
 * flags, timescales, box versions, brand names, track size, codec config bytes and read-ahead
 * timing. Every field is public and has no accessors, so callers read and set the fields directly.
 * MP4TextTrackFragmentWriter.getFragmentSize, for example, sizes its output from
 * readAheadDurations.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;

	public boolean writeUUID = true;
	
	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;			// default is 1/90,000 seconds per tick 
	public long startTimecode = 0L;
	public long duration = 0;
	public int trunFlags = 2816;
	public long tfhdDefaultSampleFlags = -1;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public String majorBrand = Base64.toString(80 + 14, "");
	public int majorBrandVersion = 0;
	public String compatibleBrands[] = { Base64.toString(35 * 15, ""), Base64.toString(110 - 45, ""), Base64.toString(32 + 90, "") };
	public String componentName = Base64.toString(39 * 23, "");
	public long createTime = 0;
	public int mediaSize = 0;
	
	public int sidxReferenceId = 0x01;
	public long sidxFirstOffset = 0;

	public int trackId = 0x02;
	public int trackType = 9;
	public int trackCodec = -1;

	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000L;

	public byte trackAVCCBytes[] = null;
	public byte trackAACConfigBytes[] = null;

	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	public long readAheadStartTimes[] = new long[0];
	/**
	 * Only the length of this array is used, not its values. getFragmentSize in
	 * MP4TextTrackFragmentWriter adds 16 bytes for each entry, so the empty default adds nothing.
	 */
	public long readAheadDurations[] = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		// seconds since 1904-01-01 (MP4 epoch)
		createTime = (new Date()).getTime();
		// The milliseconds are cut to whole seconds, and then 2082844800 is added, which is the
		// number of seconds from 1904 to 1970. A Unix time of 1,000,000,000 s becomes
		// 3,082,844,800.
		createTime = ((int)(createTime/1000L)) + 2082844800L;
	}
}
