/*
 * Extends the basic atom record with a media-information type string and the child stbl atom.
 * QTAtommdia.getMinfType reads that string, and QTAtommoov compares it against its type lists to
 * classify tracks.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType = Base64.toString(80+38,"#937");
	QTAtomstbl stblAtom = null;

	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}

}
