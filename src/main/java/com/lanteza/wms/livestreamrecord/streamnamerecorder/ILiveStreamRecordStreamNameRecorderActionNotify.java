/*
 * Callback contract the stream-name recorder uses to report that a registered name began recording
 * on a stream, moved to another stream, or stopped; opaque returns the caller's registration
 * value.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream stream, IMediaStream switchStream, String streamName, Object opaque);
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
}
