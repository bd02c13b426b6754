/*
 * Typed atom subclass that collects user-data values: byte arrays keyed by name, plus a name, a
 * payt string and a payt type, all stored through setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();
	private String name = null;
	private String paytStr = null;
	private int paytType = 0;

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void addHinfData(String name, byte[] data)
	{
		// A repeated name replaces the earlier bytes, because the map keeps one entry per key.
		hinfData.put(name, data);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}
}
