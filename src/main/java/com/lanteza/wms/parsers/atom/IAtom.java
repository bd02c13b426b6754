/*
 * Describes one node of an atom tree: an id, a data block, a total length, and child atoms that
 * can be added, found by id alone or by id and data, and removed.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] data);

	public void removeAtom(String atomId, byte[] data);
}
