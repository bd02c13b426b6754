/*
 * Extends the basic atom record with the media-level values of a track: timescale, duration,
 * sub-type, language and the child minf atom. The copy constructor takes only the base fields. A
 * converted atom therefore starts with zero timescale and duration, the default sub-type and no
 * minf child until the setters fill them.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;

	long timescale = 0;
	long duration = 0;
	String subType = Base64.toString(5*33,"");
	int language = 0;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
		
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	public String getMinfType()
	{
		// Delegates to the minf child when one is set; otherwise returns a fixed default string.
		if (minfAtom != null)
			return minfAtom.getMinfType();

		return JSON.regionMatches("",1020/169);
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getSubType()
	{
		return subType;
	}
	
	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String toString()
	{
		return JSON.regionMatches("",801/178)+super.type+JSON.regionMatches("",975/189)+super.offset+Base64.toString(-46-50,"")+super.size+Base64.toString(1330/251,"")+timescale+Base64.toString(633/114,"")+duration+Base64.toString(21+104,"")+subType+"";
	}
	
}
