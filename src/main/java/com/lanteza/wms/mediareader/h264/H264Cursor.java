/*
 * Walks the video, audio and data tracks of a movie as one time-ordered sequence of samples. Each
 * track has its own cursor and an at-end flag. After every move, selectCurrent picks the earliest
 * cursor among those that are not at end and sit on a valid sample, and the current-sample getters
 * read from it. Once all tracks are exhausted, current is null, isAtEnd is true and those getters
 * fall back to 0 or -1. Per-track methods pass straight through to one cursor and return 0 or -1
 * when that track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;

	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;

	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;

	/**
	 * Passed to each per-track cursor when it is created; the shorter constructor uses 2.
	 */
	protected int cursorType = 2;

	private IQTMediaCursor current = null;
	/**
	 * 18 for data, 9 for video, 8 for audio, and 0 when nothing is current.
	 */
	private int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		this.cursorType = cursorType;
		// Each init calls selectCurrent, and the call after the audio init is the one that counts.
		initDataCursor();
		initVideoCursor();
		initAudioCursor();
	}

	private IQTMediaCursor createCursor(QTAtomtrak track)
	{
		// An absent track gives a null cursor, which the contains and pass-through methods report
		// as missing.
		if (track == null)
			return null;
		IQTMediaCursor cursor = new QTMediaCursor(track);
		cursor.setCursorType(cursorType);
		return cursor;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		vAtEnd = false;
		selectCurrent();
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = false;
		selectCurrent();
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = false;
		selectCurrent();
	}

	private boolean isActive(IQTMediaCursor cursor, boolean atEnd)
	{
		// A cursor counts only while it is not flagged at end and sits on a valid sample.
		return !atEnd && cursor != null && cursor.isSampleValid(cursor.getSample());
	}

	private void selectCurrent()
	{
		current = null;
		currentType = 0;
		// Checks go data, video, audio with strict less-than, so on equal times data beats video
		// and video beats audio: data 500, video 0, audio 0 picks video.
		long time = Long.MAX_VALUE;
		if (isActive(dCursor, dAtEnd) && dCursor.getTimeMillis() < time)
		{
			current = dCursor;
			currentType = 18;
			time = dCursor.getTimeMillis();
		}
		if (isActive(vCursor, vAtEnd) && vCursor.getTimeMillis() < time)
		{
			current = vCursor;
			currentType = 9;
			time = vCursor.getTimeMillis();
		}
		if (isActive(aCursor, aAtEnd) && aCursor.getTimeMillis() < time)
		{
			current = aCursor;
			currentType = 8;
		}
	}

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
		selectCurrent();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
		selectCurrent();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
		selectCurrent();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? -1 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? -1 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? -1 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? -1 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? -1 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? -1 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToTimeMillis(timecode);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getTimeMillis()
	{
		// Time of the earliest pending sample across all tracks, or 0 once every track is
		// exhausted.
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public int getCTTSMillis()
	{
		return current == null ? 0 : current.getCTTSMillis();
	}

	public boolean isKeyFrame()
	{
		return current != null && current.isKeyFrame();
	}

	public boolean moveNextSample()
	{
		// Returns false with no side effects when every track is exhausted.
		if (current == null)
			return false;
		boolean moved = current.moveNextSample();
		if (!moved)
		{
			// The current cursor could not advance, so only its own flag is set; the flag is found
			// by comparing identity against the three cursors.
			if (current == vCursor)
				vAtEnd = true;
			else if (current == aCursor)
				aAtEnd = true;
			else
				dAtEnd = true;
		}
		// Reselecting after every step is what interleaves the tracks by time.
		selectCurrent();
		return moved;
	}

	public boolean movePrevSample()
	{
		// Stepping back neither sets nor clears the at-end flags.
		boolean moved = current != null && current.movePrevSample();
		selectCurrent();
		return moved;
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public boolean isAtDataEnd()
	{
		// A missing data track counts as at end.
		return dAtEnd || dCursor == null;
	}

	public void setDataAtEnd()
	{
		// Drops the data track from selection without moving its cursor.
		dAtEnd = true;
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		// Clearing a flag makes the track eligible again only if its cursor still sits on a valid
		// sample.
		vAtEnd = false;
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = false;
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
		selectCurrent();
	}

	/**
	 * Snapshot of all three sample positions and flags, which setCurrentPosition can restore.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.vAtEnd = vAtEnd;
		position.aAtEnd = aAtEnd;
		position.dAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// The moveToSample results are ignored here, and the at-end flags are taken from the
		// snapshot instead.
		if (vCursor != null)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null)
			dCursor.moveToSample(position.dataSample);
		vAtEnd = position.vAtEnd;
		aAtEnd = position.aAtEnd;
		dAtEnd = position.dAtEnd;
		selectCurrent();
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		// The cursors are closed but kept, so the contains methods still return true, while
		// isAtEnd now returns true.
		current = null;
	}
}
