/*
 * Top-level container that owns the moov atom, a fragmented flag and per-track accumulated sample
 * tables keyed by track id, created lazily by getFragmentTrakData. flush copies each accumulated
 * table into the matching track's stbl. It does nothing until both setFragmented(true) and
 * setMoovAtom have been called. Track ids with no trak, or tracks lacking mdia, minf or stbl, are
 * skipped silently.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey().intValue());
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
