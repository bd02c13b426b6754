/*
 * Flattens an atom tree into one byte array, writing each atom as a four-byte length, a four-byte
 * id, its data and then its children, depth-first. The array is sized once from the root's
 * getAtomLength. Every atom's length must therefore already count its eight header bytes and all
 * of its descendants.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] buffer = new byte[atom.getAtomLength()];
		// A root that is an EmptyAtomHolder gets no header of its own, and only its children are
		// written.
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, buffer, 0);
		else
			writeAtom(atom, buffer, 0);
		return buffer;
	}

	private int writeAtom(IAtom atom, byte[] buffer, int pos)
	{
		// BufferUtils is asked to put the atom's total length into the four bytes at pos, and the
		// id fills the next four.
		BufferUtils.intToByteArray(atom.getAtomLength(), buffer, pos, 4);
		byte[] id = atom.getId().getBytes();
		// Ids longer than four bytes are cut to four. Shorter ids leave the remaining bytes at
		// zero, because the array is freshly allocated.
		System.arraycopy(id, 0, buffer, pos + 4, Math.min(id.length, 4));
		pos += 8;
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, buffer, pos, data.length);
			pos += data.length;
		}
		// Returns the position just past this atom and its descendants, which is where the next
		// sibling starts. For example, an atom with 10 data bytes and no children moves pos
		// forward by 18.
		return writeChildren(atom, buffer, pos);
	}

	private int writeChildren(IAtom atom, byte[] buffer, int pos)
	{
		for (IAtom child : atom.getAtoms())
			pos = writeAtom(child, buffer, pos);
		return pos;
	}
}
