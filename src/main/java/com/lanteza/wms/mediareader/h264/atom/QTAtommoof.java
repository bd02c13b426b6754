/*
 * Represents one movie fragment and keeps per-track fragment header state keyed by track id,
 * created lazily on first lookup. When the fragment's media data offset becomes known,
 * setMdatFileOffset adds it as a chunk offset to the container's per-track sample tables, but only
 * for tracks flagged doFileoffset.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new HashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			mediaContainer.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			// Clearing the flag means a second call for the same fragment adds no duplicate chunk
			// offset.
			data.doFileoffset = false;
		}
	}
}
