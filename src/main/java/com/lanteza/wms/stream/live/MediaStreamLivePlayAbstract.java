/*
 * Adapts a live player to the media stream play type by holding an ILivePlayer and forwarding
 * every playback, naming, seek, pause, reset, lifecycle and size call to it. A subclass must
 * assign player before init. Buffer time goes to both the parent and the player, and init runs the
 * parent first.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Null until a subclass sets it. Every method here dereferences it, so it must be set before
	 * init or any other call.
	 */
	protected ILivePlayer player = null;

	/**
	 * The parent is initialised before the player, so player.init sees the stream and map already
	 * set on this object.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		player.init(stream, streams);
	}

	/**
	 * Both play variants return the player's result unchanged. With NullLivePlayer that result is
	 * 0.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, long[] sentStats)
	{
		return player.play(stream, out, audioHeader, videoHeader, dataHeader, sentStats);
	}

	public int play(OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, long[] sentStats)
	{
		return player.play(out, audioHeader, videoHeader, dataHeader, sentStats);
	}

	/**
	 * The two short play forms return the player's boolean directly, which is false for
	 * NullLivePlayer.
	 */
	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void seek(int offset)
	{
		player.seek(offset);
	}

	public void pause(int pause, long position)
	{
		player.pause(pause, position);
	}

	public void pauseRaw(int pause, long position)
	{
		player.pauseRaw(pause, position);
	}

	public void reset(boolean closeFiles)
	{
		player.reset(closeFiles);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	/**
	 * The parent keeps its own copy of the buffer time as well as the player, so both stay in
	 * step.
	 */
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * close and shutdown act on the player alone. The parent's own state is not touched here.
	 */
	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
