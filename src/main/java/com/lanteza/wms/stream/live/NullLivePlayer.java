/*
 * Implements the live player interface as a no-op. It keeps the stream and map given at init in
 * protected fields for subclasses, and answers every play, length and size query with zero or
 * false. Control calls do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	/**
	 * This is the only stateful call. Nothing here reads the stored fields, so they are only of
	 * use to subclasses.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	/**
	 * Returns 0 without writing to out or changing sentStats.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, long[] sentStats)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, long[] sentStats)
	{
		return 0;
	}

	/**
	 * Both short play forms return false.
	 */
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void seek(int offset)
	{
	}

	public void pause(int pause, long position)
	{
	}

	public void pauseRaw(int pause, long position)
	{
	}

	public void reset(boolean closeFiles)
	{
	}

	public void resetNoLookup()
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * Reports zero length and size, matching a player that has no content.
	 */
	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
