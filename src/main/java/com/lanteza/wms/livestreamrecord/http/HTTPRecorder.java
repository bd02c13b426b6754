/*
 * Pairs the parameters of a start-record request with the recorder that serves it. recordParams is
 * a public mutable field, while access to the recorder goes through methods synchronized on this
 * object.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	public StartRecordParameters recordParams = new StartRecordParameters();
	private ILiveStreamRecord streamRecorder = null;

	public static class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		/**
		 * File versioning and starting on a key frame are on by default; format starts as
		 * HTTPLiveStreamRecord.FORMAT_UNKNOWN.
		 */
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		public int format = HTTPLiveStreamRecord.FORMAT_UNKNOWN;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	public synchronized ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public synchronized void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
