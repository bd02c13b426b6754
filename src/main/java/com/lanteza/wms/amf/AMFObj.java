/*
 * Tracks the state of one id while a message is assembled: header fields such as type, size,
 * source and timecodes, plus copies of the chunk bytes received so far. Callers add chunks and
 * raise the fill level until isByteContainerFull, then take the chunk list and call
 * clearByteContainer for the next message. The header fields stay set across clearByteContainer,
 * which resets only the fill level and the chunk list.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	/**
	 * Keeps every bit of an absolute timecode above the low 24.
	 */
	public static final long TCMASK = 0xFFFFFFFFFF000000L;

	private int id = 0;
	private int objectEncoding = 0;
	private int type = 0;
	private int size = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// replaces the low 24 bits, keeps the high part
	public void setAbsTimecodeShort(long absTimecode)
	{
		// If 0x1000005 is held, passing 0x10 gives 0x1000010; any bits of the argument above the
		// low 24 are dropped.
		this.absTimecode = (this.absTimecode & TCMASK) | (absTimecode & ~TCMASK);
	}

	public void incAbsTimecode(long delta)
	{
		// The delta also becomes the relative timecode: from 1000, incAbsTimecode(40) leaves
		// absTimecode at 1040 and timecode at 40.
		this.timecode = delta;
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] data = new byte[len];
		// The bytes are copied so the caller may reuse its buffer, and each stored chunk starts at
		// offset 0.
		System.arraycopy(buffer, offset, data, 0, len);
		chunks.add(new AMFObjChunk(data, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerFull()
	{
		// True once the level reaches size, and immediately when size is 0.
		return byteContainerLevel >= size;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	// callers keep the list they got from getChunks, so a new one is started
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	public String toString()
	{
		return "id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode;
	}
}
