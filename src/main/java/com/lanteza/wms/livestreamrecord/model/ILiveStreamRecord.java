/*
 * Defines a live stream recorder: set up with init, started by one of the startRecording variants
 * for a whole file or for segments split by size, duration or a schedule string, and ended with
 * stopRecording. LiveStreamRecordActionNotifier forwards stream publish and unpublish events to
 * onPublish and onUnPublish, and LiveStreamRecordFileVersionDelegate builds output names from the
 * base path, start time, segment number and split type read through this interface.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void startRecording(IMediaStream stream, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData, int splitOnTcDiscontinuity);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule);
	public void stopRecording();
	/**
	 * LiveStreamRecorderBase implements this by setting a volatile flag only.
	 */
	public void splitRecordingNow();
	public void onPublish();
	public void onUnPublish();
	public void work();
	public void workStop();
	public Object getWriteLock();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public int getSegmentNumber();
	public int getSplitType();
	public DateTime getRecordStartTime();
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public void setVersionFile(boolean versionFile);
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public LiveStreamRecordFileVersionDelegate getFileVersionDelegate();
}
