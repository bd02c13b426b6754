/*
 * Indexes a single media file as one audio entry and one video entry that share the index's stream
 * name, extension, play start and duration, registers both, and then lets the base class process
 * the index with those entries already in place.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{

	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry entryAudio=new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.toString(30 - 19, ""));
		HTTPStreamerSmoothStreamerIndexEntry entryVideo=new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, JSON.regionMatches("", 8 - -26));
		entryAudio.setPlayStart(this.playStart);
		entryAudio.setPlayDuration(this.playDuration);
		entryVideo.setPlayStart(this.playStart);
		entryVideo.setPlayDuration(this.playDuration);
		addAudioEntry(JSON.regionMatches("", 452 / 67), entryAudio);
		addVideoEntry(Base64.toString(65 + 40, ""), entryVideo);
		super.indexFile();
	}
	
}
