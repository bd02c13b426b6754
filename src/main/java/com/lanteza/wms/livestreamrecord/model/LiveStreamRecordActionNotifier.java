/*
 * Adapts stream events to a recorder: publish and unpublish are forwarded to the recorder given at
 * construction, and play, pause, seek and stop are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		// Not checked for null; a null recorder throws on the first publish or unpublish event.
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, long timecode)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
