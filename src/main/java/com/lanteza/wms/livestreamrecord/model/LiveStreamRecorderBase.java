/*
 * Abstract base holding the state shared by live recorders: write lock, stream, paths, flags,
 * split settings and counters, plus the file version delegate. It implements the plain getters and
 * setters of ILiveStreamRecord and leaves recording itself to subclasses. Logging goes through
 * debug, which writes only when debugLog is set and prefixes the application's context string.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;

import java.io.File;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord
{
	/**
	 * Handed out by getWriteLock so outside code can synchronize on the same object as subclasses.
	 */
	protected Object writeLock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String contextStr = "";
	protected String filePath = null;
	protected String baseFilePath = null;
	protected String currentOutputFile = null;
	protected File file = null;
	protected boolean appendFile = false;
	protected boolean versionFile = true;
	protected boolean startOnKeyFrame = true;
	protected boolean recordData = false;
	protected boolean moveFirstVideoFrameToZero = false;
	protected boolean splitOnTcDiscontinuity = false;
	protected boolean debugLog = false;
	/**
	 * Volatile so a request made by splitRecordingNow on one thread is seen by the thread that
	 * reads the flag.
	 */
	protected volatile boolean splitNow = false;
	protected int splitType = 0;
	protected int segmentNumber = 0;
	protected long segmentSize = 0;
	protected long segmentDuration = 0;
	protected long currentDuration = 0;
	protected long currentSize = 0;
	protected DateTime recordStartTime = null;
	protected CrontabParser segmentScheduler = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	protected LiveStreamRecorderWorker worker = null;
	/**
	 * One delegate per recorder, so a template set through getFileVersionDelegate applies only to
	 * this recorder.
	 */
	protected LiveStreamRecordFileVersionDelegate fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// With a null application instance the context string stays empty.
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public void splitRecordingNow()
	{
		splitNow = true;
	}

	protected void notifySegmentStart(ILiveStreamRecord recorder)
	{
		// Only logs the recorder's file path, and only when debugLog is set.
		debug(getClass(), recorder.getFilePath());
	}

	protected void notifySegmentEnd(ILiveStreamRecord recorder)
	{
		debug(getClass(), recorder.getFilePath());
	}

	protected void debug(Class<?> logClass, String message)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(contextStr + ": " + message);
	}

	public Object getWriteLock()
	{
		return writeLock;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public int getSplitType()
	{
		return splitType;
	}

	public DateTime getRecordStartTime()
	{
		return recordStartTime;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public LiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
}
