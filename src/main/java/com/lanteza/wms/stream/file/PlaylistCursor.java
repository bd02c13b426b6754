/*
 * Tracks one playback pass through a playlist: the last timecodes sent per track, the seek request
 * and result, the codec configurations already seen, packet counts, and flags for buffering and
 * playback state. The reader loop brackets its work with enterReader and leaveReader.
 * setInterruptPlay raises the stop request only while the loop is inside, and isBreakLoop reports
 * that request. Timecodes can be scaled for fast play through calcTCAdj using the attached
 * FastPlaySettings. reset clears the per-pass values while keeping the start, seek and flag state.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * endTC starts at -1 and reset leaves it alone; forceVideoTC also starts at -1 and reset
	 * returns it to -1.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTime = 0;
	private long realStartTC = 0;
	/**
	 * Both sample descriptions start at -1, the value that resetSampleDesc restores.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	private PlaylistNode node = null;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean startPlaying = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	private boolean lastAudioWasZero = false;
	/**
	 * Null means timecodes pass through calcTCAdj unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Last codec configurations checked by the compareAndSet methods; they are null at first and
	 * after resetSampleDesc.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	/**
	 * Seek types accumulate through addSeekType until clearSeekTypes is called; getSeekTypes hands
	 * out this list itself, not a copy.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * inReader marks that the reader loop is running, and breakLoop is the interrupt request
	 * raised while it runs.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	/**
	 * A single write-control object lasts for the cursor's whole life, whereas writeResults is
	 * replaced on every getWriteResults call.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Entering clears any earlier request, so a stale interrupt from a previous pass cannot end
	 * this one at once.
	 */
	public void enterReader()
	{
		inReader = true;
		breakLoop = false;
	}

	/**
	 * Leaving also clears the flag, so an interrupt raised late in one pass is not carried into
	 * the next.
	 */
	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Outside the reader the request is dropped: with inReader false, breakLoop stays false.
	 */
	public void setInterruptPlay()
	{
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Clears the last timecodes, codec state and packet counts. It keeps the start and end
	 * timecodes, seek state, lastVideoFastTC, sendSeqCount, the node and the flags.
	 */
	public void reset()
	{
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		forceVideoTC = -1;
		lastAudioWasZero = false;
		// This also nulls both codec configurations, so after a reset the next compareAndSet call
		// reports a change for any non-null configuration.
		resetSampleDesc();
		resetPacketCounts();
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	/**
	 * The counts restart from zero here and in reset; the inc methods below add one each.
	 */
	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	/**
	 * incSendSeqCount adds one, setSendSeqCount overwrites the value, and reset leaves it
	 * unchanged.
	 */
	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	/**
	 * Accumulates the delta; setLastVideoFastTC overwrites the value and reset does not touch it.
	 */
	public void incLastVideoFastTC(long delta)
	{
		lastVideoFastTC += delta;
	}

	/**
	 * Returns true when the new configuration matches the previous one by content, with two nulls
	 * counting as equal, and always stores the new array reference. For example, after
	 * resetSampleDesc, passing {1,2} gives false; passing {1,2} again gives true, and passing null
	 * then gives false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Same rule as the audio version, applied to the video configuration.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastVideoCodecConfig, codecConfig);
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Maps a timecode onto fast-play time: the distance from the fast-play start timecode is
	 * divided by the multiplier, rounded, and added back to that start. Example: start 1000,
	 * multiplier 4 and timecode 5000 give 1000 + round(4000/4) = 2000. Because the distance is
	 * absolute, timecode 600 gives 1000 + round(400/4) = 1100.
	 */
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC();
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	/**
	 * lastTC scaled through calcTCAdj; it equals lastTC when no fast-play settings are attached.
	 */
	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Each call creates and returns a new results object, dropping the previous one, so callers
	 * must keep the reference they received instead of calling again.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		writeResults = new PlaylistReaderWriteResults();
		return writeResults;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * getLastTCAdj reads this value, and reset sets it back to 0.
	 */
	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	/**
	 * Passing null turns fast-play scaling off in calcTCAdj.
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Stores the array as given; the next compareAndSetAudioCodecConfig call compares against it.
	 */
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	/**
	 * Stores the array as given; the next compareAndSetVideoCodecConfig call compares against it.
	 */
	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}
}
