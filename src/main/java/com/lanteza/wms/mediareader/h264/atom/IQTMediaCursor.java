/*
 * Declares what a cursor over one track's samples must offer: conversion between timecodes,
 * milliseconds, scaled and other time units; key-frame lookup; per-sample timecode, size and
 * composition offset; the current sample's file location, size, description and key-frame flag;
 * and moving between samples. The interface holds no state or code, so the meaning of each unit
 * and any required call order come from its implementations.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor {
	public int getTrackBiterate(long duration);

	public long getTotalTrackSize();

	public int getCTTS();

	public int getCTTSMillis();

	public long getTimeMillis();

	public long getTimeSL();

	public long getTimeScaled(int timescale);

	public long timeMillisToTimecode(long timeMillis);

	public long timecodeToTimeMillis(long timecode);

	public long timecodeToTimeSL(long timecode);

	public long timecodeToTimeSL();

	public int getKeyFrameCount();

	public long getKeyFrameSample(int index);

	public long findKeySample(long sample, int direction);

	public int sampleToCTTS(long sample);

	public long sampleToTimecode(long sample);

	public long sampleToSize(int sample);

	public long timecodeToSample(long timecode);

	public long getAudioTime();

	public long get90HzTime();

	public double getSeekPoint();

	public long getFileLoc();

	public long getSample();

	public long getSampleDesc();

	public boolean isKeyFrame();

	public long getSize();

	public void setCursorType(int cursorType);

	public boolean isSampleValid(long sample);

	public boolean moveToSample(long sample);

	public boolean movePrevSample();

	public boolean moveNextSample();

	public long getSampleCount();

	public long[] getKeyFrameTimecodes();

	public long[] getKeyFrameTimesMillis();

	public long getTimescale();

	public void close();
}
