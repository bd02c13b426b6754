/*
 * Holds state shared across one parse: a client id, a track counter handed out in order, the index
 * buffer size, an index reader with a count of its references, and flags that choose whether audio
 * and video tracks are parsed.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private int trackIndex = 0;
	private int indexBufferSize = 65536;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only counts up; nothing here decrements it.
	 */
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getAndIncTrackIndex()
	{
		// Post-increment, so the first call returns 0, the next returns 1, and so on.
		return trackIndex++;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
