/*
 * Reports the total length as 8 header bytes plus the data and child lengths.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
