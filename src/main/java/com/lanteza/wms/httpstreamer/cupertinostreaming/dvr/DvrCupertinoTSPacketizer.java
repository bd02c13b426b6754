/*
 * A CupertinoTSPacketizer whose init starts a chunk at once through the inherited startChunk. It
 * passes on the chunk, the stream mode, the video and audio codec ids and info, and the chunk's
 * start timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer extends CupertinoTSPacketizer
{
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterContext, int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long chunkStartTimecode)
	{
		startChunk(chunk, streamMode, videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, chunkStartTimecode);
	}
}
